/*
 * Names a configuration file by path and by whether it lives in assets or in storage.
 */
package com.galvevik.payments.transaction.model.reader.configuration

data class SDKConfigurationFile(val path: String, val source: Source) {
    enum class Source {
        Asset, Storage
    }
}
