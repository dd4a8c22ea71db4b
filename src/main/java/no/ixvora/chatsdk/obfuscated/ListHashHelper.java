package no.ixvora.chatsdk.obfuscated;

import java.util.List;

public abstract class ListHashHelper {
    /**
     * Helper method for List.hashCode() with offset and multiplier
     */
    public static int hashListWithOffset(List list, int offset, int multiplier) {
        // Empty list hashes to 1: offset 0, multiplier 31 gives 31.
        return (list.hashCode() + offset) * multiplier;
    }
}
