/*
 * Checks permissions against the given Context. A permission counts as held only when
 * ContextCompat reports PERMISSION_GRANTED; any other result gives false.
 */
package com.ixvaza.cps.utils.permissions

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class ContextPermissionChecker(private val context: Context) : PermissionChecker {
    override fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
}
