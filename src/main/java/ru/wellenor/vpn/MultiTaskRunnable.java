package ru.wellenor.vpn;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

import okhttp3.Call;
import ru.wellenor.vpn.ui.AppHolder;

/**
 * A Runnable for several small tasks; kind picks the body,
 * and the three slots hold what that body needs:
 * 1 (key, activity, image) renders the subscription QR code off the UI thread;
 * 2 (image, bitmap, activity) shows that bitmap on the UI thread;
 * 3 (root, toast, activity) removes the banner once it has slid out;
 * 4 (activity, call, dialog) reports an update served from an untrusted host;
 * 5 (activity, dialog, status) shows the checksum step of the update download;
 * 7 (holder, package, icon) sets a loaded app icon if the row still shows that package.
 */
public final class MultiTaskRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public MultiTaskRunnable(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                String key = (String) first;
                MainActivity activity = (MainActivity) second;
                ImageView image = (ImageView) third;
                try {
                    Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                    hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                    hints.put(EncodeHintType.MARGIN, 1);
                    BitMatrix matrix = new QRCodeWriter().encode(key, BarcodeFormat.QR_CODE, 512, 512, hints);
                    int width = matrix.getWidth();
                    int height = matrix.getHeight();
                    int[] pixels = new int[width * height];
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                        }
                    }
                    Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                    activity.runOnUiThread(new MultiTaskRunnable(image, bitmap, activity, 2));
                } catch (Exception e) {
                    // The placeholder stays if the key cannot be encoded.
                }
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) third;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    ((ImageView) first).setImageBitmap((Bitmap) second);
                }
                return;
            }
            case 3: {
                ViewGroup root = (ViewGroup) first;
                LinearLayout toast = (LinearLayout) second;
                MainActivity activity = (MainActivity) third;
                root.removeView(toast);
                // A newer banner may already be the overlay; only this one is forgotten.
                if (activity.overlayView == toast) {
                    activity.overlayView = null;
                }
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) first;
                Call call = (Call) second;
                Dialog dialog = (Dialog) third;
                if (!activity.isFinishing() && !activity.isDestroyed() && !call.isCanceled()) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    activity.showErrorDialog("Обновление получено с недоверенного сервера [SEC-03].");
                }
                return;
            }
            case 5: {
                MainActivity activity = (MainActivity) first;
                Dialog dialog = (Dialog) second;
                if (!activity.isFinishing() && !activity.isDestroyed() && dialog.isShowing()) {
                    ((TextView) third).setText("Проверка контрольной суммы...");
                }
                return;
            }
            default: {
                AppHolder holder = (AppHolder) first;
                // The row may have been reused for another package while the icon loaded.
                if (holder.packageName.equals(second)) {
                    holder.icon.setImageDrawable((Drawable) third);
                }
                return;
            }
        }
    }
}
