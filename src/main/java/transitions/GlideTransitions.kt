package transitions

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

/** Shared image-loading options: cache originals and results, fade new images in. */
object GlideTransitions {
    val cacheStrategy: DiskCacheStrategy = DiskCacheStrategy.ALL
    val crossFade: DrawableTransitionOptions = DrawableTransitionOptions.withCrossFade()
}
