/*
 * Renders the handover entry of the status bar as a fixed-height row with a status text on the
 * left and an underlined, clickable action on the right. While the user is queued (REQUESTED), the
 * status shows the queue position, or else the estimated wait, or else a generic waiting text.
 * Tapping the action starts a five-second countdown that a second tap can cancel before
 * onLeaveHandoverClicked fires. Once an agent has joined (STARTED), the action calls
 * onLeaveHandoverClicked at once, and any other state renders nothing. The pending countdown job
 * is kept in remembered state, which lets later clicks and disposal cancel it.
 */
package no.ixvora.chatsdk.chat.presentation.statusbar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.sdk.domain.HandoverState

/**
 * All handover details arrive as immutable constructor values, so showing a new state, position or
 * wait time requires building a new instance.
 */
class HandoverStateView(
    private val handoverState: HandoverState,
    private val agentName: String? = null,
    private val queuePosition: Int? = null,
    private val waitTime: Int? = null,
    private val onLeaveHandoverClicked: () -> Unit,
) : StatusBarProtocol {
    override val priority: Int = 100
    override val identifier: String = "handover"
    /**
     * Backed by Compose state, so anything reading it recomposes when it changes; it starts false
     * and is not changed inside this class.
     */
    override var isVisible: Boolean by mutableStateOf(false)
    /**
     * Compose state, so flipping it recomposes Content and swaps the REQUESTED texts; the delayed
     * coroutine also reads it to decide whether to fire.
     */
    private var isLeavingQueue: Boolean by mutableStateOf(false)
    /**
     * Plain fields written during composition for the normal REQUESTED texts; writing them does
     * not trigger recomposition.
     */
    private var originalTitle: String? = null
    private var originalAction: String? = null

    @Composable
    override fun Content(modifier: Modifier) {
        val context = LocalContext.current
        val coroutineScope = rememberCoroutineScope()
        // Remembered so the job started by one click survives recomposition and stays reachable by
        // the cancel branch and by onDispose.
        val leaveQueueJob = remember { mutableStateOf<Job?>(null) }

        // The pair is (status, action); an empty pair means nothing is drawn.
        val (statusText, actionText) = when (handoverState) {
            HandoverState.REQUESTED -> {
                // During the countdown the status shows the leaving text, and the action offers to
                // stay in the queue.
                if (isLeavingQueue) {
                    LanguageConfigs.getLanguage(ItemLanguage.LeaveQueueText, "Leaving queue") to
                            LanguageConfigs.getLanguage(ItemLanguage.LeaveQueueLink, "Stay in queue")
                } else {
                    // Queue position takes precedence over wait time; for example, position 3 with
                    // waitTime 120 yields "Position in queue: 3", and the wait time is ignored.
                    val statusMessage = if (queuePosition != null) {
                        val positionText = LanguageConfigs.getLanguage(ItemLanguage.QueuePositionText, "Position in queue")
                        "$positionText: $queuePosition"
                    } else if (waitTime != null) {
                        // The minutes text comes from Utils and gets " min" appended after it.
                        val waitTimeText = Utils.formatWaitTimeInMinutes(waitTime)
                        "${LanguageConfigs.getLanguage(ItemLanguage.EstimatedTimeText, "Estimated wait time")} $waitTimeText min"
                    } else {
                        LanguageConfigs.getLanguage(ItemLanguage.HandoverQueueText, "Waiting for manual chat")
                    }
                    val leaveQueueText = LanguageConfigs.getLanguage(ItemLanguage.HandoverQueueLink, "Leave queue")
                    originalTitle = statusMessage
                    originalAction = leaveQueueText
                    statusMessage to leaveQueueText
                }
            }
            HandoverState.STARTED -> {
                // Unlike the other lookups, this one takes the context and uses a string resource
                // as its fallback instead of a literal.
                val chattingWithText = LanguageConfigs.getLanguage(context, ItemLanguage.ChattingWithAgentText, R.string.chattin_with_a_human)
                // A null agent name falls back to the literal "Human".
                val agentDisplayName = agentName ?: "Human"
                val statusMessage = "$chattingWithText $agentDisplayName"
                val endHandoverText = LanguageConfigs.getLanguage(ItemLanguage.UserEndHandoverButtonText, "End human chat")
                statusMessage to endHandoverText
            }
            else -> "" to ""
        }

        // Both texts must be non-empty, so any other handover state, or a language entry that
        // resolves to an empty string, leaves the bar blank.
        if (statusText.isNotEmpty() && actionText.isNotEmpty()) {
            val testTag = when (handoverState) {
                HandoverState.REQUESTED -> "handover_status_queued"
                HandoverState.STARTED -> "handover_status_active"
                else -> "handover_status"
            }
            Box(
                modifier = modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .background(ColorKindly.getKindlyColor(ItemColor.ColorHeaderBackground))
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .semantics {
                        this.testTag = testTag
                        contentDescription = "Handover status: $statusText"
                    },
                contentAlignment = Alignment.Center
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets the status take all the width left over, which pushes the
                    // action to the right edge.
                    Text(
                        text = statusText,
                        color = ColorKindly.getKindlyColor(ItemColor.ColorHeaderText),
                        fontSize = 16.sp,
                        modifier = Modifier
                            .weight(1f)
                            .semantics {
                                this.testTag = "text_handover_title"
                                contentDescription = statusText
                            }
                    )
                    // The underline span covers the whole action text, from 0 to its length.
                    val actionTextAnnotated = AnnotatedString(
                        text = actionText,
                        spanStyles = listOf(
                            AnnotatedString.Range(
                                item = SpanStyle(textDecoration = TextDecoration.Underline),
                                start = 0,
                                end = actionText.length
                            )
                        )
                    )

                    Text(
                        text = actionTextAnnotated,
                        color = ColorKindly.getKindlyColor(ItemColor.ColorHeaderText),
                        fontSize = 16.sp,
                        modifier = Modifier
                            .semantics {
                                this.testTag = "button_handover_action"
                                contentDescription = actionText
                            }
                            .clickable {
                                // Uses the handoverState captured at construction, so the branch
                                // is fixed for this instance.
                                when (handoverState) {
                                    HandoverState.REQUESTED -> {
                                        // A second tap during the countdown cancels the job and
                                        // clears the flag, which restores the normal queue texts.
                                        if (isLeavingQueue) {
                                            // Cancel leaving queue
                                            leaveQueueJob.value?.cancel()
                                            leaveQueueJob.value = null
                                            isLeavingQueue = false
                                        } else {
                                            // Start leaving queue countdown
                                            isLeavingQueue = true
                                            // Launched in the composition's scope, so the
                                            // countdown also stops if Content leaves composition.
                                            leaveQueueJob.value = coroutineScope.launch {
                                                delay(5000) // 5 seconds
                                                // The flag is checked again after the delay, so a
                                                // countdown whose flag was cleared meanwhile never
                                                // calls the callback.
                                                if (isLeavingQueue) {
                                                    onLeaveHandoverClicked()
                                                    isLeavingQueue = false
                                                }
                                            }
                                        }
                                    }
                                    // There is no countdown here; ending a live chat with an agent
                                    // happens on the first tap.
                                    HandoverState.STARTED -> {
                                        onLeaveHandoverClicked()
                                    }
                                    else -> {}
                                }
                            }
                    )
                }
            }
        }

        // Keyed on Unit, so the effect is set up once per composition entry; on disposal it
        // cancels any pending countdown, so the callback cannot fire after the bar is gone.
        DisposableEffect(Unit) {
            onDispose {
                leaveQueueJob.value?.cancel()
            }
        }
    }
}
