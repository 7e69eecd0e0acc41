/*
 * Supplies the host activity's ViewModelStore, so fragments share view models scoped to that
 * activity.
 */
package com.seldefen.puertoricoradios.radios

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ParentViewModelStore(val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
