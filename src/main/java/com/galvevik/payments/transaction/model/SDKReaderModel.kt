package com.galvevik.payments.transaction.model

/** Payment reader model */
enum class SDKReaderModel {

    /** QPOS model */
    QposBt,

    /** QPOS Mini model */
    QposMini,

    /** QPOS Cute model */
    QposCute,

    /** Magic POS device */
    AlbeLor,

    /** Smart POS device */
    SmartPos
}
