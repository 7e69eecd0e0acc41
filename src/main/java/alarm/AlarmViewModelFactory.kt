/*
 * Returns an AlarmViewModel built with the given repository, whatever modelClass is requested.
 */
package alarm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.database.AppRepository

class AlarmViewModelFactory(private val repository: AppRepository?) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return AlarmViewModel(repository) as T
    }
}
