/*
 * Lists fifteen fixed action kinds as enum constants, with no fields or behaviour of their own.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components;

public enum ButtonActions {
    /**
     * Enum.valueOf matches these lowercase names exactly, so renaming a constant changes which
     * strings resolve.
     */
    link,
    dialogue_trigger,
    phone,
    quick_reply,
    email,
    abort_followup,
    takeover_request,
    upload_attachment,
    end_chat,
    privacy_export,
    privacy_delete,
    contact_details,
    
  checkbox,
    
  slider,
    
  submit;
}
