/*
 * Tunes an OkHttp builder so failed connections are retried and each connect attempt times out
 * after 30 seconds.
 */
package com.pridarex.kmmcommons.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * Configuration for OkHttp client
 */
private object OkHttpClientConfig : (OkHttpClient.Builder) -> Unit {

    override fun invoke(config: OkHttpClient.Builder) {
        config.retryOnConnectionFailure(true)
        config.connectTimeout(30, TimeUnit.SECONDS)
    }
}
