/*
 * Runs on the UI thread in one of two modes. In mode 0 it builds and shows a card dialog saying
 * the app is current, using a changelog, download URL and SHA-256 string. In the other mode it
 * closes a progress dialog and reports a failed HTTP response from a download call. The three
 * Object fields hold different types in each mode and are cast inside run(). The constructor only
 * stores them; nothing is read until run() is called, so the task can be posted with
 * runOnUiThread.
 */
package ru.wellenor.vpn;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.wellenor.vpn.ui.UiFactory;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 shows the "latest version installed" dialog; any other mode reports a download server error.
 */
public final class ChangelogDialogTask implements Runnable {

    /**
     * Selects the branch of run(): 0 builds the up-to-date dialog, and every other value takes the
     * error branch.
     */
    public final int mode;

    public final MainActivity activity;

    /**
     * Holds the changelog String in mode 0 and an okhttp3.Call otherwise. A mismatched type fails
     * with ClassCastException at the cast in run().
     */
    public final Object firstArg;

    /**
     * Holds the download URL String in mode 0 and the progress Dialog to close otherwise.
     */
    public final Object secondArg;

    /**
     * Holds the SHA-256 String in mode 0 and the okhttp3.Response whose status code is reported
     * otherwise.
     */
    public final Object thirdArg;

