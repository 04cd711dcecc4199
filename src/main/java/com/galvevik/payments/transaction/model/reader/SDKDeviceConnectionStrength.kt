/*
 * Marker type for connection strengths that can be ordered against each other.
 */
package com.galvevik.payments.transaction.model.reader

interface SDKDeviceConnectionStrength : Comparable<SDKDeviceConnectionStrength>
