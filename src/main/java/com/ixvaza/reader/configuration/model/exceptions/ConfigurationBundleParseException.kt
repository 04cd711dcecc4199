/*
 * Unchecked like the not-found exception, and HardwareReader maps it the same way.
 */
package com.ixvaza.reader.configuration.model.exceptions

class ConfigurationBundleParseException(message: String) : RuntimeException(message)
