/*
 * Checks which screen the launcher shows first. With no preferences the onboarding view shows,
 * with its URL field, and the crash handler is installed. With a stored subscription URL and one
 * cached server the dashboard shows that server's name. Each test builds MainActivity and idles
 * the main looper for 2 s before asserting.
 */
package ru.wellenor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the launcher opens the onboarding screen without a key, the dashboard with one. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void noKeyShowsOnboarding() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, activity.viewOnboarding.getVisibility());
        assertEquals(View.GONE, activity.viewSplash.getVisibility());
        assertTrue(activity.etOnboardUrl.isShown());
        // Setting up the activity must have installed CrashLogHandler as the default uncaught
        // exception handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogHandler);
    }

    @Test
    public void storedKeyShowsDashboard() {
        // Preferences are written before the activity is built, so they are already present when
        // it is created. The sub_url path is not served, so the dashboard name has to come from
        // cached_servers_json.
        RuntimeEnvironment.getApplication().getSharedPreferences("uwu_vpn", Context.MODE_PRIVATE).edit()
                .putString("sub_url", "https://vpn-service.example/sub/none")
                .putString("cached_servers_json", "[{\"index\":0,\"name\":\"Amsterdam NL\",\"address\":\"nl.example\",\"port\":443,"
                        + "\"rawConfigJson\":\"{\\\"outbounds\\\":[]}\",\"pingMs\":0}]")
                .commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, activity.viewOnboarding.getVisibility());
        assertEquals(View.VISIBLE, activity.viewHome.getVisibility());
        assertTrue(activity.uiHost.serverNameText.getText().toString().contains("Amsterdam"));
    }
}
