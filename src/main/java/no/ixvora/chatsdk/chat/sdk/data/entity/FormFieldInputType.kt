/*
 * A fixed set of field kinds, and input_type must name one exactly.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

enum class FormFieldInputType {
    TEXT, TEXTAREA, EMAIL, NUMBER, RANGE, SELECT, FILE, RADIO, CHECKBOX
}
