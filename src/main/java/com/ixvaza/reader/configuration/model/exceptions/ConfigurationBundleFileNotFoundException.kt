/*
 * Unchecked, so callers need not declare it. HardwareReader maps it to ConfigurationInvalid.
 */
package com.ixvaza.reader.configuration.model.exceptions

class ConfigurationBundleFileNotFoundException(message: String) : RuntimeException(message)
