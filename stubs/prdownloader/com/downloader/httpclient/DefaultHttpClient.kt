// Stand-in for PRDownloader's DefaultHttpClient (com.downloader.httpclient), written for this project.
package com.downloader.httpclient

import java.net.HttpURLConnection
import java.net.URL

open class DefaultHttpClient {
    /**
     * PRDownloader's client takes a request and also sends a Range header for resuming, plus the
     * request's own headers. This one sets only the timeouts and the User-Agent.
     */
    open fun connect(url: String, userAgent: String, readTimeout: Int, connectTimeout: Int): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.readTimeout = readTimeout
        connection.connectTimeout = connectTimeout
        connection.setRequestProperty("User-Agent", userAgent)
        connection.connect()
        return connection
    }
}
