/*
 * Parses UTC timestamp strings with millisecond precision into Date values. decodeDate first tries
 * the shared primary formatter. Only if that throws a ParseException does it build a secondary
 * formatter that accepts a numeric zone offset. When both fail, the failure surfaces as
 * DateParseException.
 */
package no.ixvora.chatsdk.chat.core

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {
    private const val PRIMARY_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    /**
     * The unquoted Z parses an offset such as +0200 instead of a literal letter.
     */
    private const val SECONDARY_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"

    val primaryFormatter: SimpleDateFormat = SimpleDateFormat(PRIMARY_DATE_FORMAT, Locale.US).also {
        it.timeZone = TimeZone.getTimeZone("UTC")
    }

    // Formatted once when the object is initialized.
    val now = primaryFormatter.format(Date())

    fun decodeDate(dateString: String): Date {
        return try {
            primaryFormatter.parse(dateString) ?: throw DateParseException("Unable to parse date: $dateString")
        } catch (e: ParseException) {
            // Built on each call, only after the primary pattern rejects the input.
            val secondaryFormatter: DateFormat = SimpleDateFormat(SECONDARY_DATE_FORMAT, Locale.US).also {
                it.timeZone = TimeZone.getTimeZone("UTC")
            }
            try {
                secondaryFormatter.parse(dateString) ?: throw DateParseException("Unable to parse date with secondary format: $dateString")
            } catch (e: ParseException) {
                // Keeps the secondary ParseException as the cause.
                throw DateParseException("Date string does not match expected formats: $dateString", e)
            }
        }
    }
}
