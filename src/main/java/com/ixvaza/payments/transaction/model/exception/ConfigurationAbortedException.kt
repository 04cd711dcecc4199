/*
 * A message-less Exception subclass that Java callers see as checked.
 */
package com.ixvaza.payments.transaction.model.exception

class ConfigurationAbortedException : Exception()
