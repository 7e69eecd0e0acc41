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

    private var boundViewModel: RadiosViewModel? = null
    private var boundLifecycleOwner: LifecycleOwner? = null

    /** Stored only: the layout has no expressions that read the view model. */
    fun setViewModel(viewModel: RadiosViewModel?) {
        boundViewModel = viewModel
    }

    fun setLifecycleOwner(owner: LifecycleOwner?) {
        boundLifecycleOwner = owner
    }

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
