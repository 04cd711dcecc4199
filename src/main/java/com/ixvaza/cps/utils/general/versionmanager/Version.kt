package com.ixvaza.cps.utils.general.versionmanager

/**
 * Identifies a version by its id; a version stays valid until it is invalidated.
 */
data class Version(internal val versionId: Int) {
    /**
     * Declared in the body, so it is left out of equals, hashCode and copy.
     */
    private var valid: Boolean = true

    internal fun invalidate() {
        valid = false
    }

    fun isValid() = valid
}
