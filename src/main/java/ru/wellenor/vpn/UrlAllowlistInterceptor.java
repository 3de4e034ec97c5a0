package ru.wellenor.vpn;

import java.io.IOException;

import http.InterceptorChain;
import net.HttpRequest;
import okhttp3.Interceptor;
import okhttp3.Response;

public final class UrlAllowlistInterceptor implements Interceptor {
    // Only requests to the service's own hosts are let through
    @Override
    public final Response intercept(InterceptorChain chain) {
        try {
            HttpRequest request = chain.request;
            String url = ((okhttp3.w_2) request.url).h;
            // This is a prefix match on the full URL string.
            if (kotlin.text.x_2.O2(url, "https://api.nimbusvpn.example/", false) || kotlin.text.x_2.O2(url, "https://nimbusvpn.example/", false)) {
                return chain.proceed(request);
            }
            // Any other URL fails the call with "SEC-03" before any request is made.
            throw new IOException("SEC-03");
        } catch (Throwable thrown) {
            // The original exception is rethrown unchanged, so an IOException still reaches OkHttp
            // despite the missing throws clause.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
