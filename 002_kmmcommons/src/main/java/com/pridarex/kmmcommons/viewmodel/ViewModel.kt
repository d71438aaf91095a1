package com.pridarex.kmmcommons.viewmodel

import kotlinx.coroutines.CoroutineScope
import androidx.lifecycle.viewModelScope as androidViewModelScope

/**
 * Shares the AndroidX ViewModel lifecycle, so the scope below is cancelled when this ViewModel is
 * cleared.
 */
actual abstract class ViewModel actual constructor() : androidx.lifecycle.ViewModel() {
    /**
     * Read once at construction, so every access returns the same AndroidX scope.
     */
    actual val viewModelScope: CoroutineScope = androidViewModelScope

    /**
     * Called when the ViewModel is no longer used and will be destroyed.
     */
    protected actual override fun onCleared() {}
}
