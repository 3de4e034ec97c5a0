/*
 * Handles the subscription screen's buttons, chosen by an action code and working through the host
 * and its VpnController. Code 0, and any code not listed, goes back. Code 1 shows the QR. Codes 2
 * and 5 toggle a screen flag and redraw. Code 3 copies the subscription key. Code 4 refreshes.
 * Code 6 builds a confirmation dialog in code, and that dialog's confirm button starts the reset.
 */
package ru.wellenor.vpn.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import kotlin.jvm.internal.Intrinsics;
import ru.wellenor.vpn.DismissClickListener;
import ru.wellenor.vpn.MainActivity;
import ru.wellenor.vpn.VpnController;
import ru.wellenor.vpn.R;
import ru.wellenor.vpn.SubscriptionResetClick;
import ru.wellenor.vpn.TrackedDialog;

public final class SubscriptionScreenClickListener implements View.OnClickListener {
    public final int action;
    public final SubscriptionScreen subscriptionScreen;

    public SubscriptionScreenClickListener(SubscriptionScreen networkScreen, int i) {
        this.action = i;
        this.subscriptionScreen = networkScreen;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        SubscriptionScreen subscriptionScreen = this.subscriptionScreen;
        switch (i) {
            case 0:
                Intrinsics.checkNotNullParameter(subscriptionScreen, "this$0");
                subscriptionScreen.host.navigateBack();
                return;
            case 1:
                Intrinsics.checkNotNullParameter(subscriptionScreen, "this$0");
                subscriptionScreen.host.vpnController.showSubscriptionQr();
                return;
            case 2:
                Intrinsics.checkNotNullParameter(subscriptionScreen, "this$0");
                subscriptionScreen.showKey = !subscriptionScreen.showKey;
                // Only the flag changes in the click itself, so the screen must be drawn again for
                // the change to show.
                subscriptionScreen.host.renderScreen(false);
                return;
            case 3:
                Intrinsics.checkNotNullParameter(subscriptionScreen, "this$0");
                VpnController vpnController = subscriptionScreen.host.vpnController;
                // With an empty subUrl nothing is copied and no status is shown.
                if (vpnController.activity.subUrl.length() != 0) {
                    MainActivity activity = vpnController.activity;
                    Object systemService = activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipboardManager clipboardManager = systemService instanceof ClipboardManager ? (ClipboardManager) systemService : null;
                    if (clipboardManager != null) {
                        // The first argument is only the clip's label; the copied text is
                        // activity.subUrl.
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("UwU Hub Key", activity.subUrl));
                    }
                    MainActivity.showStatus(vpnController.activity, "Ключ подписки скопирован", true);
                    return;
                }
                return;
            case 4:
                Intrinsics.checkNotNullParameter(subscriptionScreen, "this$0");
                subscriptionScreen.host.vpnController.refreshIfIdle();
                return;
            case 5:
                Intrinsics.checkNotNullParameter(subscriptionScreen, "this$0");
                subscriptionScreen.showInput = !subscriptionScreen.showInput;
                subscriptionScreen.host.renderScreen(false);
                return;
            case 6:
                Intrinsics.checkNotNullParameter(subscriptionScreen, "this$0");
                VpnController logoutController = subscriptionScreen.host.vpnController;
                logoutController.getClass();
                MainActivity activity2 = logoutController.activity;
                // No dialog is built while the activity is finishing or destroyed, because showing
                // a dialog on a dead activity's window throws.
                if (activity2.isFinishing() || activity2.isDestroyed()) {
                    return;
                }
                TrackedDialog trackedDialog = new TrackedDialog(activity2);
                // requestWindowFeature must run before setContentView.
                trackedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Window window = trackedDialog.getWindow();
                if (window != null) {
                    // A transparent window background leaves the layout's own background drawable
                    // as the only visible frame.
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                DisplayMetrics displayMetrics = activity2.getResources().getDisplayMetrics();
                // 20 dp converted to pixels: at density 2.0 this gives 40 px of padding on each
                // side.
                int i2 = (int) (20 * displayMetrics.density);
                LinearLayout linearLayout = new LinearLayout(activity2);
                // 1 is LinearLayout.VERTICAL: the title, the message and the button row are
                // stacked.
                linearLayout.setOrientation(1);
                linearLayout.setBackgroundResource(R.drawable.bg_dialog_obsidian);
                linearLayout.setPadding(i2, i2, i2, i2);
                TextView textView = new TextView(activity2);
                textView.setText("Сменить подписку?");
                textView.setTextColor(ContextCompat.getColor(activity2, R.color.red));
                float f = displayMetrics.density;
                // setTextSize(float) uses sp units, so density is used here only for the padding.
                textView.setTextSize(16.0f);
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                textView.setPadding(0, 0, 0, (int) (6 * f));
                linearLayout.addView(textView);
                TextView textView2 = new TextView(activity2);
                textView2.setText("Вы уверены, что хотите сменить ключ или выйти? Текущее VPN-подключение будет отключено.");
                textView2.setTextColor(ContextCompat.getColor(activity2, R.color.text_secondary));
                textView2.setTextSize(11.5f);
                textView2.setPadding(0, 0, 0, (int) (14 * f));
                linearLayout.addView(textView2);
                LinearLayout linearLayout2 = new LinearLayout(activity2);
                // 0 is LinearLayout.HORIZONTAL, so the two buttons sit side by side.
                linearLayout2.setOrientation(0);
                Button button = new Button(activity2);
                button.setText("Отмена");
                button.setBackgroundResource(R.drawable.bg_btn_secondary);
                button.setTextColor(-1);
                float f2 = displayMetrics.density;
                button.setTextSize(12.0f);
                // A width of 0 with weight 1 on both buttons splits the row evenly. The height is
                // 42 dp, for example 126 px at density 3.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, (int) (42 * f2), 1.0f);
                // Only the cancel button gets an end margin, which puts a 6 dp gap between the two
                // buttons.
                layoutParams.setMarginEnd((int) (6 * f2));
                button.setLayoutParams(layoutParams);
                button.setOnClickListener(new DismissClickListener(trackedDialog, 4));
                linearLayout2.addView(button);
                Button button2 = new Button(activity2);
                button2.setText("Да, выйти");
                button2.setBackgroundResource(R.drawable.bg_btn_secondary);
                button2.setTextColor(ContextCompat.getColor(activity2, R.color.red));
                float f3 = displayMetrics.density;
                button2.setTextSize(12.0f);
                button2.setTypeface(Typeface.DEFAULT_BOLD);
                button2.setLayoutParams(new LinearLayout.LayoutParams(0, (int) (42 * f3), 1.0f));
                // The reset action is wired only to this button; cancel gets
                // DismissClickListener.
                button2.setOnClickListener(new SubscriptionResetClick(0, trackedDialog, activity2));
                linearLayout2.addView(button2);
                linearLayout.addView(linearLayout2);
                // The layout is attached only after requestWindowFeature, which has to come first.
                trackedDialog.setContentView(linearLayout);
                Window window2 = trackedDialog.getWindow();
                if (window2 != null) {
                    // The window is 320 dp wide, for example 800 px at density 2.5, and as tall as
                    // its content.
                    window2.setLayout((int) (320 * activity2.getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                trackedDialog.show();
                return;
            default:
                Intrinsics.checkNotNullParameter(subscriptionScreen, "this$0");
                subscriptionScreen.host.navigateBack();
                return;
        }
    }
}
