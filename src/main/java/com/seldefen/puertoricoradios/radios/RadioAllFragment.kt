/*
 * Shows the full radio catalogue in a RecyclerView, as a grid on tablets and as a list on phones,
 * and starts playback when a radio is tapped. onViewCreated wires the retry button and then calls
 * setupLayoutByDevice, which picks one setup path. Each path installs an adapter, an image
 * preloader and observers on the radios LiveData and on the current radio. Both view models come
 * from the activity's store, so other fragments of that activity get the same instances. The
 * scroll position is kept in the radios view model between pause and resume, and the binding
 * exists only between onCreateView and onDestroyView.
 */
package com.seldefen.puertoricoradios.radios

import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.bumptech.glide.util.FixedPreloadSizeProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.seldefen.puertoricoradios.R
import app.player.ui.AudioPlayerViewModel
import com.seldefen.puertoricoradios.binding.RadioAllBinding
import core.AppComponent
import core.DimensionHelper
import com.bumptech.glide.RequestBuilder
import imageloader.ImageLoader
import com.seldefen.puertoricoradios.network.ConnectivityChecker
import com.seldefen.puertoricoradios.network.RemoteConfig
import player.PlayerState
import app.radios.list.AllRadiosListAdapter
import app.radios.list.ItemSpacingDecoration
import app.radios.list.RadioGridAdapter
import advertising.AdManager
import timber.log.Timber
import java.lang.ref.WeakReference

@Suppress("DEPRECATION")
class RadioAllFragment : Fragment() {
    private var _binding: RadioAllBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null then.
     */
    private val binding get() = _binding!!
    /**
     * Created on first access in the activity's store, with a factory built from the context at
     * that moment.
     */
    private val playerViewModel: AudioPlayerViewModel by createViewModelLazy(
            AudioPlayerViewModel::class,
            ParentViewModelStore(this),
            { AppComponent.getInstance().audioPlayerViewModelFactory(context) })
    private val radiosViewModel: RadiosViewModel by createViewModelLazy(
            RadiosViewModel::class,
            ParentViewModelStore(this),
            { AppComponent.getInstance().radiosViewModelFactory(context) })

    private fun setupGridLayout(glide: RequestBuilder<Drawable>) {
        binding.recyclerView.apply {
            addItemDecoration(
                ItemSpacingDecoration(this@RadioAllFragment.resources.getDimensionPixelSize(R.dimen.spacingXS))
            )
            layoutManager = GridLayoutManager(
                activity,
                computeSpanCount(),
                GridLayoutManager.VERTICAL,
                false
            )
        }
        val gridAdapter = RadioGridAdapter(glide).apply {
            setOnItemClick { radio ->
                if (!isAdded) return@setOnItemClick
                playerViewModel.play(radio)
                // When activity is null the WeakReference wraps null.
                AdManager.getInstance().reloadBanner(WeakReference(activity?.applicationContext))

            }
            setOnFavoriteClick { radio -> radiosViewModel.favor(radio) }
        }
        addGridPreloader(gridAdapter)
        binding.recyclerView.adapter = gridAdapter
        val viewLife = viewLifecycleOwner
        // Bound to the view lifecycle, so the observer stops when the view is destroyed and is
        // added again with the next view.
        radiosViewModel.radiosLiveData.observe(viewLife, Observer { radios ->
            radios?.let {
                Timber.d("Timber: updating adapter with list size %s", radios.size)
                if (radios.isEmpty()) {
                    // An empty list shows the retry button only while the player is not loading.
                    if (!PlayerState.getInstance().isLoading()) binding.retryButton.visibility = View.VISIBLE
                } else {
                    binding.offlineText.visibility = View.GONE
                    binding.retryButton.visibility = View.GONE
                    // The adapter receives its own copy, not the object held by the LiveData.
                    gridAdapter.submitList(ArrayList(radios))
                    Timber.d("Timber: restoring all radios instance state")

                }
            }
        })
        // Highlights the radio that PlayerState reports as current.
        PlayerState.getInstance().currentRadio.observe(viewLife, Observer { radio ->
            radio?.also { gridAdapter.updateSelectedRadio(radio.id) }
        })
    }

    private fun addGridPreloader(gridAdapter: RadioGridAdapter) {
        // Preloads 130dp square images up to 9 items ahead of the scroll position.
        val imageSize = DimensionHelper.getInstance().dpToPx(130)
        binding.recyclerView.apply {
            addOnScrollListener(
                RecyclerViewPreloader(
                    ImageLoader.with(this@RadioAllFragment),
                    gridAdapter,
                    FixedPreloadSizeProvider(imageSize, imageSize),
                    9
                )
            )
        }
    }

    private fun setupLayoutByDevice() {
        val glide = ImageLoader.with(this).asDrawable()
        binding.recyclerView.setHasFixedSize(true)
        // Caps pooled views of view type 0 at 10, alongside a cache of 10 off-screen items.
        binding.recyclerView.recycledViewPool.setMaxRecycledViews(0, 10)
        binding.recyclerView.setItemViewCacheSize(10)
        // Falls back to the phone layout when the fragment has no activity or context.
        val isTablet = activity?.applicationContext?.resources?.getBoolean(R.bool.isTablet) ?: false
        if (isTablet) {
            context?.let { FirebaseAnalytics.getInstance(it).logEvent("device_is_tablet", null) }
            setupGridLayout(glide)
        } else {
            context?.let { FirebaseAnalytics.getInstance(it).logEvent("device_is_phone", null) }
            setupListLayout(glide)
        }
    }

