/*
 * Holds one configuration key with its value so validators can check and convert it.
 */
package com.ixvaza.reader.dspread.configuration

import com.ixvaza.reader.model.configuration.ReaderConfiguration

internal data class ConfigurationItem<out T>(
    val key: ReaderConfiguration.Type,
    val value: T
)
