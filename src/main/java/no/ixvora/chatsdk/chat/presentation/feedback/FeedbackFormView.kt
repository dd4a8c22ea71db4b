/*
 * Renders a multi-step feedback form: an emoji step always comes first, followed by an optional
 * predefined-button step and an optional free-text step, and then a closing message. The step list
 * is rebuilt on each recomposition from the enable flags, while the step index and the three
 * answers live in remembered state that survives recomposition. Each Next or Submit press hands
 * the current step and every answer gathered so far to onSubmit, then either advances the index
 * or, on the last step, switches to the exit view. The exit view calls onCancel after three
 * seconds. The button step takes its title and labels from the sentiment of the chosen emoji.
 */
package no.ixvora.chatsdk.chat.presentation.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay

import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.presentation.chat.components.KindlyButton
import no.ixvora.chatsdk.chat.presentation.feedback.helpers.PredefinedButtonsData
import no.ixvora.chatsdk.chat.presentation.feedback.views.ButtonSelection
import no.ixvora.chatsdk.chat.presentation.feedback.views.ButtonsSelectionData
import no.ixvora.chatsdk.chat.presentation.feedback.views.ButtonsSelectionView
import no.ixvora.chatsdk.chat.presentation.feedback.views.EmojiSelection
import no.ixvora.chatsdk.chat.presentation.feedback.views.EmojiSelectionData
import no.ixvora.chatsdk.chat.presentation.feedback.views.EmojiSelectionView
import no.ixvora.chatsdk.chat.presentation.feedback.views.FeedbackExitView
import no.ixvora.chatsdk.chat.presentation.feedback.views.FeedbackExitViewInputData
import no.ixvora.chatsdk.chat.presentation.feedback.views.TextInputData
import no.ixvora.chatsdk.chat.presentation.feedback.views.TextInputView
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.SentimentKey

/**
 * onSubmit is called once per completed step, not only at the end, so the caller sees a growing
 * set of answers; onCancel is reached both from the close icon and from the exit-view timer.
 */
