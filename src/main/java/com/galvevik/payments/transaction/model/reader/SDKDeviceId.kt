/*
 * Memberless marker interface that device identifiers implement.
 */
package com.galvevik.payments.transaction.model.reader

interface SDKDeviceId
