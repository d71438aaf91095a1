package com.pridarex.kmmcommons.viewmodel

import kotlinx.coroutines.CoroutineScope

/**
 * Common declaration of the ViewModel that ViewModel.kt implements on Android.
 */
expect abstract class ViewModel() {
    val viewModelScope: CoroutineScope

    protected open fun onCleared()
}
