/*
 * Outcome of an EMV update: one success entry and several failure kinds.
 */
package com.ixvaza.reader.dspread.model

enum class DspreadEmvUpdateResult {
    UpdateSuccess,
    UpdateFail,
    UpdateEmvAidFail,
    UpdateEmvCapkFail,
    UpdateEmvTerminalCfgFail,
    UpdateEmvAdditionalAidFail
}
