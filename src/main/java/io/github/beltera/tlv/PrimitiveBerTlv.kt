/*
 * A leaf TLV holding raw bytes: it has no children, so tag lookups always yield null or an empty
 * list.
 */
package io.github.beltera.tlv

class PrimitiveBerTlv(tag: Tag, override val value: ByteArray) : BerTlv(tag) {
    override val children: List<BerTlv> get() = emptyList()
    override fun findTlv(tag: Tag): BerTlv? = null
    override fun findTlvs(tag: Tag): List<BerTlv> = emptyList()

    override fun toString(): String = "$tag: ${value.toHexString()}"
}
