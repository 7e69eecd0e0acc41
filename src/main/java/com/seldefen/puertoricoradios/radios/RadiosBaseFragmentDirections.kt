/*
 * Builds navigation actions from the radios base screen to the details and settings screens; each
 * action carries only its action id and no arguments.
 */
package com.seldefen.puertoricoradios.radios

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.seldefen.puertoricoradios.R

class RadiosBaseFragmentDirections {
    companion object {
        fun actionToRadioDetails(): NavDirections =
            ActionOnlyNavDirections(R.id.action_radiosBaseFragment_to_radioDetailsFragment)

        fun actionToSettings(): NavDirections =
            ActionOnlyNavDirections(R.id.action_radiosBaseFragment_to_settingsFragment)
    }
}
