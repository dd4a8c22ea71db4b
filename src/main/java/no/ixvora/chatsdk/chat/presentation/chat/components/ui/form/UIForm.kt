/*
 * Renders a server-described form inside a chat bubble card and moves it through three display
 * states: active inputs, a read-only summary of submitted answers, or a cancel message. Each input
 * built by createComponent writes its value into one remembered map keyed by field slug, and
 * UIForm reads that map when the submit button is pressed. areAllFieldsFilled rebuilds the error
 * map, calling isFieldValid for text values, and only when it passes are the non-null values
 * handed to onFormSubmitted. The caller answers through a Boolean callback, and success flips both
 * form.state and the local fallback state, so the next composition shows the summary or cancel
 * text.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form

import android.util.Patterns
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.chat.components.ButtonState
import no.ixvora.chatsdk.chat.presentation.chat.components.KindlyButton
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components.CheckboxComponent
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components.DropdownComponent
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components.DropdownData
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components.FileUploadComponent
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components.FileUploadData
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components.InputType
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components.RadioButtonComponent
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components.RangeSliderComponent
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components.RangeSliderData
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components.TextInputComponent
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components.TextInputData
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.sdk.data.entity.FormFieldDTO
import no.ixvora.chatsdk.chat.sdk.data.entity.FormFieldInputType
import no.ixvora.chatsdk.chat.sdk.data.entity.FormSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.FormState

/**
 * Log tag shared by UIForm and createComponent for every Logger call in this file.
 */
private const val TAG = "UIForm"

/**
 * Both callbacks receive a completion function. Passing true moves the form to SUBMITTED or
 * CANCELLED; passing false only ends the loading state and leaves the inputs in place.
 * onFormSubmitted receives only the map entries whose value is not null.
 */
