/*
 * Builds the argument-free navigation action from the radio details screen to the settings screen.
 */
package com.seldefen.puertoricoradios.radios

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.seldefen.puertoricoradios.R

class RadioNavigation {

    companion object {

        fun actionToSettings(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_radioDetailsFragment_to_settingsFragment)
        }
    }

}
