/*
 * Handles a press on the form's submit button by validating the fields first. On success it raises
 * the shared loading flag and passes three things to the caller's submit callback: the form, its
 * collected values and a SubmitLoadingCallback that can clear the flag later. On failure it logs
 * the errors, reports them to Sentry and shows them in a toast, leaving the loading flag
 * untouched.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.jvm.internal.Ref
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.sdk.data.entity.FormSDK

internal class SubmitFormAction(
    private val onFormSubmitted: (FormSDK, Map<String, FormFieldValue>, (Boolean) -> Unit) -> Unit,
    private val form: FormSDK,
    private val formFields: SnapshotStateMap<String, FormFieldValue>,
    private val errorMessages: Ref.ObjectRef<SnapshotStateMap<String, String>>,
    private val context: Context,
    private val isLoading: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        Logger.log(
            LogLevelEnum.VERBOSE,
            "UIForm",
            "🚀 Submit button clicked - starting validation"
        )

        if (areAllFieldsFilled(errorMessages, formFields, form)) {
            Logger.log(
                LogLevelEnum.VERBOSE,
                "UIForm",
                "✅ All fields valid - submitting form"
            )
            // Raised before the callback runs, so if the callback reports back synchronously, its
            // value overwrites this one rather than the reverse.
            isLoading.value = true
            onFormSubmitted(form, fieldsDictionary(formFields), SubmitLoadingCallback(isLoading))
        } else {
            Logger.log(
                LogLevelEnum.VERBOSE,
                "UIForm",
                "❌ Form validation failed - showing errors: ${errorString(errorMessages)}"
            )

            // Report form validation failure to Sentry
            val exception = Exception("Form submission blocked: validation failed")
            SentryHelper.reportError(
                exception,
                null,
                mapOf(
                    "form_id" to form.submissionId,
                    "field_count" to formFields.size.toString()
                ),
                mapOf(
                    "error_messages" to errorString(errorMessages),
                    "error_count" to errorMessages.element.size.toString()
                )
            )

            // Shows the same error text that was logged and reported, as a long toast on the given
            // context.
            Toast.makeText(context, errorString(errorMessages), Toast.LENGTH_LONG).show()
        }
    }
}
