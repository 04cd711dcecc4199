/*
 * Validates endpoint URLs by delegating to Android's URLUtil.isValidUrl check.
 */
package com.ixvaza.cps.model.endpoints

import android.webkit.URLUtil

class URLUtilEndpointValidator : EndpointValidator {
    override fun isValid(url: String): Boolean = URLUtil.isValidUrl(url)
}
