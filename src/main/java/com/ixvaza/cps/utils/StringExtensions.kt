/*
 * Parses a string into a Joda DateTime, by default with the ISO date-time parser.
 */
package com.ixvaza.cps.utils

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat

fun String.toDateTime(dateTimeFormat: DateTimeFormatter = ISODateTimeFormat.dateTimeParser()): DateTime {
    return DateTime.parse(this, dateTimeFormat)
}
