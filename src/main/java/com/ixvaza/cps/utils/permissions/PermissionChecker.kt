/*
 * Answers whether the app holds a named Android permission.
 */
package com.ixvaza.cps.utils.permissions

interface PermissionChecker {
    fun hasPermission(permission: String): Boolean
}
