package com.seldefen.puertoricoradios.glide

import com.bumptech.glide.RequestBuilder

/** The image request type the lists and screens share. */
typealias GlideRequestBuilder<T> = RequestBuilder<T>
