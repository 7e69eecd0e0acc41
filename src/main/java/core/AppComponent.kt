package core

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import alarm.AlarmViewModelFactory
import app.database.AppDatabase
import app.database.AppRepository
import app.favorites.ViewModelFactory
import app.main.MainViewModel
import app.player.ui.PlayerViewModelFactory
import com.seldefen.puertoricoradios.radios.RadiosViewModelFactory
import com.seldefen.puertoricoradios.track.TrackViewModel

/** Builds the repository and the view-model factories the screens ask for. */
class AppComponent private constructor() {

    fun repository(context: Context?): AppRepository? =
        context?.let { AppRepository.getInstance(AppDatabase.getInstance(it).radioDao()) }

    fun provideViewModelFactory(context: Context): ViewModelProvider.Factory = viewModelFactory {
        initializer { MainViewModel(context, repository(context)) }
    }

    fun audioPlayerViewModelFactory(context: Context?): ViewModelProvider.Factory =
        PlayerViewModelFactory(context!!.applicationContext, repository(context)!!)

    fun radiosViewModelFactory(context: Context?): ViewModelProvider.Factory =
        RadiosViewModelFactory(context!!.applicationContext, repository(context))

    fun favoritesViewModelFactory(context: Context?): ViewModelProvider.Factory =
        ViewModelFactory(repository(context)!!)

    fun trackViewModelFactory(context: Context?): ViewModelProvider.Factory = viewModelFactory {
        initializer { TrackViewModel(context?.applicationContext, repository(context)) }
    }

    fun alarmViewModelFactory(context: Context?): ViewModelProvider.Factory =
        AlarmViewModelFactory(repository(context))

    companion object {
        @Volatile
        private var instance: AppComponent? = null

        fun getInstance(): AppComponent = instance ?: synchronized(this) {
            instance ?: AppComponent().also { instance = it }
        }
    }
}
