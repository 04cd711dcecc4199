/*
 * Decides whether a name is acceptable; FileValidator accepts only plain file names.
 */
package com.ixvaza.cps.others.io

interface FileNameValidator {
    fun isValid(name: String): Boolean
}
