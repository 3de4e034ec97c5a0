/*
 * Holds a MainActivity and acts on it. As an OkHttp callback it uses only the response's Date
 * header: it parses the header, computes the device clock skew and reports a large skew on the UI
 * thread through a ServiceActionTask. The response is closed on every path. Its other methods read
 * activity state, throttle subscription refreshes, open an invite link, and build a subscription
 * QR dialog inside a TrackedDialog, with the QR image produced on a separate thread.
 */
package ru.wellenor.vpn;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import androidx.core.content.ContextCompat;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import ru.wellenor.vpn.service.ServiceActionTask;
import ru.wellenor.vpn.service.UwUVpnService;

public final class VpnController implements Callback {
    public final MainActivity activity;

    public VpnController(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Network failures are ignored, so no skew check happens and nothing is shown.
        Intrinsics.checkNotNullParameter(call, "call");
    }

    @Override
    public void onResponse(Call call, Response response) {
        MainActivity activity = this.activity;
        long time;
        try {
            String header = response.header("Date");
            if (header != null) {
                try {
                    // Locale.US keeps day and month names in the English form HTTP dates use, and
                    // the zone is fixed to GMT to match the header.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Date parsedDate = simpleDateFormat.parse(header);
                    // A null parse result becomes 0, which the next check treats as no usable
                    // time. An unparsable header throws, and the inner catch swallows it.
                    time = parsedDate != null ? parsedDate.getTime() : 0L;
                    if (time > 0) {
                        // Clock skew against the server in seconds; warn when it exceeds 90 seconds
                        long currentTimeMillis = (System.currentTimeMillis() - time) / 1000;
                        // A positive value means the device clock is ahead. Ahead by 120000 ms
                        // gives 120 and a warning; behind by 60000 ms gives -60, abs 60, no
                        // warning; 90999 ms truncates to 90 and does not warn.
                        if (Math.abs(currentTimeMillis) > 90) {
                            // The skew in seconds goes to ServiceActionTask mode 2, posted to the
                            // UI thread because enqueued OkHttp callbacks run on a dispatcher
                            // thread.
                            activity.runOnUiThread(new ServiceActionTask(activity, currentTimeMillis, 2));
                        }
                    }
                } catch (Exception unused) {
                }
            }
        } catch (Throwable th) {
            // A throwable escaping the block closes the response with it as cause and is then
            // rethrown; the normal path closes the response at the end.
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(response, th);
            }
        }
        CloseableKt.closeFinally(response, null);
    }

    public List snapshotServers() {
        MainActivity activity = this.activity;
        List servers;
        // Locks on the list itself, so the copy is consistent with any writer that synchronizes on
        // the same list. Callers get a separate list they can iterate without holding the lock.
        synchronized (activity.servers) {
            servers = kotlin.collections.CollectionsKt.toList(activity.servers);
        }
        return servers;
    }

    public boolean isVpnActive() {
        MainActivity activity = this.activity;
        // True when either the activity's own flag or the service's static running flag is set.
        if (activity.vpnActive) {
            return true;
        }
        UwUVpnService.Companion.getClass();
        return UwUVpnService.isServiceRunning;
    }

    public void openTelegramChannel() {
        // Opens a fixed invite link through an ACTION_VIEW intent; if no app can handle it, the
        // exception is swallowed.
        try {
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/+exampleinvite")));
        } catch (Exception unused) {
        }
    }

    public void refreshIfIdle() {
        // Throttles refreshes: a call less than 800 ms after lastSyncTime, or while subSyncing is
        // set, does nothing. A last sync 500 ms ago returns early; one 1000 ms ago with no sync
        // running proceeds.
        if (System.currentTimeMillis() - this.activity.lastSyncTime < 800 || this.activity.subSyncing) {
            return;
        }
        MainActivity activity = this.activity;
        activity.fetchSubscription(activity.subUrl, true, null);
        this.activity.startBackgroundTask();
    }

    public void showSubscriptionQr() {
        final String subKey;
        MainActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // The trimmed key is used for the emptiness check, the QR image and the copy button alike.
        // An empty key shows a short Toast instead of the dialog.
        subKey = kotlin.text.StringsKt.trim(activity.subUrl).toString();
        if (subKey.length() == 0) {
            Toast.makeText(activity, "Ключ подписки не найден", Toast.LENGTH_SHORT).show();
            return;
        }
        final TrackedDialog trackedDialog = new TrackedDialog(activity);
        trackedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = trackedDialog.getWindow();
        if (window != null) {
            // The transparent window background means only the layout's own rounded background is
            // visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        Window window2 = trackedDialog.getWindow();
        WindowManager.LayoutParams attributes = window2 != null ? window2.getAttributes() : null;
        if (attributes != null) {
            attributes.windowAnimations = android.R.style.Animation_Dialog;
        }
        float padDp = 20f;
        // The padding is 20 dp on every side, for example 60 px at density 3.0.
        int padding = (int) (activity.getResources().getDisplayMetrics().density * padDp);
        ScrollView scrollView = new ScrollView(activity);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(1);
        linearLayout.setBackgroundResource(R.drawable.bg_dialog_obsidian);
        linearLayout.setPadding(padding, padding, padding, padding);
        linearLayout.setGravity(1);
        scrollView.addView(linearLayout);
        LinearLayout linearLayout2 = new LinearLayout(activity);
        linearLayout2.setOrientation(0);
        linearLayout2.setGravity(16);
        float smallDp = 12f;
        int headerGap = (int) (linearLayout2.getResources().getDisplayMetrics().density * smallDp);
        ViewGroup.MarginLayoutParams headerParams = new LinearLayout.LayoutParams(-1, -2);
        headerParams.setMargins(0, 0, 0, headerGap);
        linearLayout2.setLayoutParams(headerParams);
        TextView textView = new TextView(activity);
        textView.setText("QR-код подписки");
        textView.setTextColor(-1);
        textView.setTextSize(16.5f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        // Width 0 with weight 1 lets the title take all the space the close mark leaves, which
        // keeps the mark at the right edge.
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView textView2 = new TextView(activity);
        textView2.setText("✕");
        textView2.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary));
        textView2.setTextSize(17.0f);
        textView2.setPadding((int) (10 * textView2.getResources().getDisplayMetrics().density), 0, (int) (4 * textView2.getResources().getDisplayMetrics().density), 0);
        // The close mark uses DismissClickListener mode 0, and the bottom button uses mode 1.
        textView2.setOnClickListener(new DismissClickListener(trackedDialog, 0));
        linearLayout2.addView(textView);
        linearLayout2.addView(textView2);
        linearLayout.addView(linearLayout2);
        TextView textView3 = new TextView(activity);
        textView3.setText("Отсканируйте камерой смартфона или в приложении Nimbus VPN для быстрого подключения:");
        textView3.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary));
        textView3.setTextSize(12.0f);
        int hintGap = (int) (14 * textView3.getResources().getDisplayMetrics().density);
        ViewGroup.MarginLayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
        hintParams.setMargins(0, 0, 0, hintGap);
        textView3.setLayoutParams(hintParams);
        linearLayout.addView(textView3);
        // The QR box is 82% of the screen width, capped at 320 dp. A screen 1080 px wide at
        // density 2.625 gives 885, above the 840 px cap, so 840 is used.
        int qrSide = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.82d);
        int maxQrSide = (int) (320 * activity.getResources().getDisplayMetrics().density);
        if (qrSide > maxQrSide) {
            qrSide = maxQrSide;
        }
        FrameLayout frameLayout = new FrameLayout(activity);
        int qrPadding = (int) (6 * frameLayout.getResources().getDisplayMetrics().density);
        frameLayout.setPadding(qrPadding, qrPadding, qrPadding, qrPadding);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(smallDp * frameLayout.getResources().getDisplayMetrics().density);
        // A white rounded background with 6 dp padding frames the QR image.
        gradientDrawable.setColor(-1);
        frameLayout.setBackground(gradientDrawable);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(qrSide, qrSide);
        layoutParams.gravity = 1;
        layoutParams.bottomMargin = (int) (16 * frameLayout.getResources().getDisplayMetrics().density);
        frameLayout.setLayoutParams(layoutParams);
        final ImageView imageView = new ImageView(activity);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The view first shows a fixed drawable. This same view, the key and the activity are then
        // handed to the background task below.
        imageView.setImageResource(R.drawable.ic_qr_scan);
        frameLayout.addView(imageView);
        linearLayout.addView(frameLayout);
        // The QR image is rendered off the UI thread
        new Thread(new MultiTaskRunnable(subKey, activity, imageView, 1)).start();
        Button button = new Button(activity);
        button.setText("Скопировать ключ подписки");
        button.setBackgroundResource(R.drawable.bg_btn_primary);
        button.setTextColor(-1);
        button.setTextSize(13.0f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        int copyHeight = (int) (44 * button.getResources().getDisplayMetrics().density);
        int copyGap = (int) (8 * button.getResources().getDisplayMetrics().density);
        ViewGroup.MarginLayoutParams copyParams = new LinearLayout.LayoutParams(-1, copyHeight);
        copyParams.setMargins(0, 0, 0, copyGap);
        button.setLayoutParams(copyParams);
        // The copy button receives the trimmed key through ClickActionListener mode 0.
        button.setOnClickListener(new ClickActionListener(activity, 0, subKey));
        linearLayout.addView(button);
        Button button2 = new Button(activity);
        button2.setText("Закрыть");
        button2.setBackgroundResource(R.drawable.bg_btn_secondary);
        button2.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary));
        button2.setTextSize(12.5f);
        int closeHeight = (int) (40 * button2.getResources().getDisplayMetrics().density);
        button2.setLayoutParams(new LinearLayout.LayoutParams(-1, closeHeight));
        button2.setOnClickListener(new DismissClickListener(trackedDialog, 1));
        linearLayout.addView(button2);
        trackedDialog.setContentView(scrollView);
        try {
            // TrackedDialog.show() returns early on a finishing activity and swallows its own show
            // failures. After showing, the window is sized to 92% of the screen width with wrapped
            // height, and any exception here is ignored.
            trackedDialog.show();
            Window window3 = trackedDialog.getWindow();
            if (window3 != null) {
                window3.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92d), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } catch (Exception e) {
        }
    }
}
