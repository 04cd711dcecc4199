package com.ixvaza.reader.albelor.configuration

/**
 * Thrown by the bundle handler when the reader model is not DspreadAlbeLor.
 */
class ConfigurationWrongModelException(message: String) : RuntimeException(message)
