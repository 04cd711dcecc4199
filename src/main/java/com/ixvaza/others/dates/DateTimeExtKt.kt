/*
 * Formats a Joda instant in the given zone as ISO 8601 with milliseconds and offset.
 */
package com.ixvaza.others.dates

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.ISODateTimeFormat

fun DateTime.toIso8601String(timeZone: DateTimeZone): String {
	return this.toDateTime(timeZone).toString(ISODateTimeFormat.dateTime())
}
