package com.ixvaza.cps.utils.general.versionmanager

/**
 * Hands out versions; a new one invalidates every earlier one.
 */
class VersionManagerOnlyLastValid {
    private var lastId = 0
    private var last: Version? = null

    @Synchronized
    fun newVersion(): Version {
        last?.invalidate()
        return Version(++lastId).also { last = it }
    }

    @Synchronized
    fun invalidateAll() {
        last?.invalidate()
    }
}
