/*
 * Describes each reader state as a value. NotConnected and Connecting carry at most a device,
 * while every Connected variant carries both device and reader info. Data classes make statuses
 * compare by value, so two equal states posted to LiveData are equal for observers.
 */
package com.ixvaza.reader.reader

import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.reader.model.configuration.ReaderConfigurator

sealed class ReaderStatus {
    /**
     * An object has no generated toString, so this one prints a plain name instead of a class name
     * and hash.
     */
    object NotConnected : ReaderStatus() {
        override fun toString() = "NotConnected"
    }

    data class Connecting(val device: Device) : ReaderStatus()

    sealed class Connected : ReaderStatus() {
        abstract val device: Device
        abstract val readerInfo: ReaderInfo

        data class Idle(override val device: Device, override val readerInfo: ReaderInfo) : Connected()

        data class PreparedForProcessing(override val device: Device, override val readerInfo: ReaderInfo) :
            Connected()

        /**
         * Carries the configurator being applied, so observers can tell which update is running.
         */
        data class UpdatingConfiguration(
            override val device: Device,
            override val readerInfo: ReaderInfo,
            val configurator: ReaderConfigurator
        ) : Connected()

        data class WaitingForCard(
            override val device: Device,
            override val readerInfo: ReaderInfo,
            val readerTransactionRequest: ReaderTransactionRequest
        ) : Connected()

        /**
         * Pin and Card both name the card read mode being processed, so observers can tell chip,
         * swipe and NFC apart.
         */
        sealed class Processing : Connected() {
            abstract val cardReadMode: CardReadMode

            data class Pin(
                override val device: Device,
                override val readerInfo: ReaderInfo,
                override val cardReadMode: CardReadMode
            ) : Processing()

            data class Card(
                override val device: Device,
                override val readerInfo: ReaderInfo,
                override val cardReadMode: CardReadMode
            ) : Processing()
        }
    }
}
