/*
 * Wraps the settings-to-radio-details action id as NavDirections without arguments.
 */
package settings

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.seldefen.puertoricoradios.R

/** Navigation actions out of the settings screen. */
object SettingsNavigation {
    fun actionToRadioDetails(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_radioDetailsFragment)
}
