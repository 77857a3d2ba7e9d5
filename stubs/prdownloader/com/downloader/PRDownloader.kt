// Stand-in for PRDownloader 0.6.0 (com.downloader), written for this project: downloads on a
// background thread with HttpURLConnection and posts the callbacks to the main looper.
package com.downloader

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

object PRDownloader {
    @Volatile
    internal var config = PRDownloaderConfig.newBuilder().build()
    private val nextId = AtomicInteger(1)

    @JvmStatic
    fun initialize(context: Context?, config: PRDownloaderConfig = PRDownloaderConfig.newBuilder().build()) {
        // The context is ignored in this stub, whereas PRDownloader passes it on for its setup,
        // such as its optional download database.
        this.config = config
    }

    @JvmStatic
    fun download(url: String, dirPath: String, fileName: String) = DownloadRequestBuilder(url, dirPath, fileName)

    internal fun newId() = nextId.getAndIncrement()
}

class DownloadRequestBuilder internal constructor(
    private val url: String,
    private val dirPath: String,
    private val fileName: String
) {
    private var userAgent: String? = null

    fun setUserAgent(userAgent: String) = apply { this.userAgent = userAgent }

    fun build() = DownloadRequest(url, dirPath, fileName, userAgent)
}

class DownloadRequest internal constructor(
    val url: String,
    val dirPath: String,
    val fileName: String,
    private val userAgent: String?
) {
    private var onStartOrResume: OnStartOrResumeListener? = null
    /**
     * Stored but never called in this stub, which has no pause or resume; PRDownloader calls it
     * when a download is paused with PRDownloader.pause.
     */
    private var onPause: OnPauseListener? = null
    private var onProgress: OnProgressListener? = null

    fun setOnStartOrResumeListener(listener: OnStartOrResumeListener) = apply { onStartOrResume = listener }
    fun setOnPauseListener(listener: OnPauseListener) = apply { onPause = listener }
    fun setOnProgressListener(listener: OnProgressListener) = apply { onProgress = listener }

    fun start(listener: OnDownloadListener): Int {
        val id = PRDownloader.newId()
        val config = PRDownloader.config
        val handler = Handler(Looper.getMainLooper())
        val thread = Thread({
            val file = File(dirPath, fileName)
            try {
                handler.post { onStartOrResume?.onStartOrResume() }
                val connection = config.httpClient.connect(
                    url, userAgent ?: config.userAgent, config.readTimeout, config.connectTimeout)
                try {
                    val code = connection.responseCode
                    if (code !in 200..299) {
                        val error = Error("HTTP $code")
                        handler.post { listener.onError(error) }
                        return@Thread
                    }
                    val total = connection.contentLengthLong
                    var current = 0L
                    var lastPost = 0L
                    file.parentFile?.mkdirs()
                    connection.inputStream.use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                current += n
                                val now = System.currentTimeMillis()
                                if (total > 0 && (now - lastPost >= 100 || current == total)) {
                                    lastPost = now
                                    val progress = Progress(current, total)
                                    handler.post { onProgress?.onProgress(progress) }
                                }
                            }
                        }
                    }
                } finally {
                    connection.disconnect()
                }
                handler.post { listener.onDownloadComplete() }
            } catch (e: Exception) {
                file.delete()
                val error = Error(e.toString())
                handler.post { listener.onError(error) }
            }
        }, "PRDownloader-$id")
        thread.isDaemon = true
        thread.start()
        return id
    }
}
