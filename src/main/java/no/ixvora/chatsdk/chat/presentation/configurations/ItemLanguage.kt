/*
 * Declares a fixed, behavior-free set of named constants for the chat presentation configuration.
 */
package no.ixvora.chatsdk.chat.presentation.configurations

/**
 * Ordinals follow declaration order, so inserting or reordering entries shifts later ordinals, and
 * renaming one changes what valueOf accepts.
 */
public enum class ItemLanguage {
	Placeholder,
	ChangeLanguageButton,
	StartOverButton,
	DownloadButton,
	DownloadFormatText,
	DeleteButton,
	DeleteText,
	ChangeLanguageText,
	CancelChatText,
	CancelChatButton,
	CancelButton,
	ConfirmActionButton,
	ChatSettings,
	LinkText,
	LinkLocation,
	TextContent,
	HandoverQueueText,
	HandoverQueueLink,
	TakeoverQueueText,
	TakeoverQueueLink,
	LeaveQueueText,
	LeaveQueueLink,
	ChattingWithAgentText,
	UserEndHandoverButtonText,
	UserEndHandoverModalTitleText,
	UserEndHandoverModalDescriptionText,
	AgentJoinedText,
	AgentLeftText,
	QueuePositionText,
	EstimatedTimeText,
}
