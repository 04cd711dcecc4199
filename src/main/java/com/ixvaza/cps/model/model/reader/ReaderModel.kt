/*
 * Reader hardware models by vendor and variant, plus Phone and NotSet.
 */
package com.ixvaza.cps.model.model.reader

enum class ReaderModel {
    DspreadQposBt, DspreadQposMini, DspreadQposCute, DspreadAlbeLor, UrovoSmartPos, Phone, NotSet
}
