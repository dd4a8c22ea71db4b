/*
 * Sets a test tag and a content description, each on its own receiver argument.
 */
package no.ixvora.chatsdk.obfuscated;

import androidx.compose.ui.semantics.SemanticsPropertiesKt;
import androidx.compose.ui.semantics.SemanticsPropertyReceiver;

public abstract class SemanticsTagHelper {
    public static void applyTestTagAndDescription(SemanticsPropertyReceiver receiver, SemanticsPropertyReceiver receiver2, String testTag, SemanticsPropertyReceiver receiver3, String contentDescription) {
        // Throws NullPointerException early if the first receiver is null; the result is otherwise
        // unused.
        receiver.getClass();
        SemanticsPropertiesKt.setTestTag(receiver2, testTag);
        SemanticsPropertiesKt.setContentDescription(receiver3, contentDescription);
    }
}
