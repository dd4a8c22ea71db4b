/*
 * Shows a feedback section made of a centred title taken from the data and a bordered text field
 * below it. Typed text is kept in local state and passed to the caller on every change. The title
 * colour is derived from the background colour, while the field's background and text colours come
 * from theme lookups. Each element carries a test tag and a content description so UI tests and
 * accessibility services can find it. The field always starts empty, because nothing from the data
 * is used to fill it.
 */
package no.ixvora.chatsdk.chat.presentation.feedback.views

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

@Composable
internal fun TextInputView(
    data: TextInputData,
    onTextChanged: (String) -> Unit,
) {
    // The text lives in remember, so it survives recomposition but not leaving composition. It is
    // not restored after a configuration change, since rememberSaveable is not used.
    var text: String by remember {
        mutableStateOf("")
    }
    val title = data.title
    // The background colour is passed together with white and black as the two candidate colours
    // for the title text.
    val textColor = ColorUtils.readableTextColor(
        ColorKindly.getKindlyColor(ItemColor.ColorBackground), Color.White, Color.Black
    )

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(horizontal = 16.dp)
                .semantics(mergeDescendants = false) {
                    testTag = "view_feedback_text_input"
                    contentDescription = "Feedback text input section"
                },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = title,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
                    .semantics(mergeDescendants = false) {
                        testTag = "text_feedback_input_title"
                        contentDescription = "Feedback input title"
                    },
            color = textColor,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.h6
        )
        Spacer(modifier = Modifier.height(8.dp))
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, Color.LightGray, MaterialTheme.shapes.small)
                    .background(ColorKindly.getKindlyColor(ItemColor.ColorInputBackground))
                    .padding(bottom = 16.dp)
                    .semantics(mergeDescendants = false) {
                        testTag = "container_feedback_text_field"
                        contentDescription = "Feedback text field container"
                    }
        ) {
            BasicTextField(
                value = text,
                onValueChange = {
                    text = it
                    onTextChanged(it)
                },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(110.dp)
                        .padding(8.dp)
                        .semantics(mergeDescendants = false) {
                            testTag = "input_feedback_text"
                            contentDescription = "Enter your feedback"
                        },
                textStyle = TextStyle(color = ColorKindly.getKindlyColor(ItemColor.ColorInputText))
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
    }
}
