/*
 * Runs the app's launcher activity under Robolectric as a scripted session and reports what ends
 * up on screen. start picks the activity class from the launch intent, or from the VIEW intent
 * built for start.link. It sets the activity up and replays each start.steps entry against the
 * current window, searching a showing dialog first for clicks and pausing through run after every
 * step. Afterwards it draws the decor view into target/screen.png and prints its texts, every
 * activity the app started and any showing dialog's texts.
 */
package ru.wellenor.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the host's part only. It builds the launcher activity from the launcher intent
 * (or, with -Dstart.link=URI, from that link as another app opens it) under Robolectric, lets the
 * main looper run, plays the optional steps a person would take
 * (-Dstart.steps="type:TEXT;click:LABEL;tap:ViewClass;allow;back;wait:SECONDS;…"), writes target/screen.png and prints the
 * texts on screen. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AndroidHost.ShadowVpnBuilder.class, AndroidHost.ShadowLocalSocket.class})
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (System.getProperty("start.link") != null) {
            // A link opened with the app: the manifest's VIEW filter picks the activity.
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("start.link"))).setPackage(launch.getPackage());
            // resolveActivity returns the component in this package whose filter matches the VIEW
            // intent. Without setComponent, getComponent below would be null for the link case.
            launch.setComponent(launch.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        run(2);
        // An unset property gives a single empty string, which the isBlank check skips, so no
        // steps run. A trailing semicolon is skipped the same way.
        for (String step : System.getProperty("start.steps", "").split(";")) {
            if (step.isBlank()) continue;
            // With limit 2 any later colons stay in the value, so click:Time: 12:00 looks for
            // "Time: 12:00". Steps without a value, such as back or allow, give a one-element
            // array.
            String[] kv = step.split(":", 2);
            System.out.println("> " + step);
            View root = activity.getWindow().getDecorView();
            if (kv[0].equals("type")) {
                // find searches the last children first, so the topmost visible EditText receives
                // the text. With none visible, field is null.
                EditText field = find(root, EditText.class, null);
                field.setText(kv[1]);
            } else if (kv[0].equals("click")) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A showing dialog sits above the activity, so its views are searched first.
                // Matching uses contains, so click:Save also hits a view showing "Save rules".
                View v = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), TextView.class, kv[1]) : null;
                if (v == null) v = find(root, TextView.class, kv[1]);
                if (v == null) throw new IllegalStateException("no view shows " + kv[1]);
                while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
                v.performClick();
            } else if (kv[0].equals("back")) {
                activity.onBackPressed();
            } else if (kv[0].equals("allow")) {
                AndroidHost.grantVpnConsent(activity);
            } else if (kv[0].equals("tap")) {
                View v = findClass(root, kv[1]);
                if (v == null) throw new IllegalStateException("no view of class " + kv[1]);
                v.performClick();
            }
            // wait:N only pauses, for N seconds (fractions allowed). Every other step, an unknown
            // name included, is followed by one second.
            run(kv[0].equals("wait") ? Double.parseDouble(kv[1]) : 1);
        }
        View decor = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a window that was never laid out still
        // yields a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Texts on screen:");
        print(decor);
        // getNextStartedActivity removes one intent per call, so the loop drains every start the
        // app made, in order.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("Started: " + started + " " + started.getData());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void run(double seconds) throws Exception {
        AndroidHost.run(seconds);
    }

    private static View findClass(View v, String name) {
        // Matches by simple class name and requires isShown, so a view of that class under a
        // hidden parent is passed over. Children are tried first to last.
        if (v.getClass().getSimpleName().equals(name) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findClass(((ViewGroup) v).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> T find(View v, Class<T> type, String text) {
        // A view that is not VISIBLE ends the search of its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return null;
        // The TextView cast is only reached when text is given, and the only caller that gives
        // text passes TextView as the type.
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().contains(text))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void print(View v) {
        // Hidden subtrees and empty texts are left out, so the printout lists the shown texts in
        // tree order.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
