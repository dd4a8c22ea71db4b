/*
 * Invokes the lambda with groupKey boxed as its third argument, then opens a replaceable group
 * keyed by changed, which the caller must close.
 */
package no.ixvora.chatsdk.obfuscated;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.SkippableUpdater;

import kotlin.jvm.functions.Function3;

public abstract class SkippableUpdateHelper {
    /**
     * Helper method for SkippableUpdater invoke with Composer startReplaceableGroup
     */
    public static void invokeWithUpdater(int groupKey, Function3 lambda, SkippableUpdater updater, Composer composer, int changed) {
        lambda.invoke(updater, composer, Integer.valueOf(groupKey));
        composer.startReplaceableGroup(changed);
    }
}
