/*
 * Ignores the requested class and always builds an AudioPlayerViewModel from the held context and
 * repository, cast unchecked to T.
 */
package app.player.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.database.AppRepository

@Suppress("UNCHECKED_CAST")
class PlayerViewModelFactory(
    private val context: Context,
    private val repository: AppRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return AudioPlayerViewModel(context, repository) as T
    }
}
