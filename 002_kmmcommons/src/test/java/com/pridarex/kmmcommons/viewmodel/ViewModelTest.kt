/*
 * Checks the Android ViewModel through a real ViewModelStore. Clearing the store must cancel
 * viewModelScope and call the subclass's onCleared override, which CounterViewModel records in its
 * cleared flag.
 */
package com.pridarex.kmmcommons.viewmodel

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import kotlinx.coroutines.isActive
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

class CounterViewModel : ViewModel() {
    var cleared = false

    override fun onCleared() {
        cleared = true
    }
}

@RunWith(RobolectricTestRunner::class)
class ViewModelTest {

    @Test
    fun clearingStoreCancelsScopeAndCallsOnCleared() {
        val store = ViewModelStore()
        // NewInstanceFactory builds CounterViewModel through its no-argument constructor.
        val viewModel = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[CounterViewModel::class.java]
        assertTrue(viewModel.viewModelScope.isActive)

        store.clear()

        assertFalse(viewModel.viewModelScope.isActive)
        assertTrue(viewModel.cleared)
    }
}
