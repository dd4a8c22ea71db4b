/*
 * Defines two locations, LOCAL and CLOUD, each with a lowercase name.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

enum class LocationEnum(val locationName: String) {
    LOCAL("local"),
    CLOUD("cloud");

    /**
     * Returns locationName unchanged, computing nothing.
     */
    val computedName: String
        get() = locationName
}
