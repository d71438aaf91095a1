/*
 * Android actual of the shared ViewModel: viewModelScope reuses the AndroidX lifecycle scope,
 * which is cancelled once the ViewModel is cleared.
 */
package com.pridarex.kmmcommons.viewmodel

import androidx.lifecycle.viewModelScope as lifecycleViewModelScope
import kotlinx.coroutines.CoroutineScope

actual abstract class ViewModel: androidx.lifecycle.ViewModel() {
    actual val viewModelScope: CoroutineScope = this.lifecycleViewModelScope

    actual override fun onCleared() {
        super.onCleared()
    }
}
