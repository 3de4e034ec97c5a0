/*
 * Measures DNS round-trip time through the device's own non-VPN networks and returns a figure in
 * milliseconds. collectSystemDnsServers gathers IPv4 resolvers paired with their Network, with the
 * active network first. estimateDnsLatency then walks a fixed fallback chain: TXT probes, then
 * A-record probes with a scaled estimate, then a parallel probe of
 * UwUVpnService.CHEBURNET_NSDI_SERVERS. probeTxtQuery and probeARecord each build one raw DNS
 * query by hand, send it over UDP on a socket bound to the given network, and return elapsed
 * milliseconds or -1. Query ids come from the shared UwUVpnService.chebProbeSeq counter mixed with
 * nanoTime.
 */
package ru.wellenor.vpn.service;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import ru.wellenor.vpn.MainActivity;

public final class DnsProbe {

    /**
     * Returns Pair(Network, IPv4 string) entries, deduplicated by address across all networks. It
     * returns an empty list when the connectivity service is missing. If an exception is thrown
     * partway, it returns whatever was collected before the failure.
     */
    public static ArrayList collectSystemDnsServers(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        ArrayList servers = new ArrayList<>();
        // A resolver reported by two networks is listed once, under the first network that reports
        // it.
        HashSet seenAddresses = new HashSet<>();
        try {
            Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager connectivityManager = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
            if (connectivityManager == null) {
                return servers;
            }
            Network[] allNetworks = connectivityManager.getAllNetworks();
            Intrinsics.checkNotNullExpressionValue(allNetworks, "getAllNetworks(...)");
            ArrayList networks = kotlin.collections.CollectionsKt.arrayListOf(allNetworks);
            // Moves the active network to the front so that its resolvers come first.
            // estimateDnsLatency relies on this order because it only probes the first one or two
            // entries.
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null && networks.remove(activeNetwork)) {
                networks.add(0, activeNetwork);
            }
            Iterator iterator = networks.iterator();
            while (iterator.hasNext()) {
                Network network = (Network) iterator.next();
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                // Only non-VPN networks with internet access
                if (networkCapabilities == null || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    continue;
                }
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                if (linkProperties == null) {
                    continue;
                }
                for (InetAddress inetAddress : linkProperties.getDnsServers()) {
                    // Only IPv4 addresses pass, and loopback and wildcard addresses are dropped.
                    if ((inetAddress instanceof Inet4Address) && !((Inet4Address) inetAddress).isLoopbackAddress() && !((Inet4Address) inetAddress).isAnyLocalAddress()) {
                        String hostAddress = ((Inet4Address) inetAddress).getHostAddress();
                        // Drops addresses in 172.18. and 172.19., addresses listed in
                        // UwUVpnService.SLOW_OR_BLOCKED_PUBLIC_DNS (matched after trimming), and
                        // repeats. seenAddresses.add is the last check, so an address is marked
                        // seen only after every earlier filter lets it through.
                        if (hostAddress == null || Intrinsics.areEqual(hostAddress, "") || kotlin.text.StringsKt.startsWith(hostAddress, "", false) || kotlin.text.StringsKt.startsWith(hostAddress, "172.18.", false) || kotlin.text.StringsKt.startsWith(hostAddress, "172.19.", false) || UwUVpnService.SLOW_OR_BLOCKED_PUBLIC_DNS.contains(kotlin.text.StringsKt.trim(hostAddress).toString()) || !seenAddresses.add(hostAddress)) {
                            continue;
                        }
                        servers.add(new Pair(network, hostAddress));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return servers;
    }

    public static boolean isVpnServiceRunning() {
        return UwUVpnService.isServiceRunning;
    }

    /**
     * Returns a latency in milliseconds, or null when every stage fails. Stages run in order and
     * the first non-negative result wins. TXT probes use a 1000 ms timeout and return their time
     * floored at 1. A-record probes turn a round trip t into 2t+75, floored at 80: for example, 20
     * ms gives 115, and 2 ms gives 79, which becomes 80.
     */
    public static Integer estimateDnsLatency(MainActivity mainActivity, String domain) throws IOException {
        ArrayList servers = collectSystemDnsServers(mainActivity);
        Pair firstServer = (Pair) kotlin.collections.CollectionsKt.firstOrNull(servers);
        // The network of the first collected server, or null if there is none, is reused by the
        // stages that have no network of their own. With null, the socket stays unbound.
        Network firstNetwork = firstServer != null ? (Network) firstServer.getFirst() : null;
        Iterator txtIterator = kotlin.collections.CollectionsKt.take(servers, 2).iterator();
        while (txtIterator.hasNext()) {
            Pair server = (Pair) txtIterator.next();
            Network network = (Network) server.component1();
            int latency = probeTxtQuery((String) server.component2() + ":53", domain, 1000, network);
            if (latency >= 0) {
                return Integer.valueOf(latency >= 1 ? latency : 1);
            }
        }
        for (String fallbackAddress : (List<String>) CollectionsKt.listOf(new String[]{"", ""})) {
            int latency = probeTxtQuery(fallbackAddress, domain, 1000, firstNetwork);
            if (latency >= 0) {
                return Integer.valueOf(latency >= 1 ? latency : 1);
            }
        }
        Iterator recordIterator = kotlin.collections.CollectionsKt.take(servers, 1).iterator();
        while (recordIterator.hasNext()) {
            Pair server = (Pair) recordIterator.next();
            Network network = (Network) server.component1();
            int latency = probeARecord((String) server.component2() + ":53", network);
            if (latency >= 0) {
                int estimate = latency * 2 + 75;
                return Integer.valueOf(estimate >= 80 ? estimate : 80);
            }
        }
        int latency = probeARecord("", firstNetwork);
        if (latency >= 0) {
            int estimate = latency * 2 + 75;
            return Integer.valueOf(estimate >= 80 ? estimate : 80);
        }
        // Last resort: the NSDI probe runs in parallel, and its Pair carries the latency as its
        // second value.
        Pair cheburnetResult = probeCheburnetServers(firstNetwork, domain, 1000);
        if (cheburnetResult != null) {
            int resultLatency = ((Number) cheburnetResult.getSecond()).intValue();
            return Integer.valueOf(resultLatency >= 1 ? resultLatency : 1);
        }
        return null;
    }

    /**
     * Sends one TXT query for a random label under domain and returns the round trip in
     * milliseconds (at least 1). It returns -1 on a blank address, an I/O error or timeout, a
     * reply shorter than 12 bytes, an id mismatch, a reply without the response flag, or a
     * response code other than 0 or 3. ipPort is host[:port], and a missing or non-numeric port
     * becomes 53.
     */
    public static int probeTxtQuery(String ipPort, String domain, int timeoutMs, Network network) {
        try {
            Intrinsics.checkNotNullParameter(ipPort, "ipPort");
            Intrinsics.checkNotNullParameter(domain, "domain");
            String address = kotlin.text.StringsKt.trim(ipPort).toString();
            if (address.length() == 0) {
                return -1;
            }
            String host = kotlin.text.StringsKt.substringBefore(address, ":", address);
            Integer parsedPort = kotlin.text.StringsKt.toIntOrNull(kotlin.text.StringsKt.substringAfter(address, ":", "53"));
            int port = parsedPort != null ? parsedPort.intValue() : 53;
            int sequence = UwUVpnService.chebProbeSeq.incrementAndGet();
            // Mixing the per-call sequence number into nanoTime keeps ids and labels apart for
            // probes started at the same instant. The multiplication is done in long, so it does
            // not overflow int.
            long seed = System.nanoTime() ^ sequence * 2654435769L;
            // The low 16 bits form the transaction id, and 0 is replaced by 1.
            int queryId = (int) (seed & 0xffffL);
            if (queryId == 0) {
                queryId = 1;
            }
            // Random base32 label so that resolvers cannot answer from cache
            StringBuilder labelBuilder = new StringBuilder(13);
            // Each character takes the seed's low 5 bits as an index into the 32-letter alphabet,
            // then shifts them out. For example, low bits 00011 give 'd'. The 13th character sees
            // only the top 4 bits, because >>> fills with zeros.
            for (int index = 0; index < 13; index++) {
                labelBuilder.append("abcdefghijklmnopqrstuvwxyz234567".charAt((int) (seed & 0x1fL)));
                seed >>>= 5;
            }
            String label = labelBuilder.toString();
            Intrinsics.checkNotNullExpressionValue(label, "toString(...)");
            // The zone is the text before the first comma, trimmed of whitespace and then of
            // leading and trailing dots. For example, " .example.org., x" gives example.org, and a
            // blank zone falls back to t.dns-probe.example.
            String zone = kotlin.text.StringsKt.trim(kotlin.text.StringsKt.trim(kotlin.text.StringsKt.substringBefore(domain, ",", domain)).toString(), '.');
            String queryName = label + "." + (kotlin.text.StringsKt.isBlank(zone) ? "t.dns-probe.example" : zone);
            ByteArrayOutputStream query = new ByteArrayOutputStream(64);
            // Header: id, recursion desired, one question, no other records
            query.write((queryId >>> 8) & 255);
            query.write(queryId & 255);
            query.write(1);
            query.write(0);
            query.write(0);
            query.write(1);
            query.write(0);
            query.write(0);
            query.write(0);
            query.write(0);
            query.write(0);
            query.write(0);
            for (String part : (List<String>) kotlin.text.StringsKt.split(queryName, new char[]{}, false, 0)) {
                // Empty labels and labels over 63 characters are skipped, not rejected. Each kept
                // label is written as a length byte followed by its UTF-8 bytes.
                if (part.length() == 0 || part.length() > 63) {
                    continue;
                }
                byte[] bytes = part.getBytes(kotlin.text.Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                query.write(bytes.length & 255);
                query.write(bytes);
            }
            // A zero-length root label ends the name.
            query.write(0);
            // Type TXT, class IN
            query.write(0);
            query.write(16);
            query.write(0);
            query.write(1);
            byte[] queryBytes = query.toByteArray();
            DatagramSocket datagramSocket = null;
            try {
                datagramSocket = new DatagramSocket();
                datagramSocket.setSoTimeout(timeoutMs);
                if (network != null) {
                    try {
                        // If binding fails, the error is ignored and the query goes out over the
                        // default route.
                        network.bindSocket(datagramSocket);
                    } catch (Exception ignored) {
                    }
                }
                InetAddress serverAddress = InetAddress.getByName(host);
                // Timing starts after the host lookup, so only the time from send to receive is
                // measured.
                long startMillis = System.currentTimeMillis();
                datagramSocket.send(new DatagramPacket(queryBytes, queryBytes.length, serverAddress, port));
                // Only the 12-byte header is inspected, so a 512-byte buffer is enough even if a
                // longer reply is cut off.
                byte[] response = new byte[512];
                DatagramPacket datagramPacket = new DatagramPacket(response, 512);
                datagramSocket.receive(datagramPacket);
                if (datagramPacket.getLength() < 12) {
                    try {
                        datagramSocket.close();
                        return -1;
                    } catch (Exception ignored) {
                        return -1;
                    }
                }
                // The id is read from bytes 0 and 1, the response flag from the top bit of byte 2,
                // and the response code from the low 4 bits of byte 3.
                int responseId = ((response[0] & 255) << 8) | (response[1] & 255);
                boolean isResponse = (response[2] & 128) != 0;
                int responseCode = response[3] & 0xf;
                if (responseId != queryId || !isResponse) {
                    try {
                        datagramSocket.close();
                        return -1;
                    } catch (Exception ignored) {
                        return -1;
                    }
                }
                // Code 3 (name does not exist) counts as success, because the random label is not
                // expected to exist. Either reply shows that the resolver answered.
                if (responseCode != 0 && responseCode != 3) {
                    try {
                        datagramSocket.close();
                        return -1;
                    } catch (Exception ignored) {
                        return -1;
                    }
                }
                int elapsedMillis = (int) (System.currentTimeMillis() - startMillis);
                // Clamped to at least 1 so that a success is always positive and never confused
                // with the -1 failure value.
                if (elapsedMillis <= 0) {
                    elapsedMillis = 1;
                }
                try {
                    datagramSocket.close();
                } catch (Exception ignored) {
                }
                return elapsedMillis;
            } catch (Exception e) {
                if (datagramSocket != null) {
                    try {
                        datagramSocket.close();
                    } catch (Exception ignored) {
                        return -1;
                    }
                }
                return -1;
            } catch (Throwable th) {
                if (datagramSocket != null) {
                    try {
                        datagramSocket.close();
                    } catch (Exception ignored) {
                    }
                }
                throw th;
            }
        } catch (Throwable thrown) {
            // Any Throwable that escapes is rethrown unchanged through sneakyThrow, so no throws
            // clause is needed.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Follows the same flow and success rules as probeTxtQuery, but sends a type A query with no
     * random label and a fixed 700 ms timeout. The return value is again milliseconds or -1.
     */
    public static int probeARecord(String ipPort, Network network) throws IOException {
        Intrinsics.checkNotNullParameter(ipPort, "ipPort");
        String address = kotlin.text.StringsKt.trim(ipPort).toString();
        if (address.length() == 0) {
            return -1;
        }
        String host = kotlin.text.StringsKt.substringBefore(address, ":", address);
        Integer parsedPort = kotlin.text.StringsKt.toIntOrNull(kotlin.text.StringsKt.substringAfter(address, ":", "53"));
        int port = parsedPort != null ? parsedPort.intValue() : 53;
        int sequence = UwUVpnService.chebProbeSeq.incrementAndGet();
        // The id is derived as in probeTxtQuery, and 0 is replaced by 1.
        int queryId = (int) ((System.nanoTime() ^ sequence * 2654435769L) & 0xffffL);
        if (queryId == 0) {
            queryId = 1;
        }
        String trimmedName = kotlin.text.StringsKt.trim("").toString();
        String zone = kotlin.text.StringsKt.trim(trimmedName, new char[]{'.'});
        String queryName = !kotlin.text.StringsKt.isBlank(zone) ? zone : "";
        ByteArrayOutputStream query = new ByteArrayOutputStream(64);
        // Header: id, recursion desired, one question, no other records
        query.write((queryId >>> 8) & 255);
        query.write(queryId & 255);
        query.write(1);
        query.write(0);
        query.write(0);
        query.write(1);
        query.write(0);
        query.write(0);
        query.write(0);
        query.write(0);
        query.write(0);
        query.write(0);
        for (String part : (List<String>) kotlin.text.StringsKt.split(queryName, new char[]{}, false, 0)) {
            if (part.length() == 0 || part.length() > 63) {
                continue;
            }
            byte[] bytes = part.getBytes(kotlin.text.Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            query.write(bytes.length & 255);
            query.write(bytes);
        }
        query.write(0);
        // Type A, class IN
        query.write(0);
        query.write(1);
        query.write(0);
        query.write(1);
        byte[] queryBytes = query.toByteArray();
        DatagramSocket datagramSocket = null;
        try {
            datagramSocket = new DatagramSocket();
            datagramSocket.setSoTimeout(700);
            if (network != null) {
                try {
                    network.bindSocket(datagramSocket);
                } catch (Exception ignored) {
                }
            }
            InetAddress serverAddress = InetAddress.getByName(host);
            long startMillis = System.currentTimeMillis();
            datagramSocket.send(new DatagramPacket(queryBytes, queryBytes.length, serverAddress, port));
            byte[] response = new byte[512];
            DatagramPacket datagramPacket = new DatagramPacket(response, 512);
            datagramSocket.receive(datagramPacket);
            if (datagramPacket.getLength() < 12) {
                try {
                    datagramSocket.close();
                    return -1;
                } catch (Exception ignored) {
                    return -1;
                }
            }
            int responseId = ((response[0] & 255) << 8) | (response[1] & 255);
            boolean isResponse = (response[2] & 128) != 0;
            int responseCode = response[3] & 0xf;
            if (responseId != queryId || !isResponse) {
                try {
                    datagramSocket.close();
                    return -1;
                } catch (Exception ignored) {
                    return -1;
                }
            }
            // Code 3 is accepted here as well, so any answer from the resolver counts as
            // reachable.
            if (responseCode != 0 && responseCode != 3) {
                try {
                    datagramSocket.close();
                    return -1;
                } catch (Exception ignored) {
                    return -1;
                }
            }
            int elapsedMillis = (int) (System.currentTimeMillis() - startMillis);
            if (elapsedMillis <= 0) {
                elapsedMillis = 1;
            }
            try {
                datagramSocket.close();
            } catch (Exception ignored) {
            }
            return elapsedMillis;
        } catch (Exception e) {
            if (datagramSocket != null) {
                try {
                    datagramSocket.close();
                } catch (Exception ignored) {
                    return -1;
                }
            }
            return -1;
        } catch (Throwable th) {
            if (datagramSocket != null) {
                try {
                    datagramSocket.close();
                } catch (Exception ignored) {
                }
            }
            throw th;
        }
    }

    /**
     * Starts one daemon thread per entry in CHEBURNET_NSDI_SERVERS. Each thread runs an
     * NsdiProbeTask that shares result, the latch and the remaining counter. The method then waits
     * up to timeoutMs + 150 ms, which is 1150 ms for the 1000 ms that estimateDnsLatency passes.
     * The latch has a count of one, so the wait ends on the first countDown or at the deadline.
     * Whatever Pair result holds then is returned, or null. Threads still running are not stopped.
     */
    public static Pair probeCheburnetServers(Network network, String domain, int timeoutMs) {
        AtomicReference result = new AtomicReference<>(null);
        AtomicInteger remaining = new AtomicInteger(UwUVpnService.CHEBURNET_NSDI_SERVERS.size());
        CountDownLatch countDownLatch = new CountDownLatch(1);
        for (String server : UwUVpnService.CHEBURNET_NSDI_SERVERS) {
            ThreadsKt.thread(true, true, null, "UwU-NSDI-Probe", -1, new NsdiProbeTask(server, domain, timeoutMs, network, result, countDownLatch, remaining));
        }
        long waitMillis = timeoutMs + 150L;
        try {
            // An interrupt ends the wait early and is swallowed, so the thread's interrupt flag
            // stays cleared.
            countDownLatch.await(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
        return (Pair) result.get();
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original Throwable is thrown as is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
