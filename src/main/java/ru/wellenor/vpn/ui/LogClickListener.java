/*
 * Handles two log buttons, chosen by action. With 0 it copies the log TextView's text to the
 * clipboard and shows a toast. With any other value it empties vpn.log in the app's files
 * directory and shows a cleared message in the view.
 */
package ru.wellenor.vpn.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import ru.wellenor.vpn.VpnController;

public final class LogClickListener implements View.OnClickListener {
    /**
     * 0 means copy; every other value means clear.
     */
    public final int action;
    public final TextView logsView;
    public final SubscriptionScreen subscriptionScreen;

    public LogClickListener(SubscriptionScreen networkScreen, TextView textView, int i) {
        this.action = i;
        this.subscriptionScreen = networkScreen;
        this.logsView = textView;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        TextView textView = this.logsView;
        SubscriptionScreen subscriptionScreen = this.subscriptionScreen;
        switch (i) {
            case 0:
                Intrinsics.checkNotNullParameter(subscriptionScreen, "this$0");
                Intrinsics.checkNotNullParameter(textView, "$tvLogs");
                Context context = subscriptionScreen.context;
                Object systemService = context.getSystemService(Context.CLIPBOARD_SERVICE);
                // If the clipboard service is missing or of another type, nothing is copied, but
                // the toast below still appears.
                ClipboardManager clipboardManager = systemService instanceof ClipboardManager ? (ClipboardManager) systemService : null;
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("WelleNor Logs", textView.getText()));
                }
                Toast.makeText(context, "Журнал скопирован", Toast.LENGTH_SHORT).show();
                return;
            default:
                Intrinsics.checkNotNullParameter(subscriptionScreen, "this$0");
                Intrinsics.checkNotNullParameter(textView, "$tvLogs");
                VpnController vpnController = subscriptionScreen.host.vpnController;
                vpnController.getClass();
                try {
                    File file = new File(vpnController.activity.getFilesDir(), "vpn.log");
                    // Writing an empty string truncates the file, or creates it if it is missing.
                    // Any exception is swallowed, so the view below shows the cleared message even
                    // if the file was not changed.
                    FilesKt.writeText(file, "", Charsets.UTF_8);
                } catch (Exception unused) {
                }
                textView.setText("Журнал очищен.");
                return;
        }
    }
}
