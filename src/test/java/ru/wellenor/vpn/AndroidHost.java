package ru.wellenor.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Android's part that Robolectric leaves out, for the start and the tests: it runs the services
 * the app starts, and gives VpnService.Builder a TUN descriptor (a file here).
 */
public final class AndroidHost {
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private AndroidHost() {
    }

    /** The system's side of VpnService.Builder.establish(): a descriptor for the new interface. */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        @org.robolectric.annotation.RealObject
        private VpnService.Builder builder;

        /** The system parses the addresses; the JVM lacks Android's numeric-address parser. */
        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        /** The packages that the last TUN lets through, or keeps out. */
        public static final java.util.List<String> allowed = new java.util.ArrayList<>();
        public static final java.util.List<String> disallowed = new java.util.ArrayList<>();

        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName) {
            allowed.add(packageName);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            disallowed.add(packageName);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            File tun = File.createTempFile("tun", ".dev");
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** Creates or reuses each service the app started and delivers its start intents. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, 0);
        }
    }

    /** The person answers the system's VPN consent dialog with OK; the system then remembers it. */
    public static void grantVpnConsent(android.app.Activity activity) {
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(activity);
        Intent consent = shadow.getNextStartedActivityForResult().intent;
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        shadow.receiveResult(consent, android.app.Activity.RESULT_OK, null);
    }

    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : cls.cast(controller.get());
    }

    /** Lets the main looper, the app's threads and its services run for about that many seconds. */
    public static void run(double seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runStartedServices();
            Thread.sleep(100);
        }
    }

    /** Hands the stand-in server a file to serve at https://host/path, with optional header lines. */
    public static void serve(String host, String path, String body, String headers) throws Exception {
        File file = new File("target/stub/www/" + host + path);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        File side = new File(file.getPath() + ".headers");
        if (headers != null) java.nio.file.Files.write(side.toPath(), headers.getBytes()); else side.delete();
    }

    /** Ends the services (and so their engine processes) between tests. */
    public static void reset() {
        for (ServiceController<? extends Service> controller : services.values()) {
            try {
                controller.destroy();
            } catch (RuntimeException ignored) {
            }
        }
        services.clear();
    }
}
