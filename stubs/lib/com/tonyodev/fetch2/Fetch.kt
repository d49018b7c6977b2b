/*
 * Stand-in for fetch2 (com.tonyodev.fetch2, which no registry serves): the members that the chat
 * screen calls. Downloads are handed on to OkHttp, a few at a time, each written to its file; the
 * listeners hear of them on the main thread.
 */
package com.tonyodev.fetch2

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Func
import java.io.File
import java.util.concurrent.Executors
import okhttp3.OkHttpClient

enum class Priority { LOW, NORMAL, HIGH }

enum class NetworkType { GLOBAL_OFF, ALL, WIFI_ONLY }

enum class Error(var throwable: Throwable? = null) { NONE, REQUEST_NOT_SUCCESSFUL, UNKNOWN }

class Request(val url: String, val file: String) {
    var priority = Priority.NORMAL
    var networkType = NetworkType.ALL
    val headers = mutableMapOf<String, String>()

    fun addHeader(key: String, value: String) {
        headers[key] = value
    }
}

interface Download {
    val url: String
    val file: String
    val progress: Int
}

interface FetchListener {
    fun onAdded(download: Download)
    fun onQueued(download: Download, waitingOnNetwork: Boolean)
    fun onWaitingNetwork(download: Download)
    fun onCompleted(download: Download)
    fun onError(download: Download, error: Error, throwable: Throwable?)
    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)
    fun onPaused(download: Download)
    fun onResumed(download: Download)
    fun onCancelled(download: Download)
    fun onRemoved(download: Download)
    fun onDeleted(download: Download)
    fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int)
    fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int)
}

class FetchConfiguration private constructor(val concurrentLimit: Int) {
    class Builder(context: Context) {
        private var concurrentLimit = 1

        fun setDownloadConcurrentLimit(limit: Int): Builder {
            concurrentLimit = limit
            return this
        }

        fun build() = FetchConfiguration(concurrentLimit)
    }
}

interface Fetch {
    fun addListener(listener: FetchListener): Fetch

    fun removeListener(listener: FetchListener): Fetch

    /**
     * Releases the instance: it takes no more downloads.
     */
    fun close()

    fun enqueue(request: Request, func: Func<Request>?, func2: Func<Error>?): Fetch

    companion object Impl {
        fun getInstance(fetchConfiguration: FetchConfiguration): Fetch = OkHttpFetch(fetchConfiguration)
    }
}

private class OkHttpFetch(configuration: FetchConfiguration) : Fetch {
    private val client = OkHttpClient()
    private val executor = Executors.newFixedThreadPool(configuration.concurrentLimit)
    private val listeners = mutableListOf<FetchListener>()
    private val main = Handler(Looper.getMainLooper())

    private class FileDownload(override val url: String, override val file: String) : Download {
        override var progress = 0
    }

    override fun addListener(listener: FetchListener): Fetch {
        listeners.add(listener)
        return this
    }

    override fun removeListener(listener: FetchListener): Fetch {
        listeners.remove(listener)
        return this
    }

    override fun close() = executor.shutdown()

    private fun notify(event: (FetchListener) -> Unit) = main.post { listeners.forEach(event) }

    /**
     * This stub ignores the request's priority and networkType and always reports waitingOnNetwork
     * as false, while fetch2 orders its queue by priority and holds a request until its network
     * type is available.
     */
    override fun enqueue(request: Request, func: Func<Request>?, func2: Func<Error>?): Fetch {
        val download = FileDownload(request.url, request.file)
        main.post { func?.call(request) }
        notify { it.onAdded(download) }
        notify { it.onQueued(download, false) }
        executor.execute {
            try {
                val call = okhttp3.Request.Builder().url(request.url)
                    .apply { request.headers.forEach { (key, value) -> header(key, value) } }
                    .build()
                client.newCall(call).execute().use { response ->
                    if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code()}")
                    notify { it.onStarted(download, emptyList(), 1) }
                    File(request.file).outputStream().use { response.body()!!.byteStream().copyTo(it) }
                }
                download.progress = 100
                // Progress is reported only once, at 100 with zero ETA and speed, after the whole
                // body is written; fetch2 reports progress repeatedly while the download runs.
                notify { it.onProgress(download, 0, 0) }
                notify { it.onCompleted(download) }
            } catch (e: Exception) {
                val error = Error.REQUEST_NOT_SUCCESSFUL.apply { throwable = e }
                notify { it.onError(download, error, e) }
                main.post { func2?.call(error) }
            }
        }
        return this
    }
}
