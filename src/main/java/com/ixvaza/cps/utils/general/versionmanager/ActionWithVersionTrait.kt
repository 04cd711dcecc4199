package com.ixvaza.cps.utils.general.versionmanager

interface ActionWithVersionTrait<T> {
    val version: Version

    /** Runs action while the version is valid; otherwise gives onInvalid. */
    fun doWithVersionCheck(onInvalid: T, action: () -> T): T =
        if (version.isValid()) action() else onInvalid
}
