/*
 * Holds the two account type codes, CA and CC.
 */
package com.galvevik.payments.transaction.model

enum class SDKAccountType {
    CA, CC
}
