package ru.wellenor.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import ru.wellenor.vpn.service.UwUVpnService;

/**
 * Android's part that Robolectric leaves out, for the start and the tests: it runs the services
 * the app starts, gives VpnService.Builder a TUN descriptor (a file here) and lets LocalSocket
 * hand it to the engine.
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

    /**
     * The system's side of android.net.LocalSocket: it connects to the named socket and sends the
     * descriptors set for sending with the next write (SCM_RIGHTS). The JVM can do neither, so a
     * python3 process holds the connection and takes each descriptor from /proc/<this pid>/fd.
     */
    @Implements(LocalSocket.class)
    public static class ShadowLocalSocket {
        private static final String CLIENT = "import os,socket,sys\n"
                + "a=sys.argv[1]\ns=socket.socket(socket.AF_UNIX)\ns.connect('\\0'+a[1:] if a[0]=='@' else a)\nprint('connected',flush=True)\n"
                + "for line in sys.stdin:\n b,*paths=line.split()\n fds=[os.open(p,os.O_RDWR) for p in paths]\n"
                + " socket.send_fds(s,[bytes([int(b)])],fds)\n [os.close(f) for f in fds]\n print('sent',flush=True)\n";
        private Process client;
        private BufferedReader replies;
        private FileDescriptor[] toSend;

        @Implementation
        protected void connect(LocalSocketAddress endpoint) throws IOException {
            String name = (endpoint.getNamespace() == LocalSocketAddress.Namespace.FILESYSTEM ? "" : "@") + endpoint.getName();
            client = new ProcessBuilder("python3", "-c", CLIENT, name).start();
            replies = new BufferedReader(new InputStreamReader(client.getInputStream()));
            if (!"connected".equals(replies.readLine())) throw new IOException(new String(client.getErrorStream().readAllBytes()).trim());
        }

        @Implementation
        protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
            toSend = fds;
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    StringBuilder line = new StringBuilder(String.valueOf(b & 0xff));
                    for (FileDescriptor fd : toSend == null ? new FileDescriptor[0] : toSend) {
                        line.append(" /proc/").append(ProcessHandle.current().pid()).append("/fd/").append((int) ReflectionHelpers.getField(fd, "fd"));
                    }
                    toSend = null;
                    client.getOutputStream().write((line + "\n").getBytes());
                    client.getOutputStream().flush();
                    if (!"sent".equals(replies.readLine())) throw new IOException(new String(client.getErrorStream().readAllBytes()).trim());
                }
            };
        }

        @Implementation
        protected void close() throws IOException {
            if (client != null) client.destroy();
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

    /** Runs the app until the session it is starting is up, for at most 20 s: the engine starts at the machine's pace. */
    public static void runUntilConnected() throws Exception {
        int i = 0;
        do run(0.5); while (++i < 40 && (!UwUVpnService.isServiceRunning || UwUVpnService.isServiceStarting));
        run(0.5);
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
