/*
 * Exposes the repository's sorted favorite radios as LiveData, which collects the Flow only while
 * an observer is active.
 */
package app.favorites

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import app.database.AppRepository
import com.seldefen.puertoricoradios.domain.Radio

class FavoritesViewModel(repository: AppRepository) : ViewModel() {
    val favoriteRadios: LiveData<List<Radio>> = repository.favoriteRadiosSortedFlow.asLiveData()
}
