/*
 * OkHttp callback that stores the timestamp it was built with, not the time the response arrived.
 * The value goes under last_anon_ping_ts only on a successful response. A network failure leaves
 * the stored value unchanged. The response is closed on both the normal and the throwing path.
 */
package ru.wellenor.vpn;

import android.content.SharedPreferences;

import java.io.IOException;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Records the time of the last successful anonymous ping.
 */
public final class PingCallback implements okhttp3.Callback {

    public final SharedPreferences prefs;

    /**
     * Captured when the request was made and written unchanged on success.
     */
    public final long timestamp;

    public PingCallback(SharedPreferences prefs, long timestamp) {
        this.prefs = prefs;
        this.timestamp = timestamp;
    }

    @Override
    public final void onFailure(okhttp3.Call call, IOException e) {
        Intrinsics.checkNotNullParameter(call, "call");
    }

    @Override
    public final void onResponse(okhttp3.Call call, okhttp3.Response response) {
        SharedPreferences prefs = this.prefs;
        long timestamp = this.timestamp;
        try {
            if (response.isSuccessful()) {
                // apply() queues the write without waiting for it to reach disk.
                prefs.edit().putLong("last_anon_ping_ts", timestamp).apply();
            }
        } catch (Throwable e) {
            try {
                // Rethrowing through this block closes the response with the original error as
                // cause, then lets the error propagate.
                throw e;
            } catch (Throwable rethrown) {
                CloseableKt.closeFinally(response, e);
                throw rethrown;
            }
        }
        CloseableKt.closeFinally(response, null);
    }
}