@Composable
fun UIForm(
    form: FormSDK,
    viewModel: ChatViewModel,
    onFormSubmitted: (FormSDK, Map<String, FormFieldValue>, (Boolean) -> Unit) -> Unit,
    onFormCancelled: (FormSDK, (Boolean) -> Unit) -> Unit,
    testTag: String = "",
) {
    // Needed for the Toast that lists validation errors when submit is rejected.
    val context = LocalContext.current
    // Bubble width bounds relative to the screen width
    val configuration = LocalConfiguration.current
    // For example, a 400dp wide screen gives a bubble between 80dp and 300dp wide.
    val screenWidth = configuration.screenWidthDp.dp
    val minWidth = screenWidth * 0.20f
    val maxWidth = screenWidth * 0.75f
    // One number reused as dp for the row's vertical padding, the card's padding, its shadow and
    // its elevation, so all four stay at 8dp together.
    val elevation = 8f

    // Holds the current value of each field the user has touched, keyed by slug. A field that was
    // never touched has no entry at all, which areAllFieldsFilled treats the same as a null value.
    // Because this is a snapshot state map, writes from the input callbacks recompose readers such
    // as the radio and checkbox selections.
    val formFields = remember { mutableStateMapOf<String, FormFieldValue?>() }
    val isSubmitEnabled = remember { mutableStateOf(true) }
    // When form.state is null this falls back to a local state that starts as ACTIVE. The success
    // callbacks update both form.state and this local state.
    val localFormState = remember { mutableStateOf(FormState.ACTIVE) }
    // While form.state exists, collectAsState makes any new value in it, whether set here or
    // elsewhere, recompose the when block below. localFormState is read only when form.state is
    // null.
    val currentFormState = form.state?.collectAsState() ?: localFormState

    // Error message state for each field
    val errorMessages = remember { mutableStateMapOf<String, String>() }

    // Loading state for the cancel/submit buttons
    val isButtonLoading = remember { mutableStateOf(false) }

    fun isValidEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    // Validation logic for each field
    fun isFieldValid(field: FormFieldDTO, value: FormFieldValue?): Pair<Boolean, String?> {
        when (value) {
            is FormFieldValue.Text -> {
                val textValue = value.value
                // Email validation (always do this regardless of API validators)
                if (field.inputType == FormFieldInputType.EMAIL && textValue.isNotEmpty()) {
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "🔍 Running LOCAL email validation for field '${field.slug}'")
                    if (!isValidEmail(textValue)) {
                        Logger.log(LogLevelEnum.VERBOSE, TAG, "❌ LOCAL email validation FAILED for '$textValue'")

                        // Report to Sentry
                        SentryHelper.reportError(
                            Exception("Form validation failed: email invalid"),
                            null,
                            tags = mapOf(
                                "field_slug" to field.slug,
                                "field_type" to "email",
                                "validation_type" to "local_email"
                            ),
                            extras = mapOf(
                                "input_value" to (if (textValue.isEmpty()) "" else textValue.take(10) + "...") // Truncate sensitive data
                            )
                        )

                        // Returning here means the API validators never run for a value that
                        // failed the email check.
                        return Pair(false, "Please enter a valid email address.")
                    } else {
                        Logger.log(LogLevelEnum.VERBOSE, TAG, "✅ LOCAL email validation PASSED for '$textValue'")
                    }
                }

                // Get API validators for this field
                val validators = field.validators

                // A null validator list means valid. An empty list also ends as valid, because the
                // loop does not run and execution reaches the final return.
                if (validators == null) {
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "🔍 No API validators for field '${field.slug}' - only local validation applies")
                    return Pair(true, null)
                }

                Logger.log(LogLevelEnum.VERBOSE, TAG, "🔍 Found ${validators.size} API validators for field '${field.slug}'")

                // Process each API validator
                for (validator in validators) {
                    // Max length
                    if (validator.maxLength != null && textValue.length > validator.maxLength) {
                        // Report to Sentry
                        SentryHelper.reportError(
                            Exception("Form validation failed: max length exceeded"),
                            null,
                            tags = mapOf(
                                "field_slug" to field.slug,
                                "field_type" to field.inputType.toString(),
                                "validation_type" to "max_length"
                            ),
                            extras = mapOf(
                                "max_length" to validator.maxLength.toString(),
                                "actual_length" to textValue.length.toString()
                            )
                        )

                        return Pair(false, "Text is too long. Maximum length is ${validator.maxLength}.")
                    }

                    // Regex pattern from API
                    if (validator.pattern != null) {
                        // Trim surrounding whitespace from the pattern
                        val cleanPattern = validator.pattern.trim()

                        Logger.log(LogLevelEnum.VERBOSE, TAG, "🔍 Running API regex validation for field '${field.slug}' with pattern: '$cleanPattern'")

                        try {
                            // The regex is compiled again on every validation call. A pattern that
                            // fails to compile throws here and lands in the catch below.
                            val regex = Regex(cleanPattern)
                            // containsMatchIn succeeds if the pattern matches anywhere in the
                            // text. An unanchored pattern like "[0-9]" accepts "abc1", while
                            // "^[0-9]+$" rejects it.
                            if (!regex.containsMatchIn(textValue)) {
                                Logger.log(LogLevelEnum.VERBOSE, TAG, "❌ API regex validation FAILED for '$textValue'")

                                // Report to Sentry with the regex pattern
                                SentryHelper.reportError(
                                    Exception("Form validation failed: pattern mismatch"),
                                    null,
                                    tags = mapOf(
                                        "field_slug" to field.slug,
                                        "field_type" to field.inputType.toString(),
                                        "validation_type" to "regex_pattern"
                                    ),
                                    extras = mapOf(
                                        "pattern" to cleanPattern,
                                        "input_value" to (if (textValue.isEmpty()) "" else textValue.take(10) + "...") // Truncate sensitive data
                                    )
                                )

                                return Pair(false, "Text does not match the required pattern.")
                            } else {
                                Logger.log(LogLevelEnum.VERBOSE, TAG, "✅ API regex validation PASSED for '$textValue'")
                            }
                        } catch (e: Exception) {
                            Logger.log(LogLevelEnum.VERBOSE, TAG, "❌ Regex compilation failed for pattern: '$cleanPattern'")

                            // Report regex compilation error to Sentry
                            SentryHelper.reportError(
                                e,
                                null,
                                tags = mapOf(
                                    "field_slug" to field.slug,
                                    "field_type" to field.inputType.toString(),
                                    "validation_type" to "regex_compilation"
                                ),
                                extras = mapOf(
                                    "pattern" to cleanPattern
                                )
                            )

                            // Invalid regex pattern in the API
                            return Pair(false, "Invalid validation pattern.")
                        }
                    }

                    // Number range
                    val number = textValue.toDoubleOrNull()
                    if (number != null) {
                        // Bounds are inclusive. With minimum 18, the value "18" passes and "17.5"
                        // fails with the too-small message.
                        if (validator.minimum != null && number < validator.minimum) {
                            // Report to Sentry
                            SentryHelper.reportError(
                                Exception("Form validation failed: number out of range"),
                                null,
                                tags = mapOf(
                                    "field_slug" to field.slug,
                                    "field_type" to field.inputType.toString(),
                                    "validation_type" to "number_range"
                                ),
                                extras = mapOf(
                                    "minimum" to validator.minimum.toString(),
                                    "actual_value" to number.toString()
                                )
                            )

                            return Pair(false, "Number is too small. Minimum value is ${validator.minimum}.")
                        }
                        // With maximum 100, "100" passes and "100.01" fails. A validator may set
                        // either bound alone, since each null bound is skipped.
                        if (validator.maximum != null && number > validator.maximum) {
                            // Report to Sentry
                            SentryHelper.reportError(
                                Exception("Form validation failed: number out of range"),
                                null,
                                tags = mapOf(
                                    "field_slug" to field.slug,
                                    "field_type" to field.inputType.toString(),
                                    "validation_type" to "number_range"
                                ),
                                extras = mapOf(
                                    "maximum" to validator.maximum.toString(),
                                    "actual_value" to number.toString()
                                )
                            )

                            return Pair(false, "Number is too large. Maximum value is ${validator.maximum}.")
                        }
                    }
                }
            }

            is FormFieldValue.Image -> {
                // No validation for Image, always valid
                return Pair(true, null)
            }

            is FormFieldValue.Files -> {
                // No validation for Files, always valid
                return Pair(true, null)
            }

            is FormFieldValue.MultipleSelection -> {
                // No validation for MultipleSelection, return true
                return Pair(true, null)
            }

            // A null value counts as valid here, because areAllFieldsFilled decides whether an
            // empty field is allowed.
            null -> {
                // Required check is handled elsewhere
                return Pair(true, null)
            }
        }
        // Reached only by a Text value that passed the email check and every validator.
        return Pair(true, null)
    }

    // Returns true only when no field produced an error, and it fills errorMessages as a side
    // effect. The first pass walks the entered values; the second walks form.fields for required
    // slugs that are missing or null. Since both passes write under the slug key, a required field
    // with a null entry still ends up with only one message.
    fun areAllFieldsFilled(
        errorMessages: MutableMap<String, String>,
        formFields: Map<String, FormFieldValue?>,
        form: FormSDK,
    ): Boolean {
        var allParameterFilledFlag = true
        // Clearing first means errors from a previous submit attempt never linger after the user
        // fixes a field.
        errorMessages.clear()

        Logger.log(LogLevelEnum.VERBOSE, TAG, "🔍 Starting form validation for ${formFields.size} fields")

        for ((formFieldSlug, formFieldValue) in formFields) {
            // Only the first field with a matching slug is used. Map entries whose slug matches no
            // field in the form are ignored.
            val input = form.fields.find { it -> it.slug == formFieldSlug }
                    ?: // Skip validation for fields that are not part of the form
                    continue

            Logger.log(LogLevelEnum.VERBOSE, TAG, "🔍 Validating field '$formFieldSlug' of type '${input.inputType}' with value: '${formFieldValue}'")

            when (formFieldValue) {
                is FormFieldValue.Text -> {
                    // Check if a required field is empty
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "🔍 Field '$formFieldSlug' is TEXT type with value: '${formFieldValue.value}'")

                    // An empty required text field gets the required message, and continue skips
                    // isFieldValid. Only one message is stored per field.
                    if (input.required && formFieldValue.value.isEmpty()) {
                        Logger.log(LogLevelEnum.VERBOSE, TAG, "❌ Field '$formFieldSlug' is required but empty")

                        // Report validation failure to Sentry
                        SentryHelper.reportError(
                            Exception("Form validation failed: required field empty"),
                            null,
                            tags = mapOf(
                                "field_slug" to input.slug,
                                "field_type" to input.inputType.toString(),
                                "validation_type" to "required"
                            )
                        )

                        errorMessages[formFieldSlug] = "This field is required."
                        allParameterFilledFlag = false
                        continue
                    }

                    // Run the field validation logic, including local email validation
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "🔍 Calling isFieldValid for field '$formFieldSlug'")
                    // Optional text fields also pass through here when empty. An empty optional
                    // EMAIL entry skips the email pattern check.
                    val (isValid, validationError) = isFieldValid(input, formFieldValue)
                    if (!isValid) {
                        Logger.log(LogLevelEnum.VERBOSE, TAG, "❌ Field '$formFieldSlug' validation failed: $validationError")

                        // Report validation failure to Sentry
                        SentryHelper.reportError(
                            Exception("Form validation failed: ${validationError ?: "unknown"}"),
                            null,
                            tags = mapOf(
                                "field_slug" to input.slug,
                                "field_type" to input.inputType.toString(),
                                "validation_type" to "field_validation"
                            ),
                            extras = mapOf(
                                "error_message" to (validationError ?: "unknown")
                            )
                        )

                        // isFieldValid always supplies a message when it returns false, so the
                        // empty-string fallback is only a type guard.
                        errorMessages[formFieldSlug] = validationError ?: ""
                        allParameterFilledFlag = false
                    } else {
                        Logger.log(LogLevelEnum.VERBOSE, TAG, "✅ Field '$formFieldSlug' validation passed")
                    }
                }

                is FormFieldValue.MultipleSelection -> {
                    // For MultipleSelection, check if required and if any option is selected
                    if (input.required && formFieldValue.selectedValues.isEmpty()) {
                        // Report validation failure to Sentry
                        SentryHelper.reportError(
                            Exception("Form validation failed: multiple selection empty"),
                            null,
                            tags = mapOf(
                                "field_slug" to input.slug,
                                "field_type" to "multiple_selection",
                                "validation_type" to "required"
                            )
                        )

                        errorMessages[formFieldSlug] =
                            "At least one option must be selected."
                        allParameterFilledFlag = false
                    }
                }

                is FormFieldValue.Image -> {
                    // For Image, check if required and if any image is uploaded
                    if (input.required && formFieldValue.isImageEmpty()) {
                        // Report validation failure to Sentry
                        SentryHelper.reportError(
                            Exception("Form validation failed: image required"),
                            null,
                            tags = mapOf(
                                "field_slug" to input.slug,
                                "field_type" to "image",
                                "validation_type" to "required"
                            )
                        )

                        errorMessages[formFieldSlug] = "This image is required."
                        allParameterFilledFlag = false
                    }
                }

                is FormFieldValue.Files -> {
                    // For Files, check if required and if any file is uploaded
                    if (input.required && formFieldValue.uris.isEmpty()) {
                        // Report validation failure to Sentry
                        SentryHelper.reportError(
                            Exception("Form validation failed: files required"),
                            null,
                            tags = mapOf(
                                "field_slug" to input.slug,
                                "field_type" to "file",
                                "validation_type" to "required"
                            )
                        )

                        errorMessages[formFieldSlug] = "At least one file is required."
                        allParameterFilledFlag = false
                    }
                }

                // A slug that maps to null is reported here, and the second pass then writes the
                // same message to the same key.
                null -> {
                    // If the field is required but null, it means it wasn't filled
                    if (input.required) {
                        // Report validation failure to Sentry
                        SentryHelper.reportError(
                            Exception("Form validation failed: required field empty"),
                            null,
                            tags = mapOf(
                                "field_slug" to input.slug,
                                "field_type" to input.inputType.toString(),
                                "validation_type" to "required"
                            )
                        )

                        errorMessages[formFieldSlug] = "This field is required."
                        allParameterFilledFlag = false
                    }
                }
            }
        }

        // Check for any missing required fields in the actual form.fields
        // This ensures that even if a field was never touched by the user,
        // and thus not present in formFields, its "required" status is still enforced.
        for (field in form.fields) {
            // formFields[slug] is null both for a slug never entered and for one mapped to null.
            // For example, a required field the user never touched gets "This field is required."
            // here, because the first loop never saw it.
            if (field.required && formFields[field.slug] == null) {
                // Report validation failure to Sentry
                SentryHelper.reportError(
                    Exception("Form validation failed: required field empty"),
                    null,
                    tags = mapOf(
                        "field_slug" to field.slug,
                        "field_type" to field.inputType.toString(),
                        "validation_type" to "required"
                    )
                )

                errorMessages[field.slug] = "This field is required."
                allParameterFilledFlag = false
            }
        }
        return allParameterFilledFlag
    }

    // Builds the Toast text as one "slug: message" line per error. Slugs are shown rather than
    // labels, so {"email": "This field is required."} becomes "email: This field is required.".
    fun errorString(errorMessages: MutableMap<String, String>): String {
        return errorMessages.map { (formFieldSlug, formFieldValue) ->
            "$formFieldSlug: $formFieldValue"
        }.joinToString("\n")
    }

    // Drops null entries so the caller gets a map with non-null values. The non-null assertion
    // holds because of the preceding filter. Fields never touched are simply absent.
    fun fieldsDictionary(formInputs: Map<String, FormFieldValue?>): Map<String, FormFieldValue> {
        return formInputs.filterValues { it != null }.mapValues { it.value!! }
    }

    // Outer row holding the form card
    Row(
        modifier = Modifier
            .padding(top = elevation.dp, bottom = elevation.dp, end = 13.dp)
            .widthIn(min = minWidth, max = maxWidth)
            .wrapContentHeight(align = Alignment.CenterVertically),
        horizontalArrangement = Arrangement.Start
    ) {

        // Card content
        val borderRadius = 16f
        // The background is read from the theme once per composition. The border, text colours and
        // input shades below are derived from it.
        val backgroundColor = ColorKindly.getKindlyColor(ItemColor.ColorBackground)
        // On a dark background the shadow is hard to see, so the border below is added only when
        // this is false.
        val isBackgroundBright = ColorUtils.isColorBright(backgroundColor)
        val shadowColor = ColorUtils.readableShadowColor(backgroundColor)

        // The same rounded shape is used for the shadow, the border and the card itself, so their
        // corners line up.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(elevation.dp)
                .shadow(elevation.dp, shape = RoundedCornerShape(borderRadius.dp))
                .then(
                    if (!isBackgroundBright) {
                        // A 1dp outline at 20% opacity of the readable shadow colour marks the
                        // card edge on dark themes.
                        Modifier.border(
                            width = 1.dp,
                            color = shadowColor.copy(alpha = 0.2f),
                            shape = RoundedCornerShape(borderRadius.dp)
                        )
                    } else {
                        // On bright backgrounds the modifier chain passes through unchanged.
                        Modifier
                    }
                )
                .testTag(testTag),
            shape = RoundedCornerShape(borderRadius.dp),
            colors = CardDefaults.cardColors(containerColor = backgroundColor),
            elevation = CardDefaults.cardElevation(defaultElevation = elevation.dp),
        ) {
            // Content column. The title is shown in every state, and the when block beneath it
            // picks the body.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top
            ) {
                // Form header with title
                form.texts.title?.let { title ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The icon is decorative: a null contentDescription keeps screen readers
                        // from announcing it.
                        Icon(
                            painter = painterResource(R.drawable.kindly_list_bullet),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // The colour is chosen for contrast against the card background, so the
                        // title stays legible on both light and dark themes.
                        Text(
                            text = title,
                            color = ColorUtils.readableTextColor(
                                backgroundColor = ColorKindly.getKindlyColor(ItemColor.ColorBackground),
                                lightColor = Color.White,
                                darkColor = Color.Black
                            ),
                            fontSize = 16.sp,
                        )
                    }
                    // The 16dp gap appears only when a title exists, because it sits inside the
                    // let block.
                    Spacer(modifier = Modifier.height(16.dp))
                }

                // Form Fields
                when (currentFormState.value) {
                    // The only state that shows inputs and buttons, so values can only change
                    // while the form is active.
                    FormState.ACTIVE -> {
                        // Show form fields and buttons while the form is active
                        Column {
                            // createComponent always returns a lambda, so every field gets a
                            // label, its input, and either help text or an 8dp spacer. The order
                            // follows form.fields.
                            form.fields.forEach { field ->
                                createComponent(field, formFields)?.let { fieldComponent ->
                                    // Add field label
                                    val fieldLabel = field.texts.label
                                    // An asterisk after the label marks a required field. For
                                    // example, a label "Email" on a required field is shown as
                                    // "Email *".
                                    val requiredIndicator = if (field.required) " *" else ""
                                    Text(
                                        text = fieldLabel + requiredIndicator,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold,
                                        color = ColorUtils.readableTextColor(
                                            backgroundColor = ColorKindly.getKindlyColor(ItemColor.ColorBackground),
                                            lightColor = Color.White,
                                            darkColor = Color.Black
                                        ),
                                        modifier = Modifier.padding(bottom = 4.dp),
                                    )

                                    // The actual form field component
                                    fieldComponent()

                                    // Show help text if available
                                    field.texts.helpText?.let { helpText ->
                                        Text(
                                            text = helpText,
                                            fontSize = 12.sp,
                                            color = ColorUtils.readableTextColor(
                                                backgroundColor = ColorKindly.getKindlyColor(ItemColor.ColorBackground),
                                                lightColor = Color.White,
                                                darkColor = Color.Gray
                                            ),
                                            modifier = Modifier.padding(top = 2.dp, bottom = 4.dp),
                                        )
                                    } ?: Spacer(modifier = Modifier.height(8.dp))
                                }
                            }
                        }

                        // With weight 1f each, the two buttons split the row width equally. The
                        // cancel button's 8dp end padding provides the gap between them.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Cancel button
                            KindlyButton(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(end = 8.dp)
                                    .semantics(mergeDescendants = false) {
                                        // These semantics give accessibility services a
                                        // description and give UI tests a stable tag to find the
                                        // button.
                                        contentDescription = "Cancel button for form submission"
                                        this.testTag = "cancel_button"
                                    },
                                null,
                                text = form.texts.cancelButtonText,
                                onClick = {
                                    isButtonLoading.value = true
                                    onFormCancelled(form) { success ->
                                        isButtonLoading.value = false
                                        // On failure only the loading state is cleared, so the
                                        // user can try again. Setting form.state makes the
                                        // collected flow re-emit, while the local state covers
                                        // forms without one.
                                        if (success) {
                                            // Update local form state to cancelled for immediate feedback
                                            form.state?.value = FormState.CANCELLED
                                            localFormState.value = FormState.CANCELLED
                                        }
                                    }
                                },
                                Color.Black,
                                enabled = !isButtonLoading.value,
                                state = if (isButtonLoading.value) ButtonState.Loading else ButtonState.Normal,
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = Color.White,
                                    contentColor = Color.White
                                )
                            )

                            // Submit button
                            KindlyButton(
                                modifier = Modifier
                                    .weight(1f)
                                    .semantics(mergeDescendants = false) {
                                        // Accessibility text and test tag for the submit button,
                                        // paired with the cancel button's tags.
                                        contentDescription = "Submit button for form submission"
                                        this.testTag = "submit_button"
                                    },
                                null,
                                text = form.texts.submitButtonText,
                                onClick = {
                                    if (areAllFieldsFilled(errorMessages, formFields, form)) {
                                        // Answers are stored as strings before the callback runs,
                                        // so the SUBMITTED branch can read them once the state
                                        // flips. Slugs mapped to null are stored as "".
                                        form.submittedFields = formFields.mapValues { it.value?.getStringRepresentation() ?: "" }
                                        isButtonLoading.value = true
                                        // The caller receives only non-null values, keyed by slug.
                                        // Whether the form moves on depends entirely on the
                                        // Boolean it passes back.
                                        onFormSubmitted(form, fieldsDictionary(formFields)) { success ->
                                            isButtonLoading.value = false
                                            // Both the flow and the local state are updated, so
                                            // the form switches to SUBMITTED whether or not it has
                                            // a state flow.
                                            if (success) {
                                                // Update local form state to submitted for immediate feedback
                                                form.state?.value = FormState.SUBMITTED
                                                localFormState.value = FormState.SUBMITTED
                                            }
                                        }
                                    } else {
                                        // Shows every collected error at once as newline-separated
                                        // "slug: message" lines.
                                        Toast.makeText(context, errorString(errorMessages), Toast.LENGTH_LONG).show()
                                    }
                                },
                                ColorKindly.getKindlyColor(ItemColor.ColorButtonText),
                                enabled = !isButtonLoading.value,
                                state = if (isButtonLoading.value) ButtonState.Loading else ButtonState.Normal,
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground),
                                    contentColor = Color.White
                                )
                            )
                        }
                    }


                    // Read-only summary: every field in form.fields is listed, and fields with no
                    // stored answer show an empty value under their label.
                    FormState.SUBMITTED -> {
                        Column(modifier = Modifier.padding(16.dp)) {
                            form.fields.forEach { field ->
                                var submittedValue = form.submittedFields[field.slug] ?: ""

                                // Convert technical values to user-friendly labels for chat history
                                submittedValue = when (field.inputType) {
                                    // The stored answer is an option value, so the first option
                                    // with that value supplies the label. A value with no matching
                                    // option is shown as stored.
                                    FormFieldInputType.SELECT, FormFieldInputType.RADIO -> {
                                        // For select/radio, show label instead of value
                                        field.attributes?.options?.find { it.value == submittedValue }?.label ?: submittedValue
                                    }
                                    // The stored answer is split on commas and each part is
                                    // trimmed and mapped to its label. With options a→Apple and
                                    // b→Banana, "a, b" shows "Apple, Banana". Parts with no
                                    // matching option are dropped from the list.
                                    FormFieldInputType.CHECKBOX -> {
                                        // For checkbox, convert comma-separated values to labels
                                        if (submittedValue.contains(",")) {
                                            val values = submittedValue.split(",").map { it.trim() }
                                            values.mapNotNull { value ->
                                                field.attributes?.options?.find { it.value == value }?.label
                                            }.joinToString(", ")
                                        } else {
                                            // A single value maps to its label, or stays raw if no
                                            // option matches. An empty answer stays empty.
                                            if (submittedValue.isNotEmpty()) {
                                                field.attributes?.options?.find { it.value == submittedValue }?.label ?: submittedValue
                                            } else {
                                                submittedValue
                                            }
                                        }
                                    }
                                    else -> {
                                        // For other field types, use the value as-is
                                        submittedValue
                                    }
                                }

                                Text(
                                    text = field.texts.label.toString(),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = ColorUtils.readableTextColor(
                                        backgroundColor = ColorKindly.getKindlyColor(ItemColor.ColorBackground),
                                        lightColor = Color.White,
                                        darkColor = Color.Black
                                    )
                                )
                                // The answer appears under its bold label in a smaller 13sp font.
                                Text(
                                    text = submittedValue,
                                    fontSize = 13.sp,
                                    modifier = Modifier.padding(start = 0.dp),
                                    color = ColorUtils.readableTextColor(
                                        backgroundColor = ColorKindly.getKindlyColor(ItemColor.ColorBackground),
                                        lightColor = Color.White,
                                        darkColor = Color.Black
                                    ),
                                )
                                // Gap between one field's answer and the next field's label.
                                Spacer(modifier = Modifier.height(8.dp))
                            }
                        }
                    }

                    // A cancelled form hides its fields and answers, leaving only the title and
                    // the cancel text.
                    FormState.CANCELLED -> {
                        Text(
                            text = form.texts.cancelText,
                            fontSize = 16.sp,
                            modifier = Modifier.padding(0.dp),
                            color = ColorUtils.readableTextColor(
                                backgroundColor = ColorKindly.getKindlyColor(ItemColor.ColorBackground),
                                lightColor = Color.White,
                                darkColor = Color.Black
                            )
                        )
                    }

                    else -> {}
                }
            }
        }
    }
}

