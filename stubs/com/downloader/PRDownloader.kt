// Replacement for PRDownloader, which no registry here serves: only the members the app calls.
// A download is a real HTTP download into dirPath/fileName on its own thread; the listeners are
// called on the main thread.
package com.downloader

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread

class Error(val message: String)

interface OnDownloadListener {
    fun onDownloadComplete()
    fun onError(error: Error?)
}

fun interface OnStartOrResumeListener {
    fun onStartOrResume()
}

fun interface OnPauseListener {
    fun onPause()
}

fun interface OnCancelListener {
    fun onCancel()
}

fun interface OnProgressListener {
    fun onProgress(downloadedBytes: Long)
}

class PRDownloaderConfig private constructor() {
    class Builder {
        /**
         * The flag is ignored, whereas PRDownloader keeps download state in a database for
         * resuming.
         */
        fun setDatabaseEnabled(enabled: Boolean) = this
        fun build() = PRDownloaderConfig()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

object PRDownloader {
    /**
     * Ignores its arguments, unlike PRDownloader, which sets up its request queue from the config.
     */
    fun initialize(context: Context, config: PRDownloaderConfig) {}

    fun download(url: String, dirPath: String, fileName: String) = DownloadRequestBuilder(url, dirPath, fileName)
}

class DownloadRequestBuilder(private val url: String, private val dirPath: String, private val fileName: String) {
    fun build() = DownloadRequest(url, dirPath, fileName)
}

class DownloadRequest(private val url: String, private val dirPath: String, private val fileName: String) {
    private var startListener: OnStartOrResumeListener? = null
    private var progressListener: OnProgressListener? = null

    fun setOnStartOrResumeListener(listener: OnStartOrResumeListener) = apply { startListener = listener }

    // Nothing pauses or cancels a download here.
    fun setOnPauseListener(listener: OnPauseListener) = this

    fun setOnCancelListener(listener: OnCancelListener) = this

    fun setOnProgressListener(listener: OnProgressListener) = apply { progressListener = listener }

    // The file appears under its name only once it is complete.
    fun start(listener: OnDownloadListener) {
        val main = Handler(Looper.getMainLooper())
        startListener?.onStartOrResume()
        thread {
            try {
                val part = File(dirPath, "$fileName.part")
                URL(url).openStream().use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(65536)
                        var total = 0L
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            total += count
                            val downloaded = total
                            main.post { progressListener?.onProgress(downloaded) }
                        }
                    }
                }
                if (!part.renameTo(File(dirPath, fileName))) throw IOException("cannot rename $part")
                main.post { listener.onDownloadComplete() }
            } catch (e: IOException) {
                main.post { listener.onError(Error(e.toString())) }
            }
        }
    }
}
