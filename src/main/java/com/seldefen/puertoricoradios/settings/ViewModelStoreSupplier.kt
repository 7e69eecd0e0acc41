/*
 * Returns the host activity's ViewModelStore so view models are shared with the activity; throws
 * when detached.
 */
package com.seldefen.puertoricoradios.settings

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreSupplier(
    private val fragment: Fragment,
) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
