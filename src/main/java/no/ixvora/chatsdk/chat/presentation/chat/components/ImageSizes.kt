/*
 * Names three size tiers with fixed integers, descending from BIG at 1000 to SMALL at 600.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

enum class ImageSizes(val size: Int) {
    BIG(1000),
    MEDIUM(800),
    SMALL(600),
}
