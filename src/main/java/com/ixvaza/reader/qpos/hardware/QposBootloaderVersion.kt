/*
 * Parses a bootloader version string of the form [C]X.X.X[CXX] into major, minor and patch parts
 * and orders versions by them. A null string gives 0.0 with patch "0", and missing parts default
 * the same way.
 */
package com.ixvaza.reader.qpos.hardware

class QposBootloaderVersion(
    version: String?,
) : Comparable<QposBootloaderVersion> {
    val major: Int
    val minor: Int
    val patch: String

    init {
        if (version == null) {
            major = 0
            minor = 0
            patch = "0"
        } else {
            val split = version.split("\\.".toRegex()).toTypedArray()
            if (split.size < 1) {
                throw IllegalArgumentException(
                    "Minor must be only a number. Expected format is: [C]X.X.X[CXX]. Received $version",
                )
            }
            // Non-digit characters are dropped from the first part only, so "C1.2.3C04" gives
            // major 1, minor 2 and patch "3C04". A first part with no digits throws
            // NumberFormatException.
            major = split[0].filter { it.isDigit() }.toInt()
            minor =
                try {
                    // Minor must be all digits; a value such as "2a" is rethrown as
                    // IllegalArgumentException with the expected format.
                    if (split.size >= 2) split[1].toInt() else 0
                } catch (e: NumberFormatException) {
                    throw IllegalArgumentException(
                        "Minor must be only a number. Expected format is: [C]X.X.X[CXX]. Received $version",
                    )
                }
            patch = if (split.size >= 3) split[2] else "0"
        }
    }

    override fun compareTo(other: QposBootloaderVersion): Int {
        val myPatch = patch.replace("\u0000", "")
        val otherPatch = other.patch.replace("\u0000", "")
        return if (major > other.major) {
            1
        } else if (major < other.major) {
            -1
        } else if (minor > other.minor) {
            1
        } else if (minor < other.minor) {
            -1
        } else {
            // Patch is compared as text only when major and minor are equal. For example, 1.2.x
            // versus 1.3.y is decided by minor alone.
            myPatch.compareTo(otherPatch)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other !is QposBootloaderVersion) {
            return false
        }
        return (major == other.major) && (minor == other.minor) && (patch == other.patch)
    }
}
