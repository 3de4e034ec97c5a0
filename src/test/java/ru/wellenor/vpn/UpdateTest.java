/*
 * Drives the in-app update flow under Robolectric against a version document and an APK download
 * that AndroidHost serves for the service's hosts. Each test serves a version entry, starts the
 * activity through SubscriptionTest and calls checkForUpdate. It then advances the host with
 * AndroidHost.run before reading the newest dialog. The install is judged from the VIEW intent the
 * activity started. A refused hash shows as no such intent and no cached file. tearDown resets the
 * host and deletes the served version file so later tests are offered no update.
 */
package ru.wellenor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import java.security.MessageDigest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 14: the update check, its dialogs, the download with its hash check and the install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Body of the served APK; a matching version entry announces its SHA-256, and the install test
     * reads these exact bytes back through the content URI.
     */
    private static final String APK = "PK-not-really-an-apk-but-bytes-to-check";

    @After
    public void tearDown() throws Exception {
        AndroidHost.reset();
        // Later runs (the start among them) are offered no update.
        java.nio.file.Files.deleteIfExists(java.nio.file.Path.of("target/stub/www/api.nimbusvpn.example/android/version.json"));
    }

    private static String sha256(String s) throws Exception {
        StringBuilder out = new StringBuilder();
        // Lowercase hex of the digest: each byte becomes two digits via %02x, so the 32-byte
        // SHA-256 gives 64 characters; getBytes uses the default charset, which gives the same
        // bytes for the ASCII constant APK.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes())) out.append(String.format("%02x", b));
        return out.toString();
    }

    /**
     * Serves a version entry whose numbers derive from code (109 gives version_code 109 and
     * "1.0.109"). The download's first host answers with an empty body and a Location header to
     * the second host, which returns APK. An empty sha is served as "sha256":"".
     */
    private static void serveVersion(int code, String url, String sha) throws Exception {
        AndroidHost.serve("api.nimbusvpn.example", "/android/version.json", "{\"android\":{\"version_code\":" + code
                + ",\"version\":\"1.0." + code + "\",\"download_url\":\"" + url + "\",\"changelog\":\"Быстрее\",\"sha256\":\"" + sha + "\"}}", null);
        AndroidHost.serve("nimbusvpn.example", "/dl/app.apk", "", "Location: https://vpnhost.example/dl/app.apk\n");
        AndroidHost.serve("vpnhost.example", "/dl/app.apk", APK, null);
    }

    /** The installer intent among the activities the app started, or null. */
    private static Intent installIntent(MainActivity activity) {
        Intent i;
        // getNextStartedActivity consumes the queue, so starts before the installer are discarded
        // and a later call sees only newer starts.
        while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) return i;
        }
        return null;
    }

    private static View dialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Looks up the labelled view in the newest dialog's view tree; the test fails first if no
        // dialog was shown.
        return SubscriptionTest.find(dialog.getWindow().getDecorView(), text);
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndInstalled() throws Exception {
        // The up-to-date test below treats 108 as current, so 109 is newer than the installed
        // build.
        serveVersion(109, "https://nimbusvpn.example/dl/app.apk", sha256(APK));
        MainActivity activity = SubscriptionTest.start();
        activity.checkForUpdate(true);
        // Advances the host so the version request completes and its dialog is shown before it is
        // read.
        AndroidHost.run(2);
        assertTrue(SubscriptionTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Доступна новая версия"));
        dialogButton("Обновить сейчас").performClick();
        // The click starts the download through the redirect, then the hash check and the
        // installer start; run(3) gives these time to finish.
        AndroidHost.run(3);
        Intent install = installIntent(activity);
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A content URI that the installer is allowed to read, and that reads back as the download.
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertEquals(APK, new String(in.readAllBytes()));
        }
        // updateInProgress must be clear again once the installer has been started.
        assertFalse(activity.updateInProgress);
    }

    @Test
    public void hashMismatchIsRefused() throws Exception {
        // The announced hash belongs to other bytes, so the downloaded APK must fail the check.
        serveVersion(109, "https://nimbusvpn.example/dl/app.apk", sha256("something else"));
        MainActivity activity = SubscriptionTest.start();
        activity.checkForUpdate(true);
        AndroidHost.run(2);
        dialogButton("Обновить сейчас").performClick();
        AndroidHost.run(3);
        assertNull(installIntent(activity));
        assertFalse(activity.updateInProgress);
        // A refused download must leave no WelleNor-Update.apk in the cache directory.
        assertFalse(new java.io.File(activity.getCacheDir(), "WelleNor-Update.apk").exists());
    }

    @Test
    public void upToDateSkipAndUntrustedHost() throws Exception {
        // Version 108 with no hash: the check must report the current build as up to date.
        serveVersion(108, "https://nimbusvpn.example/dl/app.apk", "");
        MainActivity activity = SubscriptionTest.start();
        activity.checkForUpdate(true);
        AndroidHost.run(2);
        assertTrue(SubscriptionTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Актуальная версия"));

        // 110 is offered this time; Пропустить must store that code under skipped_version_code.
        serveVersion(110, "https://nimbusvpn.example/dl/app.apk", "");
        activity.checkForUpdate(true);
        AndroidHost.run(2);
        dialogButton("Пропустить").performClick();
        assertEquals(110, SubscriptionTest.prefs().getInt("skipped_version_code", 0));

        // A download that does not start on the service's own hosts is refused before any request.
        activity.downloadUpdate("https://updates.example/dl/client.apk", "1.0.110", "");
        AndroidHost.run(2);
        assertFalse(activity.updateInProgress);
        assertNull(installIntent(activity));
        // [SEC-03] is the marker the refusal dialog must show.
        assertTrue(SubscriptionTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("[SEC-03]"));
    }
}
