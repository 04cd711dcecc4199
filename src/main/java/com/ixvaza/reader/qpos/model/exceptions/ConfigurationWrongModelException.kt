/*
 * An unchecked exception that carries only a message, passing it straight to RuntimeException.
 */
package com.ixvaza.reader.qpos.model.exceptions

class ConfigurationWrongModelException(message: String) : RuntimeException(message)
