package viewmodel

import androidx.lifecycle.ViewModel

/** The settings screen's own view model; the screen keeps no state of its own yet. */
class SettingsViewModel : ViewModel()
