package ru.wellenor.vpn;

import java.io.IOException;


/**
 * Пропускает только HTTPS-запросы к хостам, одобренным MainActivity.
 */
public final class RedirectGuardInterceptor implements okhttp3.Interceptor {
    public final MainActivity activity;

    @Override
    public final okhttp3.Response intercept(okhttp3.Interceptor.Chain chain) {
        try {
            okhttp3.Request request = chain.request();
            okhttp3.HttpUrl url = request.url();
            if (kotlin.text.StringsKt.startsWith(url.toString(), "https://", false)) {
                String host = url.host();
                if (MainActivity.isPublicHost(host)) {
                    return chain.proceed(request);
                }
            }
            // Both a non-HTTPS URL and a rejected host end here, and the catch below rethrows this
            // exception unchanged.
            throw new IOException("Blocked unsafe redirect");
        } catch (Throwable thrown) {
            // sneakyThrow rethrows any Throwable without wrapping it. IOExceptions from proceed or
            // from the block above therefore reach OkHttp as they are, even though intercept
            // declares no throws.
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
