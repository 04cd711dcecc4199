/*
 * Converts between offset strings such as +05:30 or -3 and java.util.TimeZone, rejecting strings
 * the pattern does not match.
 */
package com.ixvaza.others.dates

import java.util.TimeZone
import java.util.regex.Pattern

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

fun String.inZZFormatToTimeZone(): TimeZone {
	if (!this.isValidTimeZone()) {
		throw BadTimeZoneException("The given String is not a valid TimeZone")
	}
	return TimeZone.getTimeZone("GMT$this")
}

fun String.isValidTimeZone(): Boolean {
	return ZZ_FORMAT_PATTERN.matcher(this).matches()
}

/**
 * Formats the zone's offset as of now, so zones with daylight saving give different strings across
 * the year.
 */
fun TimeZone.toStringZZFormat(): String {
	return DateTime.now()
		.withZone(DateTimeZone.forTimeZone(this))
		.toString(DateTimeFormat.forPattern("ZZ"))
}

private val ZZ_FORMAT_PATTERN: Pattern = "^[-+](\\d{1,2})(:?(\\d\\d))?$".toPattern()
