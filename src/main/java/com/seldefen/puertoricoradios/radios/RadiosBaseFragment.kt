/*
 * Hosts the radio list screen. When its view is created, it puts the full audio player into the
 * activity's player slot and a fresh all-radios list into vFragment. Three tab buttons then swap
 * that slot among the all, favorites and recent fragments, reusing an instance that is still
 * registered under its tag, and they keep the buttons' selected state matching the visible tab.
 * Each edit in the search field is normalized into PlayerState.searchQuery, and then the recycler
 * view is scrolled back to the top.
 */
package com.seldefen.puertoricoradios.radios

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.favorites.FavoritesFragment
import app.player.ui.AudioPlayerFragment
import app.recent.RecentRadiosFragment
import com.seldefen.puertoricoradios.MainActivity
import com.seldefen.puertoricoradios.R
import logging.AppLogger
import player.PlayerState
import java.text.Normalizer
import java.util.Locale

class RadiosBaseFragment : Fragment() {

    /**
     * Only afterTextChanged does work; for example, "Cañón" is lowercased to "cañón", NFD splits ñ
     * and ó into a base letter plus a combining mark, and the regex strips the marks, giving
     * "canon".
     */
    private class SearchTextWatcher(private val regex: Regex, private val fragment: RadiosBaseFragment) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(s: Editable?) {
            AppLogger.log("Timber: after text changed triggered: %s", s.toString())
            // Locale.ROOT keeps lowercasing independent of the device locale.
            val lowercased = s.toString().lowercase(Locale.ROOT)
            val normalized = Normalizer.normalize(lowercased, Normalizer.Form.NFD)
            val query = regex.replace(normalized, "")
            AppLogger.log("Timber: query new: %s", query)
            // A new query is published on every edit, including an empty string when the field is
            // cleared.
            PlayerState.getInstance().searchQuery.value = query

            fragment.scrollToTop()
        }
    }

    /**
     * These are assigned in onCreateView, before any click handler that reads them can run.
     */
    private lateinit var rootView: View
    private lateinit var allRadiosButton: Button
    private lateinit var favoritesButton: Button
    private lateinit var recentsButton: Button

    private fun setupSearch(searchField: EditText?) {
        // Matches runs of characters from the Unicode combining diacritical marks block.
        val regex = "\\p{InCombiningDiacriticalMarks}+".toRegex()
        searchField?.addTextChangedListener(SearchTextWatcher(regex, this))
    }

    private fun showAllRadios() {

        AppLogger.log("Timber: RadioBaseFragment: navigating to all radios view")
        allRadiosButton.isSelected = true
        favoritesButton.isSelected = false
        recentsButton.isSelected = false

        // Get or create the fragment
        val allRadiosFragment = parentFragmentManager.findFragmentByTag("ALL_RADIOS_FRAGMENT")
            ?: RadioAllFragment()

        // vFragment is filled through the parent's fragment manager, not this fragment's child
        // manager.
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_left_to_right, R.anim.fade_out)
            .replace(R.id.vFragment, allRadiosFragment, "ALL_RADIOS_FRAGMENT")
            .commit()
    }

    private fun showFavoriteRadios() {

        AppLogger.log("Timber: RadioBaseFragment: navigating to favorite view")
        allRadiosButton.isSelected = false
        favoritesButton.isSelected = true
        recentsButton.isSelected = false

        // Get or create the fragment
        val favoritesFragment = parentFragmentManager.findFragmentByTag("FAVORITE_RADIOS_FRAGMENT")
            ?: FavoritesFragment()

        // The slide direction depends on the last fragment in the manager's list: coming from the
        // tab tagged RECENT_FRAGMENT, favorites slides left-to-right; from anywhere else, it
        // slides right-to-left.
        val fragments: MutableList<Fragment> = parentFragmentManager.fragments
        val lastFragmentTag = fragments.last().tag
        val fromRecent = lastFragmentTag == "RECENT_FRAGMENT"

        parentFragmentManager.beginTransaction()
            .setCustomAnimations(
                // if true load on left otherwise from right
                if (fromRecent) R.anim.slide_left_to_right else R.anim.slide_right_to_left,
                R.anim.fade_out
            )
            .replace(R.id.vFragment, favoritesFragment, "FAVORITE_RADIOS_FRAGMENT")
            .commit()
    }

    private fun showRecentRadios() {

        AppLogger.log("Timber: RadioBaseFragment: navigating to recent view")

        allRadiosButton.isSelected = false
        favoritesButton.isSelected = false
        recentsButton.isSelected = true

        // Get or create the fragment
        val recentRadiosFragment = parentFragmentManager.findFragmentByTag("RECENT_FRAGMENT")
            ?: RecentRadiosFragment()

        // Recent always slides in right-to-left and all radios left-to-right, so only favorites
        // picks its direction at runtime.
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_right_to_left, R.anim.fade_out)
            .replace(R.id.vFragment, recentRadiosFragment, "RECENT_FRAGMENT")
            .commit()
    }

    private fun scrollToTop() {

        AppLogger.log("Timber: RadioBaseFragment: scrolling to top")

        // The list is looked up under this fragment's root view; if it is not found, nothing is
        // scrolled.
        rootView.findViewById<RecyclerView>(R.id.recycler_view)?.let {

            // Delay the execution by X milliseconds
            Handler(Looper.getMainLooper()).postDelayed({
                it.scrollToPosition(0)
                AppLogger.log("Timber: scrolling to top")
            }, 3)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        AppLogger.log("Timber: RadioBaseFragment: creating view")

        // The full player replaces whatever occupies lAudioPlayer, including the simple player
        // that the details screen puts there.
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.lAudioPlayer, AudioPlayerFragment(), "AUDIO_PLAYER_FRAGMENT")
            ?.commit()

        // Every view creation resets vFragment to a new all-radios list, which matches the
        // all-radios button being selected in onViewCreated.
        parentFragmentManager.beginTransaction()
            .replace(R.id.vFragment, RadioAllFragment(), "ALL_RADIOS_FRAGMENT")
            .commit()

        rootView = inflater.inflate(R.layout.fragment_radios_base, container, false)
        allRadiosButton = rootView.findViewById(R.id.bAllRadios)
        favoritesButton = rootView.findViewById(R.id.bFavorites)
        recentsButton = rootView.findViewById(R.id.bRecents)
        return rootView
    }

    override fun onDestroyView() {
        AppLogger.log("Timber: RadioBaseFragment: destroy view")
        // Moves focus onto vDividerTop before the view is torn down.
        rootView.findViewById<View>(R.id.vDividerTop).requestFocus()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // rootView is the same view that onCreateView returned, so its lookups match the view
        // parameter.
        val searchField = rootView.findViewById<EditText>(R.id.etSearch)
        setupSearch(searchField)
        rootView.findViewById<ImageButton>(R.id.ibSettings)?.setOnClickListener {
            (activity as MainActivity).navigateToSettings()
        }
        rootView.findViewById<ImageButton>(R.id.ibSearch)?.setOnClickListener {
            scrollToTop()
        }

        // The initial selection matches the all-radios list placed in vFragment in onCreateView.
        allRadiosButton.isSelected = true
        allRadiosButton.setOnClickListener { showAllRadios() }
        favoritesButton.setOnClickListener { showFavoriteRadios() }
        recentsButton.setOnClickListener { showRecentRadios() }
    }

}
