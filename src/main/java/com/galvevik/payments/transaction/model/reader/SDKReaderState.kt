/*
 * Models the card reader lifecycle as a closed hierarchy: not connected, connecting, then
 * connected and idle, updating configuration, waiting for a card, or processing a card or PIN.
 * Equality is written by hand: each subclass first requires the other object to be its own class,
 * then calls its parent's equals, so the compared fields build up along the chain.
 */
package com.galvevik.payments.transaction.model.reader

import com.galvevik.payments.transaction.model.SDKReaderInfo

sealed class SDKReaderState {
    object NotConnected : SDKReaderState()
    class Connecting(val device: SDKDevice) : SDKReaderState() {
        /**
         * Two Connecting states are equal when their devices are equal, and how SDKDevice compares
         * depends on its implementation.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is Connecting) return false
            return device == other.device
        }
    }

    sealed class Connected(
        val device: SDKDevice,
        val readerInfo: SDKReaderInfo
    ) : SDKReaderState() {
        class Idle(
            device: SDKDevice,
            readerInfo: SDKReaderInfo
        ) : Connected(device, readerInfo) {
            /**
             * Without this class check, an Idle state would equal an UpdatingConfiguration with
             * the same device and reader info, because Connected.equals compares only those
             * fields.
             */
            override fun equals(other: Any?): Boolean {
                if (other !is Idle) return false
                return super.equals(other)
            }
        }

        class UpdatingConfiguration(
            device: SDKDevice,
            readerInfo: SDKReaderInfo
        ) : Connected(device, readerInfo) {
            override fun equals(other: Any?): Boolean {
                if (other !is UpdatingConfiguration) return false
                return super.equals(other)
            }
        }

        class WaitingForCard(
            device: SDKDevice,
            readerInfo: SDKReaderInfo,
            val readCardModes: Set<SDKCardReadMode>
        ) : Connected(device, readerInfo) {
            override fun equals(other: Any?): Boolean {
                if (other !is WaitingForCard) return false
                // Example: on the same device and reader info, modes {Chip, Nfc} and {Nfc, Chip}
                // give equal states because set equality ignores order, while {Chip} and {Chip,
                // Nfc} do not.
                return super.equals(other) && readCardModes == other.readCardModes
            }
        }

        sealed class Processing(
            device: SDKDevice,
            readerInfo: SDKReaderInfo,
            val readCardMode: SDKCardReadMode
        ) : Connected(device, readerInfo) {
            class Card(
                device: SDKDevice,
                readerInfo: SDKReaderInfo,
                cardReadMode: SDKCardReadMode
            ) : Processing(device, readerInfo, cardReadMode) {
                /**
                 * A Card and a Pin with the same device, reader info and mode are never equal,
                 * because each checks its own class before Processing.equals adds the mode
                 * comparison.
                 */
                override fun equals(other: Any?): Boolean {
                    if (other !is Card) return false
                    return super.equals(other)
                }
            }

            class Pin(
                device: SDKDevice,
                readerInfo: SDKReaderInfo,
                cardReadMode: SDKCardReadMode
            ) : Processing(device, readerInfo, cardReadMode) {
                override fun equals(other: Any?): Boolean {
                    if (other !is Pin) return false
                    return super.equals(other)
                }
            }

            override fun equals(other: Any?): Boolean {
                if (other !is Processing) return false
                return super.equals(other) && readCardMode == other.readCardMode
            }
        }

        /**
         * Every Connected subclass reaches this through super.equals.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is Connected) return false
            return device == other.device && readerInfo == other.readerInfo
        }
    }
}
