// Stand-in for PRDownloader's listener and value types (com.downloader), written for this project.
package com.downloader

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

fun interface OnProgressListener {
    fun onProgress(progress: Progress)
}

data class Progress(val currentBytes: Long, val totalBytes: Long)

class Error(val message: String?)
