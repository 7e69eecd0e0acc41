package com.seldefen.puertoricoradios.radios

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/**
 * Returns the same host-activity store as ParentViewModelStore and throws when the fragment is not
 * attached.
 */
class ParentViewModelStoreAlt(val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
