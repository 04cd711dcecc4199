/*
 * Holds an error type with an optional message and description. A null type, as cleared() builds,
 * means no error.
 */
package com.ixvaza.cps.utils.viewModel

data class ViewModelError<T>(
    val type: T?,
    val message: String? = null,
    val description: String? = null
) {

    companion object {
        fun <T> cleared() = ViewModelError<T>(
            type = null,
            message = null,
            description = null
        )
    }

    val hasError = type != null
}
