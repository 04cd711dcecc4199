/*
 * Unchecked exception whose message must be supplied where it is thrown, since there is no
 * default.
 */
package com.ixvaza.reader.hardware.model

class TradeModeNotSupportedException(message: String) : RuntimeException(message)
