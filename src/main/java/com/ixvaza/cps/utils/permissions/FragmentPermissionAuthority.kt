/*
 * Connects the permission flow to a Fragment: requests go through the fragment's permission
 * request, and rationale checks ask the fragment. The context is read with requireContext at
 * construction, so the fragment must already be attached. Results still need to be passed to
 * onRequestResult.
 */
package com.ixvaza.cps.utils.permissions

import androidx.fragment.app.Fragment

class FragmentPermissionAuthority(
    val fragment: Fragment,
    requestCodeStart: Int,
) : ContextPermissionAuthority(fragment.requireContext(), requestCodeStart) {
    override fun launchRequest(permissions: List<String>, requestCode: Int) {
        fragment.requestPermissions(permissions.toTypedArray(), requestCode)
    }

    override fun shouldShowRationale(permission: String): Boolean {
        return fragment.shouldShowRequestPermissionRationale(permission)
    }
}
