package ru.wellenor.vpn;

import java.io.IOException;

import common.HttpRequest;
import http.InterceptorChain;

/**
 * Пропускает только HTTPS-запросы к хостам, одобренным MainActivity.
 */
public final class RedirectGuardInterceptor implements okhttp3.x_2 {
    public final MainActivity activity;

    @Override
    public final okhttp3.f0_2 a(InterceptorChain chain) {
        try {
            HttpRequest request = chain.request;
            okhttp3.w_2 url = (okhttp3.w_2) request.url;
            if (kotlin.text.x_2.O2(url.h, "https://", false)) {
                String host = url.d;
                boolean flag = MainActivity.globalFlag;
                if (MainActivity.isPublicHost(host)) {
                    return chain.proceed(request);
                }
            }
            throw new IOException("Blocked unsafe redirect");
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, including the IOException, without
            // wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    public RedirectGuardInterceptor(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    // Пробрасывает проверяемое исключение без объявления throws
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
