package com.seldefen.puertoricoradios.radios

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.database.AppRepository

/**
 * ViewModel provider factory to instantiate RadiosViewModel.
 * Required given RadiosViewModel has a non-empty constructor
 */
class RadiosViewModelFactory(private val context: Context, private val repository: AppRepository?) : ViewModelProvider.Factory {
    /**
     * Always returns a RadiosViewModel whatever modelClass asks for; the cast is unchecked.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return RadiosViewModel(context, repository) as T
    }
}
