/*
 * Ends the current replaceable group, opens a new one under the key, and reads its remembered
 * slot; the caller ends it later.
 */
package no.ixvora.chatsdk.obfuscated;

import androidx.compose.runtime.Composer;

public abstract class RememberValueHelper {
    /**
     * Helper method for Composer.endReplaceableGroup(), startReplaceableGroup(), and rememberedValue()
     */
    public static Object rememberValue(Composer composer, int key) {
        composer.endReplaceableGroup();
        composer.startReplaceableGroup(key);
        return composer.rememberedValue();
    }
}
