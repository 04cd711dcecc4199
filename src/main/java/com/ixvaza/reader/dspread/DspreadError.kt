/*
 * A reader error made of a DspreadErrorType and a required, non-null text.
 */
package com.ixvaza.reader.dspread

data class DspreadError(val type: DspreadErrorType, val message: String)
