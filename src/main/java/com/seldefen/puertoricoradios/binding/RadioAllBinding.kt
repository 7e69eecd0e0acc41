package com.seldefen.puertoricoradios.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.radios.RadiosViewModel

/** Hand-written view binding for res/layout/fragment_radio_all.xml. */
class RadioAllBinding private constructor(val root: FrameLayout) {

    val recyclerView: RecyclerView = root.findViewById<RecyclerView>(R.id.recycler_view)!!
    val retryButton: Button = root.findViewById<Button>(R.id.retryButton)!!
    val offlineText: TextView = root.findViewById<TextView>(R.id.offlineText)!!

    /** Nothing to fill: the layout has no expressions that read the view model or the lifecycle owner. */
    @Suppress("UNUSED_PARAMETER")
    fun setViewModel(viewModel: RadiosViewModel?) {}

    @Suppress("UNUSED_PARAMETER")
    fun setLifecycleOwner(owner: LifecycleOwner?) {}

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): RadioAllBinding {
            val view = inflater.inflate(R.layout.fragment_radio_all, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): RadioAllBinding = RadioAllBinding(view as FrameLayout)
    }
}
