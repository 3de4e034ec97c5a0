/*
 * Builds a new OkHttpClient on each call, with 10-second connect and read timeouts and a pool
 * keeping up to 5 idle connections for 30 seconds.
 */
package ru.wellenor.vpn

import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

internal object HttpClientProvider : () -> OkHttpClient {
    override operator fun invoke(): OkHttpClient = OkHttpClient.Builder().apply {
        connectTimeout(10, TimeUnit.SECONDS)
        readTimeout(10, TimeUnit.SECONDS)
        connectionPool(ConnectionPool(5, 30, TimeUnit.SECONDS))
    }.build()
}
