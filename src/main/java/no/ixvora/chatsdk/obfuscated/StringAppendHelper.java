/*
 * Appends string then char to the builder and returns its full text.
 */
package no.ixvora.chatsdk.obfuscated;

public abstract class StringAppendHelper {
    public static String appendChar(StringBuilder builder, String str, char c) {
        return builder.append(str).append(c).toString();
    }
}