@Suppress("LongMethod", "LongParameterList")
@Composable
internal fun FeedbackFormView(
    emojiSelectionData: EmojiSelectionData,
    predefinedButtonsData: PredefinedButtonsData,
    freeFormData: TextInputData,
    enablePredefinedButtonsStep: Boolean,
    enableFreeFormStep: Boolean,
    useSentimentButtons: Boolean,
    nextButtonTitle: String,
    backButtonTitle: String,
    submitButtonTitle: String,
    exitScreenText: String,
    onCancel: () -> Unit,
    onSubmit: (FeedbackStep, EmojiSelection?, ButtonSelection?, String?) -> Unit,
) {
    // Keyed on Unit, so the screen view is tracked once each time the form enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { MetricsService.trackScreenView("feedback_form") }
    // EmojiSelection is always added, so the list holds one to three steps and index 0 is always
    // valid while the flags stay the same.
    val stepsList =
        buildList {
            add(FeedbackStep.EmojiSelection)
            if (enablePredefinedButtonsStep) add(FeedbackStep.ButtonSelection)
            if (enableFreeFormStep) add(FeedbackStep.TextInput)
        }
    // Remembered without keys, so the index is not reset if the enable flags change while the form
    // is shown.
    var currentStepIndex by remember { mutableStateOf(0) }
    // getOrNull turns an index left past a shrunken list into null; null renders no step content
    // and disables the Next button.
    val currentStep = stepsList.getOrNull(currentStepIndex)

    var selectedEmoji by remember { mutableStateOf<EmojiSelection?>(null) }
    var selectedButton by remember { mutableStateOf<ButtonSelection?>(null) }
    var enteredText by remember { mutableStateOf<String?>(null) }

    var showExitView by remember { mutableStateOf(false) }
    // Keyed on showExitView, so the effect restarts when it flips. If the form leaves composition
    // before the delay ends, the coroutine is cancelled and onCancel is not called from here.
    LaunchedEffect(showExitView) {
        if (showExitView) {
            delay(3000L)
            onCancel()
        }
    }
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .background(ColorKindly.getKindlyColor(ItemColor.ColorBackground))
                .semantics {
                    testTag = "view_feedback_form"
                    contentDescription = "Feedback form"
                },
        verticalArrangement = Arrangement.Top,
    ) {
        // The close row sits outside the showExitView branch, so it stays visible on the exit
        // screen as well.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp, end = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier =
                    Modifier
                        .size(40.dp)
                        .clickable {
                            // Closing skips onSubmit for the current step; only steps already
                            // passed with Next have been reported.
                            onCancel()
                        }.semantics {
                            testTag = "button_feedback_close"
                            contentDescription = "Close feedback form"
                        },
                contentAlignment = Alignment.Center,
            ) {
                // The tint is picked by passing the background color with white and black as the
                // two candidates.
                Icon(
                    painter = painterResource(id = R.drawable.kindly_ic_close),
                    contentDescription = "Close",
                    tint =
                        ColorUtils.readableTextColor(
                            ColorKindly.getKindlyColor(ItemColor.ColorBackground),
                            Color.White,
                            Color.Black,
                        ),
                )
            }
        }
        // Once the exit view is shown, the step content and the navigation row are replaced by the
        // exit message.
        if (!showExitView) {
            // The else branch handles a null currentStep, which draws nothing.
            when (currentStep) {
                FeedbackStep.EmojiSelection -> {
                    EmojiSelectionView(
                        emojiSelectionData,
                    ) { item ->
                        selectedEmoji = EmojiSelection(item.text, item.sentiment)
                        // A new emoji can lead to a different button set, so the earlier button
                        // choice is cleared. Otherwise its indices would refer to the old labels.
                        selectedButton = null
                        if (enablePredefinedButtonsStep) {
                            updateButtonsSelectionDataBasedOnSentiment(
                                useSentimentButtons,
                                predefinedButtonsData,
                                item.sentiment,
                            )
                        }
                    }
                }
                FeedbackStep.ButtonSelection -> {
                    // Recompute data whenever selectedEmoji changes, using sentiment key
                    val currentButtonsData =
                        remember(selectedEmoji) {
                            // Recomputed only when selectedEmoji changes. With useSentimentButtons
                            // off, or before any emoji is chosen, the Neutral set is used.
                            val sentimentKey =
                                if (useSentimentButtons && selectedEmoji != null) {
                                    // The condition has already checked that selectedEmoji is not
                                    // null.
                                    SentimentKey.fromString(selectedEmoji!!.sentiment)
                                } else {
                                    SentimentKey.Neutral
                                }
                            // The sentiment map can lack the key, so the lookup may return null.
                            val sentimentData = predefinedButtonsData.sentiments[sentimentKey]
                            if (sentimentData != null) {
                                ButtonsSelectionData(
                                    sentimentData.title,
                                    sentimentData.buttons.map { it.text },
                                )
                            } else {
                                // A missing sentiment entry gives an empty title and no buttons,
                                // which leaves the user nothing to choose.
                                ButtonsSelectionData("", emptyList())
                            }
                        }
                    ButtonsSelectionView(
                        currentButtonsData,
                    ) { selection ->
                        selectedButton = selection
                    }
                }
                FeedbackStep.TextInput -> {
                    // enteredText stays null until the text view reports a value.
                    TextInputView(freeFormData) { text ->
                        enteredText = text
                    }
                }
                else -> Unit
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth().wrapContentHeight().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Back button
                if (currentStepIndex > 0) {
                    // Going back only moves the index. All three answers are kept and are sent
                    // again when the user moves forward.
                    KindlyButton(
                        modifier = Modifier.width(100.dp).height(48.dp),
                        text = backButtonTitle,
                        onClick = {
                            if (currentStepIndex > 0) currentStepIndex--
                        },
                        colors =
                            ButtonDefaults.outlinedButtonColors(
                                containerColor = Color.White,
                                contentColor = Color.White,
                            ),
                        textColor = Color.Black,
                    )
                } else {
                    // Holds the left slot on the first step so that SpaceBetween still pushes the
                    // Next button to the right edge.
                    Spacer(modifier = Modifier.width(80.dp))
                }

                // Decides whether the Next or Submit button accepts clicks for the current step.
                val enabled =
                    when (currentStep) {
                        FeedbackStep.EmojiSelection -> selectedEmoji != null
                        // Requires a selection with at least one index. A null selection or an
                        // empty index list disables the button.
                        FeedbackStep.ButtonSelection -> selectedButton?.indices?.isNotEmpty() == true
                        // The text step never blocks, so the form can be submitted with a null or
                        // empty text.
                        FeedbackStep.TextInput -> true
                        null -> false
                    }

                // Example: with all steps enabled, the size is 3, so index 2 shows
                // submitButtonTitle. With only the emoji step, index 0 is already last and the
                // first button reads as Submit.
                val nextButtonText = if (currentStepIndex == stepsList.size - 1) submitButtonTitle else nextButtonTitle
                // enabled is false whenever currentStep is null, and that is what keeps the !! in
                // onClick from being reached. Order on click: the step hook, then onSubmit, then
                // advancing.
                KindlyButton(
                    modifier = Modifier.width(100.dp).height(48.dp),
                    text = nextButtonText,
                    onClick = {
                        fireAPI(currentStep)
                        onSubmit(currentStep!!, selectedEmoji, selectedButton, enteredText)
                        if (currentStepIndex < stepsList.size - 1) {
                            // Example with three steps: index 0 goes to 1 and index 1 goes to 2,
                            // while a press at index 2 takes the else branch.
                            currentStepIndex++
                        } else {
                            // Starts the three-second effect declared above, which ends the form
                            // through onCancel.
                            showExitView = true
                        }
                    },
                    enabled = enabled,
                    textColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonText),
                    colors =
                        ButtonDefaults.outlinedButtonColors(
                            containerColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground),
                            contentColor = Color.White,
                            disabledContainerColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground).copy(alpha = 0.5f),
                            disabledContentColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonText).copy(alpha = 0.5f),
                        ),
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
        } else {
            // Shows exitScreenText until the timer or the close icon calls onCancel.
            FeedbackExitView(FeedbackExitViewInputData(exitScreenText))
        }
    }
}

