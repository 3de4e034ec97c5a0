/*
 * An OkHttp interceptor that forwards a request only when its full URL starts with one of two
 * fixed prefixes, and otherwise fails the call with an IOException.
 */
package ru.wellenor.vpn;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class UrlAllowlistInterceptor implements Interceptor {
    // Only requests to the service's own hosts are let through
    @Override
    public final Response intercept(Interceptor.Chain chain) {
        try {
            Request request = chain.request();
            String url = request.url().toString();
            // Matching is case-sensitive, and each prefix ends in a slash, so a host that only
            // begins with the same letters does not match.
            if (kotlin.text.StringsKt.startsWith(url, "https://api.nimbusvpn.example/", false) || kotlin.text.StringsKt.startsWith(url, "https://nimbusvpn.example/", false)) {
                return chain.proceed(request);
            }
            throw new IOException("SEC-03");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
