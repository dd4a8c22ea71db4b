package no.ixvora.chatsdk.chat.common.time

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Z here expects an offset like +0000, hence the normalization in parseIsoDate.
 */
private val isoParser: SimpleDateFormat = SimpleDateFormat(
    "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
    Locale.US
)

/**
 * Parses an ISO 8601 date string, returning null if it can't be parsed.
 * Handles 'Z' timezone notation and colon-formatted offsets.
 */
private fun parseIsoDate(time: String): Date? = try {
    // Normalize: "Z" → "+0000", "+05:30" → "+0530"
    val normalized = time
        .replace("Z", "+0000")
        .replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
    // replace("Z") rewrites every Z in the string, not only a trailing one.
    isoParser.parse(normalized)
} catch (e: Exception) {
    // Any failure yields null, which the converters below return as an empty string.
    null
}

/**
 * Converts ISO datetime string to localized time (HH:mm).
 */
fun convertToTime(time: String, langCode: String): String {
    val date = parseIsoDate(time) ?: return ""
    val formatter = SimpleDateFormat("HH:mm", Locale(langCode)).apply {
        // Output uses the device zone: 12:00:00.000Z shows as 13:00 on a device at UTC+1.
        timeZone = TimeZone.getDefault()
    }
    return formatter.format(date)
}

/**
 * Converts ISO datetime string to localized date (dd MMM).
 */
fun convertToDate(time: String, langCode: String): String {
    val date = parseIsoDate(time) ?: return ""
    val formatter = SimpleDateFormat("dd MMM", Locale(langCode)).apply {
        timeZone = TimeZone.getDefault()
    }
    return formatter.format(date)
}
