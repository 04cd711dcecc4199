/*
 * Builds a version path segment: 2 gives "v2/", while null, zero or a negative byte gives an empty
 * string.
 */
package com.ixvaza.cps.apiclient.core

fun getVersionPathUrl(versionNumber: Byte? = null): String = (versionNumber
    ?.takeIf { it > 0 }
    ?.let { "v$it/" }
    .orEmpty())
