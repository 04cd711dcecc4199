/*
 * Enumerates the six deployment environments a configuration can name.
 */
package com.ixvaza.cps.model.config

enum class Environment { PROD, CERT, SANDBOX, PREPROD, DEV, TEST }
