/*
 * Lists five log severity levels; declaration order sets each ordinal, VERBOSE lowest.
 */
package no.ixvora.chatsdk.chat.core

enum class LogLevelEnum{
    VERBOSE,
    DEBUG,
    INFO,
    WARNING,
    ERROR
}
