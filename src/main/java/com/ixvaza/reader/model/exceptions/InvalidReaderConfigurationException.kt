/*
 * An unchecked exception that carries only a message.
 */
package com.ixvaza.reader.model.exceptions

class InvalidReaderConfigurationException(message: String) : RuntimeException(message)
