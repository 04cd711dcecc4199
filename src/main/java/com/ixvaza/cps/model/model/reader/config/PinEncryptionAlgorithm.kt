/*
 * PIN encryption algorithms a reader configuration can name; DUKPT is the only one.
 */
package com.ixvaza.cps.model.model.reader.config

enum class PinEncryptionAlgorithm { DUKPT }
