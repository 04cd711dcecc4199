package io.github.beltera.tlv

import java.io.ByteArrayOutputStream

/**
 * A TLV whose value is a list of TLVs; searches go through every level.
 */
class ConstructedBerTlv(tag: Tag, override val children: List<BerTlv>) : BerTlv(tag) {

    override val value: ByteArray
        get() = ByteArrayOutputStream().apply { children.forEach { write(it.toBinary()) } }.toByteArray()

    override fun findTlv(tag: Tag): BerTlv? = findTlvs(tag).firstOrNull()

    override fun findTlvs(tag: Tag): List<BerTlv> =
        children.flatMap { (if (it.tag == tag) listOf(it) else emptyList()) + it.findTlvs(tag) }

    override fun toString(): String = "$tag: $children"
}
