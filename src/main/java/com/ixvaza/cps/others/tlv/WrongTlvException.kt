/*
 * Unchecked exception for malformed TLV data; its message is always the same.
 */
package com.ixvaza.cps.others.tlv

class WrongTlvException : RuntimeException("Malformed TLV")
