/*
 * Unchecked, and its message is always the fixed text "Already connected".
 */
package com.ixvaza.reader.hardware.model

class AlreadyConnectedException : RuntimeException("Already connected")
