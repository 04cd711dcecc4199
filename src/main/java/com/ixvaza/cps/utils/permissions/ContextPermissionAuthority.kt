/*
 * Runs a runtime permission request flow: authorize asks only when something is missing, may show
 * a rationale first, and reports grant or denial to every registered result callback. Each
 * launched request gets its own request code, and the map from that code to the full permission
 * list lets onRequestResult report the list the caller asked for. The rationale state, the next
 * request code and the map go through saveState and restoreState. Call restoreState before
 * assigning rationaleCallback so that an interrupted rationale is shown again.
 */
package com.ixvaza.cps.utils.permissions

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

abstract class ContextPermissionAuthority(
    context: Context,
    requestCodeStart: Int,
) : PermissionAuthority, PermissionChecker by ContextPermissionChecker(context) {

    /**
     * If a rationale was still open when state was saved, assigning a callback after restoreState
     * shows that rationale again, using the restored lists.
     */
    var rationaleCallback: PermissionAuthority.RationaleCallback? = null
        set(value) {
            field = value
            if (askingRationale) {
                // restore from state
                val permissions = rationalePermissions
                val allPermissions = rationaleAllPermissions
                if (permissions != null && allPermissions != null) {
                    showRationale(permissions, allPermissions)
                }
            }
        }

    /**
     * The code for the next launch, which goes up by one per launch: starting at 100, the first
     * request uses 100 and the next uses 101.
     */
    private var requestCode = requestCodeStart

    private var askingRationale = false
    private var rationalePermissions: List<String>? = null
    private var rationaleAllPermissions: List<String>? = null

    private val callbacks = ArrayList<PermissionAuthority.PermissionResultCallback>()

    /**
     * Maps each launched request code to the full list passed to authorize. Entries are never
     * removed.
     */
    private var requestMap = HashMap<Int, List<String>>()

    protected abstract fun launchRequest(permissions: List<String>, requestCode: Int)

    protected abstract fun shouldShowRationale(permission: String): Boolean

    /**
     * The entry is recorded before launching, so a result that arrives right away still finds its
     * list.
     */
    private fun requestAndRecord(permissionsToAsk: List<String>, allPermission: List<String>) {
        requestMap[requestCode] = allPermission
        launchRequest(permissionsToAsk, requestCode)
        requestCode++
    }

    /**
     * The state is stored before the callback runs so that saveState can keep an open rationale.
     * This path needs rationaleCallback to be set.
     */
    private fun showRationale(permissions: List<String>, allPermissions: List<String>) {
        askingRationale = true
        rationalePermissions = permissions
        rationaleAllPermissions = allPermissions
        // Continue clears the state and launches the full list while recording it; cancel
        // reports only the rationale subset as denied.
        rationaleCallback!!.showRationale(permissions, {
            askingRationale = false
            rationalePermissions = null
            rationaleAllPermissions = null
            // Continuing asks again for every permission in the original list, including those
            // already granted.
            requestAndRecord(allPermissions, allPermissions)
        }, {
            askingRationale = false
            rationalePermissions = null
            rationaleAllPermissions = null
            for(callback in ArrayList(callbacks)) {
                callback.onPermissionsDenied(permissions)
            }
        })
    }

    /**
     * With ["CAMERA", "MIC"], where only MIC is missing and needs a rationale, the rationale is
     * shown for ["MIC"] and a denial there reports just ["MIC"].
     */
    override fun authorize(permissions: List<String>) {
        val needAuthorize = ArrayList<String>()
        for (permission in permissions) {
            if (!hasPermission(permission)) {
                needAuthorize.add(permission)
            }
        }

        // temp list to preserve reference; re-entrant callback might modify that list
        val tempCallbackList = ArrayList(callbacks)
        if (needAuthorize.isEmpty()) {
            for (callback in tempCallbackList) {
                callback.onPermissionsGranted(permissions)
            }
        } else if (rationaleCallback == null) {
            for (callback in tempCallbackList) {
                callback.onPermissionsDenied(permissions)
            }
        } else {
            val needRationale = needAuthorize.filter {
                shouldShowRationale(it)
            }

            if (needRationale.isNotEmpty()) {
                showRationale(needRationale, permissions)
            } else {
                // ok, permissions actually not granted
                requestAndRecord(permissions, permissions)
            }
        }
    }

    /**
     * An unknown request code is ignored. The reported list is the one recorded at launch, not the
     * permissions array.
     */
    fun onRequestResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val authorizedPermission = requestMap[requestCode]
        if (authorizedPermission != null) {
            // temp list to preserve reference; re-entrant callback might modify that list
            val tempCallbackList = ArrayList(callbacks)
            // An empty grantResults means the request was interrupted, so it counts as a denial. A
            // single refused permission denies the whole list.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                for (callback in tempCallbackList) {
                    callback.onPermissionsGranted(authorizedPermission)
                }
            } else {
                for (callback in tempCallbackList) {
                    callback.onPermissionsDenied(authorizedPermission)
                }
            }
        }
    }

    override fun addCallback(callback: PermissionAuthority.PermissionResultCallback) {
        callbacks.add(callback)
    }

    override fun removeCallback(callback: PermissionAuthority.PermissionResultCallback) {
        callbacks.remove(callback)
    }

    /**
     * Missing keys leave requestCode and requestMap as they are, but the rationale fields reset to
     * false and null.
     */
    fun restoreState(savedState: Bundle) {
        requestCode = savedState.getInt(KEY_REQUEST_CODE, requestCode)
        askingRationale = savedState.getBoolean(KEY_ASKING_RATIONALE, false)
        rationalePermissions = savedState.getSerializable(KEY_RATIONALE_PERMISSIONS) as? ArrayList<String>
        rationaleAllPermissions = savedState.getSerializable(KEY_RATIONALE_ALL_PERMISSIONS) as? ArrayList<String>
        (savedState.getSerializable(KEY_REQUEST_MAP) as? HashMap<Int, List<String>>)?.let {
            requestMap = it
        }
    }

    fun saveState(outState: Bundle) {
        outState.putInt(KEY_REQUEST_CODE, requestCode)
        outState.putBoolean(KEY_ASKING_RATIONALE, askingRationale)
        rationalePermissions?.let {
            outState.putSerializable(KEY_RATIONALE_PERMISSIONS, ArrayList(it))
        }
        rationaleAllPermissions?.let {
            outState.putSerializable(KEY_RATIONALE_ALL_PERMISSIONS, ArrayList(it))
        }
        // Stored as one Serializable, so the map and its lists must stay serializable.
        outState.putSerializable(KEY_REQUEST_MAP, requestMap)
    }

    private companion object {
        private const val KEY_REQUEST_CODE = "REQUEST_CODE"
        private const val KEY_ASKING_RATIONALE = "ASKING_RATIONALE"
        private const val KEY_RATIONALE_PERMISSIONS = "RATIONALE_PERMISSIONS"
        private const val KEY_RATIONALE_ALL_PERMISSIONS = "RATIONALE_ALL_PERMISSIONS"
        private const val KEY_REQUEST_MAP = "REQUEST_MAP"
    }
}
