/*
 * Phone list adapter that keeps its own copy of the radios for Glide's preloader, because rows
 * come from the list that submitList diffs in the background. Its selection call maps onto the
 * base class's highlight.
 */
package app.radios.list

import android.graphics.drawable.Drawable
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.domain.Radio
import com.bumptech.glide.RequestBuilder

/** Radio rows for the phone list and the favorites and recents tabs. */
class AllRadiosListAdapter(glide: RequestBuilder<Drawable>) :
    RadioListAdapterBase(glide, R.layout.item_radio) {

    private var radios: List<Radio> = emptyList()

    override val preloadRadios: List<Radio> get() = radios

    /** Keeps the list the preloader reads; rows still come from submitList. */
    fun setRadios(list: List<Radio>) {
        // The copy means later changes to the caller's list never reach the preloader.
        radios = ArrayList(list)
    }

    /** Highlights the current radio's row. */
    fun updateRadio(id: String) = select(id)

    /** This list places no ad rows, so there is nothing to release. */
    fun destroyAds() = Unit
}
