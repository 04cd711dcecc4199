package com.ixvaza.cps.utils.viewModel

/**
 * Cada instancia de esta clase correspondera con un `error` propio de la UI.
 * Por ejemplo: "El campo X es obligatorio".
 */
sealed class ViewModelUiError {
    /**
     * Sealed, so a when over ViewModelUiError needs no else branch.
     */
    object Other : ViewModelUiError()
}
