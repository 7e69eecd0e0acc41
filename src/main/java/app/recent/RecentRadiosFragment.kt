/*
 * Lists the repository's recent radios. Tapping a row plays it and the heart passes it to
 * radiosViewModel.favor. The list and the empty text follow the repository Flow, and the highlight
 * follows PlayerState's current radio. Both observers are tied to the view lifecycle, so they stop
 * when the view is destroyed.
 */
package app.recent

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.asLiveData
import androidx.recyclerview.widget.RecyclerView
import app.player.ui.AudioPlayerViewModel
import app.radios.list.AllRadiosListAdapter
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.radios.RadiosViewModel
import core.AppComponent
import imageloader.ImageLoader
import player.PlayerState

/** The recents tab: radios played before, newest first. */
class RecentRadiosFragment : Fragment(R.layout.fragment_recent_radios) {

    // Activity-scoped, shared with the other tabs and the player.
    private val playerViewModel: AudioPlayerViewModel by activityViewModels {
        AppComponent.getInstance().audioPlayerViewModelFactory(context)
    }
    private val radiosViewModel: RadiosViewModel by activityViewModels {
        AppComponent.getInstance().radiosViewModelFactory(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)!!
        val emptyText = view.findViewById<TextView>(R.id.emptyText)!!
        // Falls back to the recents string only when the layout left the text blank.
        if (emptyText.text.isNullOrEmpty()) emptyText.setText(R.string.recent_radios_empty)

        val radiosAdapter = AllRadiosListAdapter(ImageLoader.with(this).asDrawable()).apply {
            setOnItemClick { radio -> playerViewModel.play(radio) }
            setOnFavoriteClick { radio -> radiosViewModel.favor(radio) }
        }
        recyclerView.adapter = radiosAdapter

        val recents = AppComponent.getInstance().repository(context)?.recentRadiosSortedFlow?.asLiveData()
        // With no repository, the tab shows the empty text and observes nothing.
        if (recents == null) emptyText.visibility = View.VISIBLE
        recents?.observe(viewLifecycleOwner) { radios ->
            emptyText.visibility = if (radios.isEmpty()) View.VISIBLE else View.GONE
            // setRadios comes first because submitList updates currentList only after its
            // background diff, while the preloader needs the copy at once.
            radiosAdapter.setRadios(radios)
            radiosAdapter.submitList(radios)
        }
        // A null current radio leaves the highlight unchanged.
        PlayerState.getInstance().currentRadio.observe(viewLifecycleOwner) { radio ->
            radio?.let { radiosAdapter.updateRadio(it.id) }
        }
    }
}
