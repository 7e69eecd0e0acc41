// Stand-in for ExoPlayer's OkHttp extension: not the real extension; a small HttpDataSource that
// makes its requests with an OkHttp Call.Factory.
// ExoPlayer 2.19 marks its whole API deprecated (in favor of Media3); this extension is for it.
@file:Suppress("DEPRECATION")

package com.google.android.exoplayer2.ext.okhttp

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource.HttpDataSourceException
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response

class OkHttpDataSource private constructor(
    private val callFactory: Call.Factory,
    defaultRequestProperties: Map<String, String>,
) : BaseDataSource(/* isNetwork= */ true), HttpDataSource {

    class Factory(private val callFactory: Call.Factory) : HttpDataSource.Factory {
        private val defaultRequestProperties = HashMap<String, String>()

        override fun createDataSource(): HttpDataSource = OkHttpDataSource(callFactory, defaultRequestProperties)

        override fun setDefaultRequestProperties(defaultRequestProperties: Map<String, String>): Factory {
            this.defaultRequestProperties.clear()
            this.defaultRequestProperties.putAll(defaultRequestProperties)
            return this
        }
    }

    private val requestProperties = HashMap(defaultRequestProperties)
    private var dataSpec: DataSpec? = null
    private var response: Response? = null
    private var stream: InputStream? = null
    private var opened = false
    private var bytesToRead = 0L
    private var bytesRead = 0L

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        bytesRead = 0
        transferInitializing(dataSpec)
        val url = HttpUrl.parse(dataSpec.uri.toString()) ?: throw HttpDataSourceException(
            "Malformed URL", dataSpec, PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK, HttpDataSourceException.TYPE_OPEN)
        // Every request is a GET with no body. The data spec's HTTP method and body are dropped,
        // whereas ExoPlayer's OkHttpDataSource sends them.
        val request = Request.Builder().url(url)
        (requestProperties + dataSpec.httpRequestHeaders).forEach { (name, value) -> request.header(name, value) }
        if (dataSpec.position != 0L || dataSpec.length != C.LENGTH_UNSET.toLong()) {
            val end = if (dataSpec.length == C.LENGTH_UNSET.toLong()) "" else "${dataSpec.position + dataSpec.length - 1}"
            request.header("Range", "bytes=${dataSpec.position}-$end")
        }

        val response = try {
            callFactory.newCall(request.build()).execute()
        } catch (e: IOException) {
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN)
        }
        this.response = response
        val responseBody = response.body()!!
        // Every unsuccessful code throws, 416 included. ExoPlayer's OkHttpDataSource instead
        // treats a 416 whose Content-Range size equals the requested position as an opened, empty
        // source.
        if (!response.isSuccessful) {
            val errorBody = try { responseBody.bytes() } catch (e: IOException) { ByteArray(0) }
            closeResponse()
            throw HttpDataSource.InvalidResponseCodeException(
                response.code(), response.message(), null, response.headers().toMultimap(), dataSpec, errorBody)
        }
        // A server that ignores the Range header answers 200 from the start: skip to the position.
        val bytesToSkip = if (response.code() == 200 && dataSpec.position != 0L) dataSpec.position else 0L
        val contentLength = responseBody.contentLength()
        bytesToRead = when {
            dataSpec.length != C.LENGTH_UNSET.toLong() -> dataSpec.length
            contentLength != -1L -> contentLength - bytesToSkip
            else -> C.LENGTH_UNSET.toLong()
        }
        stream = responseBody.byteStream()
        opened = true
        transferStarted(dataSpec)
        try {
            skipFully(bytesToSkip)
        } catch (e: IOException) {
            closeResponse()
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN)
        }
        return bytesToRead
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        var readLength = length
        if (bytesToRead != C.LENGTH_UNSET.toLong()) {
            val remaining = bytesToRead - bytesRead
            if (remaining == 0L) return C.RESULT_END_OF_INPUT
            readLength = minOf(readLength.toLong(), remaining).toInt()
        }
        val read = try {
            stream!!.read(buffer, offset, readLength)
        } catch (e: IOException) {
            throw HttpDataSourceException.createForIOException(e, dataSpec!!, HttpDataSourceException.TYPE_READ)
        }
        if (read == -1) return C.RESULT_END_OF_INPUT
        bytesRead += read
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = response?.let { Uri.parse(it.request().url().toString()) }

    override fun getResponseHeaders(): Map<String, List<String>> = response?.headers()?.toMultimap() ?: emptyMap()

    override fun getResponseCode(): Int = response?.code() ?: -1

    override fun close() {
        if (opened) {
            opened = false
            transferEnded()
        }
        closeResponse()
    }

    override fun setRequestProperty(name: String, value: String) {
        requestProperties[name] = value
    }

    override fun clearRequestProperty(name: String) {
        requestProperties.remove(name)
    }

    override fun clearAllRequestProperties() {
        requestProperties.clear()
    }

    private fun skipFully(count: Long) {
        var left = count
        val scratch = ByteArray(4096)
        while (left > 0) {
            val read = stream!!.read(scratch, 0, minOf(left, scratch.size.toLong()).toInt())
            if (read == -1) throw IOException("Stream ended before position ${dataSpec?.position}")
            left -= read
            bytesTransferred(read)
        }
    }

    private fun closeResponse() {
        response?.close()
        response = null
        stream = null
    }
}
