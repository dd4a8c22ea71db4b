/*
 * Wraps a category name used as the Android log tag; toString returns the raw value, and the
 * companion predefines the common categories.
 */
package no.ixvora.chatsdk.chat.core

class LoggerEnum(val value: String) {

    override fun toString(): String {
        return value
    }

    companion object {
        val all = LoggerEnum("ALL")
        val viewCycle = LoggerEnum("VIEW_CYCLE")
        val networking = LoggerEnum("NETWORKING")
        val statistics= LoggerEnum("STATISTICS")
        val system = LoggerEnum("SYSTEM")
        val misc = LoggerEnum("MISC")
    }
}
