// Stand-in for PRDownloader's PRDownloaderConfig (com.downloader), written for this project.
package com.downloader

import com.downloader.httpclient.DefaultHttpClient

class PRDownloaderConfig private constructor(builder: Builder) {
    val readTimeout = builder.readTimeout
    val connectTimeout = builder.connectTimeout
    val userAgent = builder.userAgent
    val httpClient = builder.httpClient

    class Builder {
        internal var readTimeout = 20000
        internal var connectTimeout = 20000
        internal var userAgent = "PRDownloader"
        internal var httpClient = DefaultHttpClient()

        fun setReadTimeout(timeout: Int) = apply { readTimeout = timeout }
        fun setConnectTimeout(timeout: Int) = apply { connectTimeout = timeout }
        fun setUserAgent(agent: String) = apply { userAgent = agent }
        fun setHttpClient(client: DefaultHttpClient) = apply { httpClient = client }
        /**
         * Does nothing here; in PRDownloader it enables the database that lets downloads resume
         * after a restart.
         */
        fun setDatabaseEnabled(enabled: Boolean) = this
        fun build() = PRDownloaderConfig(this)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
