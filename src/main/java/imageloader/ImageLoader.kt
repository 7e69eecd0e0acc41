package imageloader

import android.content.Context
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.google.android.gms.tasks.Tasks
import com.google.firebase.storage.StorageReference
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Glide for the screens, able to load images kept in Storage ([StorageReference] models).
 */
object ImageLoader {
    @Volatile
    private var registered: Glide? = null

    fun with(fragment: Fragment): RequestManager {
        register(fragment.requireContext())
        return Glide.with(fragment)
    }

    private fun register(context: Context) {
        val glide = Glide.get(context)
        if (registered === glide) return
        synchronized(this) {
            if (registered === glide) return
            glide.registry.prepend(StorageReference::class.java, InputStream::class.java, StorageLoaderFactory())
            registered = glide
        }
    }

    private class StorageLoaderFactory : ModelLoaderFactory<StorageReference, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<StorageReference, InputStream> =
            StorageLoader()

        override fun teardown() {}
    }

    private class StorageLoader : ModelLoader<StorageReference, InputStream> {
        override fun buildLoadData(model: StorageReference, width: Int, height: Int, options: Options) =
            ModelLoader.LoadData(ObjectKey(model), StorageFetcher(model))

        override fun handles(model: StorageReference): Boolean = true
    }

    private class StorageFetcher(private val reference: StorageReference) : DataFetcher<InputStream> {
        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            try {
                callback.onDataReady(ByteArrayInputStream(Tasks.await(reference.getBytes(MAX_IMAGE_BYTES))))
            } catch (e: Exception) {
                callback.onLoadFailed(e)
            }
        }

        override fun cleanup() {}
        override fun cancel() {}
        override fun getDataClass(): Class<InputStream> = InputStream::class.java
        override fun getDataSource(): DataSource = DataSource.REMOTE
    }

    private const val MAX_IMAGE_BYTES = 5L * 1024 * 1024
}
