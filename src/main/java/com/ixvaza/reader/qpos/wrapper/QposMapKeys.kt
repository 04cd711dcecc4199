/*
 * Groups string constants by topic in nested objects under one internal object, so they are
 * visible only within this module and are inlined at compile time as const values.
 */
package com.ixvaza.reader.qpos.wrapper

internal object QposMapKeys {

    object TradeResult {
        const val CARD_HOLDER_NAME = "cardholderName"
        const val MASKED_PAN = "maskedPAN"
        const val EXPIRE_DATE = "expiryDate"
        const val TRACK_KSN = "trackksn"
        const val PIN_BLOCK = "pinBlock"
        const val PIN_BLOCK_KSN = "pinKsn"
        const val SERVICE_CODE = "serviceCode"
        const val ENC_TRACK_DATA_1 = "encTrack1"
        const val ENC_TRACK_DATA_2 = "encTrack2"
    }

    object Info {
        const val BATTERY_PERCENTAGE = "batteryPercentage"
        const val IS_CHARGING = "isCharging"
        const val POS_ID = "posId"
        const val HARDWARE_VERSION = "hardwareVersion"
        const val FIRMWARE_VERSION = "firmwareVersion"
        const val BOOTLOADER_VERSION = "bootloaderVersion"
        /**
         * Unlike its neighbours this is a date-time pattern, not a key: fourteen digits, from
         * four-digit year down to seconds.
         */
        const val TIME_FORMAT = "yyyyMMddHHmmss"
    }

    object PinEncryption {
        /**
         * Four-character strings, so the leading zeros are kept.
         */
        const val DUKPT_CODE = "0000"
        const val TRIPLE_DES_CODE = "0020"
    }

    object TagKey{
        const val TLV = "tlv"
    }

}
