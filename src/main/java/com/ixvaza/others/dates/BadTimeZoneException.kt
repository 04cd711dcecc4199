/*
 * Invalid-argument exception for an unusable time zone, carrying its message.
 */
package com.ixvaza.others.dates

class BadTimeZoneException(message: String) : IllegalArgumentException(message)