fun fireAPI(currentStep: FeedbackStep?) {
    // No request is sent for any step yet
    when (currentStep) {
        FeedbackStep.EmojiSelection -> {
        }

        FeedbackStep.ButtonSelection -> {
        }

        FeedbackStep.TextInput -> {
        }

        else -> Unit
    }
}

/**
 * Maps the emoji sentiment to a key, or to Neutral when sentiment buttons are off, and reads that
 * entry from predefinedButtonsData.sentiments. Unlike the inline lookup in the button step, a
 * missing entry here returns null rather than empty data.
 */
fun updateButtonsSelectionDataBasedOnSentiment(
    useSentimentButtons: Boolean,
    predefinedButtonsData: PredefinedButtonsData,
    sentiment: String,
): ButtonsSelectionData? {
    // Use sentiment key directly to get the correct buttons and title
    val sentimentKey =
        if (useSentimentButtons) {
            SentimentKey.fromString(sentiment)
        } else {
            SentimentKey.Neutral
        }
    // The map may have no entry for the chosen key, in which case sentimentData is null.
    val sentimentData = predefinedButtonsData.sentiments[sentimentKey]
    return if (sentimentData != null) {
        // Keeps only the text of each predefined button, in the stored order, so selection indices
        // line up with that order.
        ButtonsSelectionData(sentimentData.title, sentimentData.buttons.map { it.text })
    } else {
        null
    }
}