    /**
     * The mode comes last, after the three slots whose meaning it decides.
     */
    public ChangelogDialogTask(MainActivity activity, Object firstArg, Object secondArg, Object thirdArg, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                String changelog = (String) this.firstArg;
                String downloadUrl = (String) this.secondArg;
                String sha256 = (String) this.thirdArg;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Returns before any view is built when the activity is finishing or destroyed, so
                // no dialog is attached to a window that is going away.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // Each of these checks throws NullPointerException on null, so a missing
                // changelog, URL or hash fails before any view is created.
                Intrinsics.checkNotNull(changelog);
                Intrinsics.checkNotNull(downloadUrl);
                Intrinsics.checkNotNull(sha256);
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                TrackedDialog trackedDialog = new TrackedDialog(activity);
                // The title feature must be requested before setContentView is called further
                // down. Otherwise the platform rejects the request.
                trackedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Window window = trackedDialog.getWindow();
                if (window != null) {
                    // A transparent window background lets the rounded background of the root
                    // layout form the visible edge of the card.
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                Window window2 = trackedDialog.getWindow();
                WindowManager.LayoutParams attributes = window2 == null ? null : window2.getAttributes();
                if (attributes != null) {
                    attributes.windowAnimations = android.R.style.Animation_Dialog;
                }
                Window window3 = trackedDialog.getWindow();
                if (window3 != null) {
                    // Gravity 17 centres the dialog window on the screen.
                    window3.setGravity(17);
                }
                // Density converts dp sizes to pixels. For example, with density 2.75 the 20 dp
                // padding becomes (int)(20 * 2.75) = 55 px.
                float density = activity.getResources().getDisplayMetrics().density;
                int padding = (int) (20 * density);
                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(1);
                linearLayout.setBackground(UiFactory.roundRect(activity, -15723742, 587202559, 22.0f, 1.0f));
                linearLayout.setPadding(padding, padding, padding, padding);
                LinearLayout linearLayout2 = new LinearLayout(activity);
                // A horizontal header row that is centred vertically: the title sits on the left
                // and the version label on the right.
                linearLayout2.setOrientation(0);
                linearLayout2.setGravity(16);
                linearLayout2.setPadding(0, 0, 0, (int) (6 * linearLayout2.getResources().getDisplayMetrics().density));
                TextView textView = new TextView(activity);
                textView.setText("Актуальная версия");
                textView.setTextColor(-1);
                textView.setTextSize(17.0f);
                Typeface typeface = Typeface.DEFAULT_BOLD;
                textView.setTypeface(typeface);
                // Width 0 with weight 1.0 lets the title take all the width the label leaves,
                // which pushes the label to the row's end.
                textView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                linearLayout2.addView(textView);
                // The version text here is fixed in code, not taken from the response, just like
                // the rows and the changelog heading below.
                linearLayout2.addView(UiFactory.makeLabel(activity, "v1.0.108", -13315175, 571521409, 1161089945, 10.5f, 8.0f, 3.0f));
                linearLayout.addView(linearLayout2);
                TextView textView2 = new TextView(activity);
                textView2.setText("У вас установлена последняя сборка Nova Connect.");
                textView2.setTextColor(-7035976);
                textView2.setTextSize(12.0f);
                textView2.setPadding(0, 0, 0, (int) (14 * textView2.getResources().getDisplayMetrics().density));
                linearLayout.addView(textView2);
                LinearLayout linearLayout3 = new LinearLayout(activity);
                linearLayout3.setOrientation(1);
                linearLayout3.setBackground(UiFactory.roundRect(activity, -16118763, 318767103, 14.0f, 1.0f));
                int cardPadding = (int) (12 * linearLayout3.getResources().getDisplayMetrics().density);
                linearLayout3.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
                // Width -1 means MATCH_PARENT and height -2 means WRAP_CONTENT. The 12 dp bottom
                // margin separates this card from the next view.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                layoutParams.setMargins(0, 0, 0, (int) (12 * linearLayout3.getResources().getDisplayMetrics().density));
                linearLayout3.setLayoutParams(layoutParams);
                MainActivity.addInfoRow(activity, linearLayout3, "Версия сборки", "v1.0.108 (108)", false);
                MainActivity.addInfoRow(activity, linearLayout3, "Серверные базы", "Синхронизированы", false);
                MainActivity.addInfoRow(activity, linearLayout3, "Статус", "Актуально", true);
                linearLayout.addView(linearLayout3);
                // Literal backslash-n pairs in the changelog become real line breaks before
                // trimming. For example, a value of two spaces, then Fixes, a backslash, n, Speed
                // is shown as two lines, Fixes and Speed.
                String changelogText = kotlin.text.StringsKt.trim(kotlin.text.StringsKt.replace(changelog, "\\n", "\n", false)).toString();
                // The changelog card is added only when text remains after trimming. An empty or
                // whitespace-only changelog leaves the section out.
                if (changelogText.length() > 0) {
                    LinearLayout linearLayout4 = new LinearLayout(activity);
                    linearLayout4.setOrientation(1);
                    linearLayout4.setBackground(UiFactory.roundRect(activity, -16118763, 318767103, 14.0f, 1.0f));
                    int changelogPadding = (int) (12 * linearLayout4.getResources().getDisplayMetrics().density);
                    linearLayout4.setPadding(changelogPadding, changelogPadding, changelogPadding, changelogPadding);
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
                    layoutParams2.setMargins(0, 0, 0, (int) (14 * linearLayout4.getResources().getDisplayMetrics().density));
                    linearLayout4.setLayoutParams(layoutParams2);
                    TextView textView3 = new TextView(activity);
                    textView3.setText("Что нового в v1.0.108");
                    textView3.setTextColor(-4160260);
                    textView3.setTextSize(11.5f);
                    textView3.setTypeface(typeface);
                    textView3.setPadding(0, 0, 0, (int) (4 * textView3.getResources().getDisplayMetrics().density));
                    TextView textView4 = new TextView(activity);
                    textView4.setText(changelogText);
                    textView4.setTextColor(-1906448);
                    textView4.setTextSize(11.5f);
                    // A spacing multiplier of 1.25 spreads changelog lines apart by a quarter of
                    // the font's line height.
                    textView4.setLineSpacing(0.0f, 1.25f);
                    linearLayout4.addView(textView3);
                    linearLayout4.addView(textView4);
                    linearLayout.addView(linearLayout4);
                }
                TextView textView5 = new TextView(activity);
                textView5.setText("Готово");
                textView5.setGravity(17);
                textView5.setBackground(UiFactory.makeButtonSelector(activity, 12.0f));
                textView5.setTextColor(-1);
                textView5.setTextSize(13.5f);
                textView5.setTypeface(typeface);
                // The button fills the card's width and is 44 dp tall.
                textView5.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) (44 * textView5.getResources().getDisplayMetrics().density)));
                // The listener receives the dialog this button belongs to.
                textView5.setOnClickListener(new DismissClickListener(trackedDialog, 6));
                linearLayout.addView(textView5);
                TextView textView6 = new TextView(activity);
                textView6.setText("Переустановить APK заново");
                textView6.setTextColor(-10193781);
                textView6.setTextSize(11.5f);
                textView6.setGravity(17);
                textView6.setPadding(0, (int) (12 * textView6.getResources().getDisplayMetrics().density), 0, (int) (2 * textView6.getResources().getDisplayMetrics().density));
                // The URL and hash are used only by this link's listener, which also receives the
                // dialog and the activity.
                textView6.setOnClickListener(new MultiActionClickListener(trackedDialog, activity, downloadUrl, sha256, 0));
                linearLayout.addView(textView6);
                // Wrapping the card in a ScrollView keeps the button and link reachable when a
                // long changelog is taller than the screen.
                ScrollView scrollView = new ScrollView(activity);
                scrollView.setFillViewport(true);
                scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
                scrollView.addView(linearLayout);
                trackedDialog.setContentView(scrollView);
                // Any exception from showing or resizing is swallowed, so a failure leaves no
                // dialog and reports nothing.
                try {
                    trackedDialog.show();
                    Window window4 = trackedDialog.getWindow();
                    if (window4 != null) {
                        // Sets the window to 88% of the screen width once it is shown. For
                        // example, 1080 px gives (int)(950.4) = 950 px.
                        window4.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.88f), ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                } catch (Exception e) {
                }
                break;
            default:
                MainActivity activity2 = this.activity;
                // In this branch the slots hold the download call, the progress dialog and the
                // failed response.
                okhttp3.Call call = (okhttp3.Call) this.firstArg;
                Dialog dialog = (Dialog) this.secondArg;
                okhttp3.Response response = (okhttp3.Response) this.thirdArg;
                // Each check throws NullPointerException on null before the activity or call state
                // is read.
                Intrinsics.checkNotNullParameter(activity2, "this$0");
                Intrinsics.checkNotNullParameter(call, "$call");
                Intrinsics.checkNotNullParameter(dialog, "$dialog");
                Intrinsics.checkNotNullParameter(response, "$resp");
                // Nothing happens if the activity is finishing or destroyed, or if the call was
                // canceled.
                if (!activity2.isFinishing() && !activity2.isDestroyed() && !call.isCanceled()) {
                    // Dismisses only a dialog that is still showing, since it may already have
                    // been closed.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // The message carries the NET-02 tag and the response's code after "HTTP".
                    activity2.showErrorDialog("Ошибка сервера загрузки [NET-02]: HTTP " + response.code());
                }
                break;
        }
    }
}
