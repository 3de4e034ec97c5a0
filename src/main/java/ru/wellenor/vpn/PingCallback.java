package ru.wellenor.vpn;

import android.content.SharedPreferences;

import java.io.IOException;

import runtime.IntrinsicChecks;

/**
 * Records the time of the last successful anonymous ping.
 */
public final class PingCallback implements okhttp3.e_2 {

    public final SharedPreferences prefs;

    public final long timestamp;

    public PingCallback(SharedPreferences prefs, long timestamp) {
        this.prefs = prefs;
        this.timestamp = timestamp;
    }

    @Override
    public final void a(okhttp3.internal.connection.j_2 call, IOException e) {
        // A failed ping is ignored, so the stored timestamp keeps its last successful value.
        IntrinsicChecks.checkParameterNotNull("call", call);
    }

    @Override
    public final void b(okhttp3.internal.connection.j_2 call, okhttp3.f0_2 response) {
        SharedPreferences prefs = this.prefs;
        long timestamp = this.timestamp;
        try {
            // The response is closed on both paths. If the write throws, the response is closed
            // with that error and the error is rethrown.
            if (response.C()) {
                prefs.edit().putLong("last_anon_ping_ts", timestamp).apply();
            }
        } catch (Throwable e) {
            try {
                throw e;
            } catch (Throwable rethrown) {
                IntrinsicChecks.closeFinally(response, e);
                throw rethrown;
            }
        }
        IntrinsicChecks.closeFinally(response, null);
    }
}
