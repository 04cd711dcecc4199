/*
 * Which card entry methods the reader accepts, alone or in combination.
 */
package com.ixvaza.reader.dspread.model

enum class DspreadCardTradeMode {
    SwipeTapInsert,
    SwipeInsert,
    Swipe,
    Insert,
    Tap,
    TapInsert
}
