/*
 * Describes permission requests that report their outcome to listeners instead of returning it. A
 * rationale hook lets the UI explain the request before anything is asked.
 */
package com.ixvaza.cps.utils.permissions

interface PermissionAuthority : PermissionChecker {
    fun authorize(permissions: List<String>)

    fun addCallback(callback: PermissionResultCallback)
    fun removeCallback(callback: PermissionResultCallback)

    interface PermissionResultCallback {
        fun onPermissionsGranted(permission: List<String>)
        fun onPermissionsDenied(permission: List<String>)
    }

    interface RationaleCallback {
        /**
         * Calling onContinue starts the request. Calling onCancel reports the permissions as
         * denied.
         */
        fun showRationale(permissions: List<String>, onContinue: () -> Unit, onCancel: () -> Unit)
    }
}
