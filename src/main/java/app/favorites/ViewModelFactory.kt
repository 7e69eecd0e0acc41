/*
 * Creates a FavoritesViewModel from the given repository, whatever model class is requested.
 */
package app.favorites

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.database.AppRepository

class ViewModelFactory(private val repository: AppRepository) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return FavoritesViewModel(repository) as T
    }
}
