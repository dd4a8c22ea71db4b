/*
 * Exception raised when a date string matches no supported pattern.
 */
package no.ixvora.chatsdk.chat.core

class DateParseException(message: String, cause: Throwable? = null) : Exception(message, cause)
