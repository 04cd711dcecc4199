/*
 * Key-value string storage; get returns a nullable value for a name.
 */
package com.ixvaza.cryptography

interface Storage {
    fun get(name: String): String?
    fun put(name: String, value: String)
}
