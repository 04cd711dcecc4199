/*
 * Supplies the PIN-entry prompt text without tying callers to Android resources.
 */
package com.ixvaza.reader.qpos.hardware

interface QposPinTexts {
    val enterPin: String
}
