package com.galvevik.payments.transaction.model

/** Payment reader info */
data class SDKReaderInfo(

    /** The payment reader ID */
    val id: String?,

    /** The payment reader firmware version */
    val firmware: String,

    /** The payment reader serial number */
    val serial: String?,

    /** The hardware version of the payment reader */
    val hardwareVersion: String,

    /** The model of the payment reader */
    val model: SDKReaderModel,

    /**
     * The payment reader's battery charge percentage level
     * A null level means the value is not applicable for that reader, or battery level was not reported by the reader
     */
    val batteryPercentage: Double? = null,

    /**
     * Indicates whether the reader is charging or not.
     * A null level means the value is not applicable for that reader, or was not reported by the reader
     */
    val isCharging: Boolean? = null
)
