package com.ixvaza.payments.transaction.core.processor.gateway

/**
 * Thrown while building a gateway request from data it cannot send, e.g. an unsupported reader.
 */
class InvalidProcessorDataExceptions(message: String) : RuntimeException(message)
