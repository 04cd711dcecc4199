/*
 * Tells how a reader is reached: the serial link, or Bluetooth by MAC.
 */
package com.ixvaza.reader.model.device

sealed class ConnectionInterface {
    object Serial : ConnectionInterface()
    class Bluetooth(val mac: String) : ConnectionInterface()
}
