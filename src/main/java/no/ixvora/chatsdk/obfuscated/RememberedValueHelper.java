/*
 * Stores the int, boxed, as the remembered value, then calls apply with the key as the value
 * handed to the lambda.
 */
package no.ixvora.chatsdk.obfuscated;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

public abstract class RememberedValueHelper {
    /**
     * Helper method for Composer.updateRememberedValue() and apply()
     */
    public static void applyRememberedValue(int value, Composer composer, int key, Function2 lambda) {
        composer.updateRememberedValue(Integer.valueOf(value));
        composer.apply(key, lambda);
    }
}
