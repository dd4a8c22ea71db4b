package no.ixvora.chatsdk.obfuscated;

public abstract class HashOffsetHelper {
    /**
     * Helper method for String.hashCode() with offset and multiplier
     */
    public static int hashWithOffset(String str, int offset, int multiplier) {
        // Overflow wraps silently; hash 1, offset 2, multiplier 31 gives 93.
        return (str.hashCode() + offset) * multiplier;
    }
}
