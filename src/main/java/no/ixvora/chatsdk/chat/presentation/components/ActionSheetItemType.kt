package no.ixvora.chatsdk.chat.presentation.components

/**
 * Enum for styling list items based on their function
 */
enum class ActionSheetItemType {
    /**
     * ActionSheetItem uses this type when none is passed.
     */
    DEFAULT,      // Normal list item styling
    DESTRUCTIVE,  // For destructive actions like "Delete"
    CANCEL        // For cancel actions
}
