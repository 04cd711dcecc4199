/*
 * Outcomes of EMV cardholder verification (CVM) that a transaction can report.
 */
package com.ixvaza.cps.model.model.transaction.card

enum class CvmResult { NO_CVM, SIGNATURE, PIN, UNKNOWN, CONFIRMATION_CODE_VERIFIED }
