package com.ixvaza.cps.utils.viewModel

import androidx.lifecycle.LiveData

/**
 * A read-only view of a LiveData for the UI.
 */
class ViewModelObservable<T>(val source: LiveData<T>)
