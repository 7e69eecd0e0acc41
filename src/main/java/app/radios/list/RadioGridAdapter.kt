package app.radios.list

import android.graphics.drawable.Drawable
import com.seldefen.puertoricoradios.R
import com.bumptech.glide.RequestBuilder

/** Radio cells for the tablet grid. */
class RadioGridAdapter(glide: RequestBuilder<Drawable>) :
    RadioListAdapterBase(glide, R.layout.item_radio_grid) {

    /** Highlights the current radio's cell. */
    fun updateSelectedRadio(id: String) = select(id)
}
