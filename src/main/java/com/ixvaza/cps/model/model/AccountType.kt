/*
 * Enumerates the two account type values, CC and CA.
 */
package com.ixvaza.cps.model.model

enum class AccountType { CC, CA }
