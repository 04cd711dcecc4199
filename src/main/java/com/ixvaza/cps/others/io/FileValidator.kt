package com.ixvaza.cps.others.io

/**
 * A valid name is a plain file name: not blank and not leading out of its folder.
 */
class FileValidator : FileNameValidator {
    override fun isValid(name: String): Boolean =
        name.isNotBlank() && name != "." && name != ".." && !name.contains('/') && !name.contains('\\')
}
