package app.radios.list

import android.graphics.drawable.Drawable
import com.seldefen.puertoricoradios.R
import com.seldefen.puertoricoradios.glide.GlideRequestBuilder

/** Radio cells for the tablet grid. */
class RadioGridAdapter(glide: GlideRequestBuilder<Drawable>) :
    RadioListAdapterBase(glide, R.layout.item_radio_grid) {

    /** Highlights the current radio's cell. */
    fun updateSelectedRadio(id: String) = select(id)
}
