/*
 * IllegalStateException with a fixed message saying the module was not initialized.
 */
package com.ixvaza.others.koin.exception

class KoinInitializationException : IllegalStateException("The module was not initialized")