    private fun setupListLayout(glide: RequestBuilder<Drawable>) {
        val listAdapter = AllRadiosListAdapter(glide).apply {
            setOnItemClick { radio ->
                playerViewModel.play(radio)
                AdManager.getInstance().reloadBanner(WeakReference(activity?.applicationContext))

            }
            setOnFavoriteClick { radio -> radiosViewModel.favor(radio) }
        }
        addListPreloader(listAdapter)
        binding.recyclerView.adapter = listAdapter
        val viewLife = viewLifecycleOwner
        radiosViewModel.radiosLiveData.observe(viewLife, Observer { radios ->
            if (radios.isNullOrEmpty()) {
                if (!PlayerState.getInstance().isLoading()) binding.retryButton.visibility = View.VISIBLE
            } else {
                binding.offlineText.visibility = View.GONE
                binding.retryButton.visibility = View.GONE
                // Unlike the grid path, this refreshes favorites before the adapter gets the data,
                // and passes the list to the adapter twice: through setRadios and through
                // submitList.
                radiosViewModel.updateMissingRadioFavorites()
                Timber.d("Timber: updating adapter with list size %s", radios.size)
                listAdapter.setRadios(radios)
                listAdapter.submitList(ArrayList(radios))
                Timber.d("Timber: restoring all radios instance state")
            }
        })
        PlayerState.getInstance().currentRadio.observe(viewLife, Observer { radio ->
            radio?.let { listAdapter.updateRadio(it.id) }
        })
    }

    private fun addListPreloader(listAdapter: AllRadiosListAdapter) {
        // Preloads 48dp square icons up to 4 items ahead, matching the smaller rows of the list.
        val iconSize = DimensionHelper.getInstance().dpToPx(48)
        binding.recyclerView.addOnScrollListener(
            RecyclerViewPreloader(
                ImageLoader.with(this@RadioAllFragment),
                listAdapter,
                FixedPreloadSizeProvider(iconSize, iconSize),
                4
            )
        )
    }
    /**
     * Example: landscape at densityDpi 320 gives density 2. If navigationMenuWidth is 160px and
     * imageGrid is 320px, the tray is 80dp and a cell is 160dp. A screen 1280dp wide then gets
     * (1280 - 80) / 160 = 7 columns. toInt truncates, so 7.5 also gives 7.
     */
    private fun computeSpanCount(): Int {
        val widthDp = resources.configuration.screenWidthDp
        val density = resources.configuration.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()
        // In portrait no tray width is subtracted.
        val traySize = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            resources.getDimension(R.dimen.navigationMenuWidth) / density
        else
            0f
        return ((widthDp - traySize) / (resources.getDimension(R.dimen.imageGrid) / density)).toInt()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        _binding = RadioAllBinding.inflate(inflater, container, false)
        Timber.d("Timber: RadioAllFragment: creating view")
        return binding.root
    }

    override fun onDestroyView() {
        Timber.d("Timber: RadioAllFragment: view destroyed")
        val listAdapter: RecyclerView.Adapter<*>? = binding.recyclerView.adapter
        // Only the list adapter has ads to release, so the grid adapter is skipped.
        if (listAdapter is AllRadiosListAdapter) {
            listAdapter.destroyAds()
        }
        // Observers are removed while the binding still exists, so none of them can reach a null
        // binding after the next line.
        PlayerState.getInstance().currentRadio.removeObservers(viewLifecycleOwner)
        // This also drops every observer added by retry clicks, since each click registers a new
        // one.
        PlayerState.getInstance().onlineState.removeObservers(viewLifecycleOwner)
        radiosViewModel.radiosLiveData.removeObservers(viewLifecycleOwner)

        _binding = null
        super.onDestroyView()
    }

    override fun onPause() {
        Timber.d("Timber: RadioAllFragment: paused")
        // Saved in the activity-scoped view model, so the scroll position outlives this view and
        // can be restored when the fragment is shown again.
        radiosViewModel.parcelableState = binding.recyclerView.layoutManager?.onSaveInstanceState()
        super.onPause()
    }

    override fun onResume() {
        Timber.d("Timber: RadioAllFragment: resumed")
        AdManager.getInstance().reloadIfNeeded(WeakReference(activity?.applicationContext))

        // Nothing is restored until a pause has stored a state.
        radiosViewModel.parcelableState?.also {
            binding.recyclerView.layoutManager?.onRestoreInstanceState(it)
        }
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.apply {
            // Data binding reads the radios view model and follows the view lifecycle for its
            // LiveData bindings.
            setViewModel(radiosViewModel)
            setLifecycleOwner(viewLifecycleOwner)
            retryButton.setOnClickListener {
                // The result of the check arrives later through onlineState, which the observer
                // below handles.
                ConnectivityChecker.getInstance().checkConnection(WeakReference(context))
                // Each click adds another observer, so repeated clicks run this handler several
                // times per change until the view is destroyed.
                PlayerState.getInstance().onlineState.observe(viewLifecycleOwner, Observer { isOnline ->
                    if (isOnline == true) {
                        binding.offlineText.visibility = View.GONE
                        // Once online again, remote config is fetched again using the radio
                        // version preference key.
                        RemoteConfig.getInstance().fetchAndUpdateRemoteConfig(context?.getString(R.string.sharedpref_key_radio_version))
                    } else {
                        // The offline message joins two string resources with a space.
                        binding.offlineText.text = "${context?.getString(R.string.offline1)} ${context?.getString(R.string.offline2)}"
                        binding.offlineText.visibility = View.VISIBLE
                    }
                })
            }
            // The layout is set up after the retry listener is attached, and it runs once for each
            // view that is created.
            setupLayoutByDevice()
        }
    }

}
