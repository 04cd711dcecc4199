package com.ixvaza.cps.logger.context

/**
 * The ordinal is the level given to Logger.log.
 */
enum class LogLevel { Error, Warn, Info, Debug, Verbose }