/**
 * Returns a composable lambda that draws the input for one field. The lambda closes over field and
 * formFields, so each input callback writes into the same map UIForm validates, under field.slug.
 * Text-like inputs, the slider, radio buttons and dropdowns store Text values, file uploads store
 * Files and checkboxes store MultipleSelection.
 */
@Composable
fun createComponent(
    field: FormFieldDTO,
    formFields: MutableMap<String, FormFieldValue?>
): (@Composable () -> Unit)? {
    val backgroundColor = ColorKindly.getKindlyColor(ItemColor.ColorBackground)
    // Inputs use a subtle shade of the card background, so they stand apart from the card while
    // following its theme.
    val generatedShade = ColorUtils.generateSubtleShade(backgroundColor)

    val inputBackgroundColor = generatedShade
    // Nothing below runs until the caller invokes the lambda inside its own composition.
    return {
        when (field.inputType) {
                // Each value reported by the component replaces this slug's entry with a new Text
                // value. The first minimum, maximum and maxLength are passed along to the
                // component as well.
                FormFieldInputType.TEXT -> {
                    TextInputComponent(
                        data = TextInputData(
                            null,
                            field.texts.placeholderText,
                            KeyboardOptions(keyboardType = KeyboardType.Text),
                            field.firstMinimum,
                            field.firstMaximum,
                            field.firstMaxLength,
                            InputType.TEXT,
                            false,
                            inputBackgroundColor
                        ) { value ->
                            formFields[field.slug] = FormFieldValue.Text(value)
                        }
                    )
                }

                // Built like TEXT, except for the boolean argument, which is passed as true here.
                FormFieldInputType.TEXTAREA -> {
                    TextInputComponent(
                        data = TextInputData(
                            null,
                            field.texts.placeholderText,
                            KeyboardOptions(keyboardType = KeyboardType.Text),
                            field.firstMinimum,
                            field.firstMaximum,
                            field.firstMaxLength,
                            InputType.TEXT,
                            true,
                            inputBackgroundColor
                        ) { value ->
                            formFields[field.slug] = FormFieldValue.Text(value)
                        }
                    )
                }

                // Minimum and maximum are passed as null for email input. The email format itself
                // is checked later by isFieldValid, not by this component.
                FormFieldInputType.EMAIL -> {
                    TextInputComponent(
                        data = TextInputData(
                            null,
                            field.texts.placeholderText,
                            KeyboardOptions(keyboardType = KeyboardType.Text),
                            null,
                            null,
                            field.firstMaxLength,
                            InputType.EMAIL,
                            false,
                            inputBackgroundColor
                        ) { value ->
                            formFields[field.slug] = FormFieldValue.Text(value)
                        }
                    )
                }

                // The value is kept as Text, just like the other text inputs. The numeric minimum
                // and maximum are enforced at submit time by isFieldValid's range check on the
                // parsed Double.
                FormFieldInputType.NUMBER -> {
                    TextInputComponent(
                        data = TextInputData(
                            null,
                            field.texts.placeholderText,
                            KeyboardOptions(keyboardType = KeyboardType.Text),
                            field.firstMinimum,
                            field.firstMaximum,
                            field.firstMaxLength,
                            InputType.NUMBER,
                            false,
                            inputBackgroundColor
                        ) { value ->
                            formFields[field.slug] = FormFieldValue.Text(value)
                        }
                    )
                }

                // A missing minimum or maximum defaults to 0, and a missing step defaults to 1.
                // The slider starts at the minimum, but this code writes no entry itself; the map
                // gets one only when the component invokes the callback.
                FormFieldInputType.RANGE -> {
                    val min = field.firstMinimum?.toFloat() ?: 0f
                    val max = field.firstMaximum?.toFloat() ?: 0f
                    val step = field.attributes?.step?.toFloat() ?: 1f
                    RangeSliderComponent(
                        input = RangeSliderData(
                            min = min,
                            max = max,
                            value = min,
                            step = step
                        ) { value ->
                            formFields[field.slug] = FormFieldValue.Text(value.toString())
                        }
                    )
                }

                FormFieldInputType.SELECT -> {
                    // Options with an empty label or an empty value are dropped, so the labels and
                    // values passed to the dropdown are built from the same filtered list.
                    val validOptions = field.attributes?.options?.filter { 
                        it.label.isNotEmpty() && it.value.isNotEmpty() 
                    } ?: emptyList()
                    
                    val options = validOptions.map { it.label }
                    val optionValues = validOptions.map { it.value }

                    // Developer guardrails: Check for mismatch
                    if (options.size != optionValues.size) {
                        val warningMessage = "⚠️ WARNING: Dropdown field '${field.slug}' has mismatched arrays (labels: ${options.size}, values: ${optionValues.size}) - using filtered options"
                        Logger.log(
                            LogLevelEnum.WARNING,
                            TAG,
                            warningMessage
                        )

                        // Report to Sentry
                        SentryHelper.captureMessage(
                            "Dropdown field has mismatched arrays",
                            null,
                            tags = mapOf(
                                "field_slug" to field.slug,
                                "field_type" to "select"
                            ),
                            extras = mapOf(
                                "labels_count" to options.size.toString(),
                                "values_count" to optionValues.size.toString()
                            )
                        )
                    }
                    
                    // Guardrail: Check if any options were filtered out
                    val originalOptionsCount = field.attributes?.options?.size ?: 0
                    // For example, four options with one empty value leave three in the dropdown
                    // and report an invalid count of 1.
                    if (validOptions.size < originalOptionsCount) {
                        val warningMessage = "⚠️ WARNING: Dropdown field '${field.slug}' had ${originalOptionsCount - validOptions.size} invalid option(s) (missing label or value) - filtered out"
                        Logger.log(
                            LogLevelEnum.WARNING,
                            TAG,
                            warningMessage
                        )
                        
                        // Report to Sentry
                        SentryHelper.captureMessage(
                            "Dropdown field had invalid options filtered",
                            null,
                            tags = mapOf(
                                "field_slug" to field.slug,
                                "field_type" to "select"
                            ),
                            extras = mapOf(
                                "original_count" to originalOptionsCount.toString(),
                                "filtered_count" to validOptions.size.toString(),
                                "invalid_count" to (originalOptionsCount - validOptions.size).toString()
                            )
                        )
                    }
                    
                    // The placeholder falls back to the field label when it is null. Only the
                    // first callback argument is stored, as Text, and the second is ignored.
                    DropdownComponent(
                        input = DropdownData(
                            null,
                            options,
                            optionValues,
                            field.texts.placeholderText ?: field.texts.label, // Use placeholder text or fallback to label
                            inputBackgroundColor,
                            { value, _ ->
                                formFields[field.slug] = FormFieldValue.Text(value)
                            }
                        )
                    )
                }

                // At most five files are allowed unless the attributes give maxFiles. Each change
                // replaces the whole list for this slug.
                FormFieldInputType.FILE -> {
                    val maxFiles = field.attributes?.maxFiles ?: 5
                    FileUploadComponent(
                        input = FileUploadData(
                            title = field.texts.placeholderText ?: "Upload File",
                            maxFiles = maxFiles,
                            onFilesChanged = { uris ->
                                formFields[field.slug] = FormFieldValue.Files(uris)

                            }
                        )
                    )
                }

                // Radio options are not filtered like dropdown options. Selection is tracked by
                // label but stored by value.
                FormFieldInputType.RADIO -> {
                    val radioOptions = field.attributes?.options?.map { it.label } ?: emptyList()
                    val radioOptionValues = field.attributes?.options?.map { it.value } ?: emptyList()
                    // associate keeps the last value when two options share a label.
                    val labelToValueMap =
                        field.attributes?.options?.associate { it.label to it.value } ?: emptyMap()

                    // Reading the snapshot map here makes the selected label follow the stored
                    // value on each recomposition. With options (Yes, y) and (No, n), a stored "n"
                    // selects "No".
                    val selectedRadio = formFields[field.slug]?.let { value ->
                        when (value) {
                            is FormFieldValue.Text -> {
                                val storedValue = value.value
                                // Find the label that corresponds to this stored value
                                field.attributes?.options?.find { option -> option.value == storedValue }?.label
                            }

                            else -> null
                        }
                    }

                    // Picking a label stores that option's value. A label missing from the map
                    // leaves the entry unchanged.
                    RadioButtonComponent(
                        options = radioOptions,
                        selectedOption = selectedRadio,
                        onOptionSelected = { label ->
                            val actualValue = labelToValueMap[label]
                            if (actualValue != null) {
                                formFields[field.slug] = FormFieldValue.Text(actualValue)
                            }
                        }
                    )
                }

                FormFieldInputType.CHECKBOX -> {
                    val checkboxOptions = field.attributes?.options?.map { it.label } ?: emptyList()
                    val checkboxOptionValues = field.attributes?.options?.map { it.value } ?: emptyList()
                    val labelToValueMapCheckbox =
                        field.attributes?.options?.associate { it.label to it.value } ?: emptyMap()
                    // The reverse map turns stored values back into the labels the checkbox
                    // component shows as ticked. When two options share a value, the last label
                    // wins.
                    val valueToLabelMapCheckbox =
                        field.attributes?.options?.associate { it.value to it.label } ?: emptyMap()

                    // Stored values with no matching option are left out of the ticked labels.
                    // Before any toggle, nothing is ticked.
                    val selectedCheckboxOptions = formFields[field.slug]?.let { value ->
                        when (value) {
                            is FormFieldValue.MultipleSelection -> {
                                // Convert stored values to display labels
                                value.selectedValues.mapNotNull { storedValue ->
                                    valueToLabelMapCheckbox[storedValue]
                                }
                            }

                            else -> emptyList<String>()
                        }
                    } ?: emptyList<String>()

                    CheckboxComponent(
                        options = checkboxOptions,
                        selectedOptions = selectedCheckboxOptions,
                        onOptionToggled = { label, isChecked ->
                            val actualValue = labelToValueMapCheckbox[label]
                            if (actualValue != null) {
                                // Each toggle starts from the values currently stored and writes
                                // back a new MultipleSelection. Replacing the entry, rather than
                                // changing the list in place, is what triggers recomposition.
                                val currentSelections = when (val current = formFields[field.slug]) {
                                    is FormFieldValue.MultipleSelection -> current.selectedValues
                                    else -> emptyList()
                                }.toMutableList()

                                if (isChecked) {
                                    // For example, with [a] stored, ticking b stores [a, b].
                                    // Unticking a afterwards stores [b].
                                    currentSelections.add(actualValue)
                                } else {
                                    // remove drops only the first matching value. Unticking
                                    // everything leaves an empty selection, which fails a required
                                    // check at submit.
                                    currentSelections.remove(actualValue)
                                }

                                formFields[field.slug] =
                                    FormFieldValue.MultipleSelection(currentSelections)
                            }
                        }
                    )
                }

                else -> {
                    // An unsupported type shows this text and writes no map entry. A required
                    // field of such a type therefore always fails the second pass of
                    // areAllFieldsFilled.
                    Text(text = "Unsupported input type: ${field.inputType}")
                }
            }
    }
}
