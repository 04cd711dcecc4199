/*
 * A PIN block and its KSN, either of which may be absent.
 */
package com.ixvaza.reader.dspread.model

data class DspreadPinData(val pinBlock: String?, val pinBlockKsn: String?)
