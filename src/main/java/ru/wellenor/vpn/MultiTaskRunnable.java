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
    public final Object a;
    public final Object b;
    public final Object c;
    public final int kind;

    public MultiTaskRunnable(Object a, Object b, Object c, int kind) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                String key = (String) a;
                MainActivity activity = (MainActivity) b;
                ImageView image = (ImageView) c;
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
                MainActivity activity = (MainActivity) c;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    ((ImageView) a).setImageBitmap((Bitmap) b);
                }
                return;
            }
            case 3: {
                ViewGroup root = (ViewGroup) a;
                LinearLayout toast = (LinearLayout) b;
                MainActivity activity = (MainActivity) c;
                root.removeView(toast);
                // A newer banner may already be the overlay; only this one is forgotten.
                if (activity.overlayView == toast) {
                    activity.overlayView = null;
                }
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) a;
                Call call = (Call) b;
                Dialog dialog = (Dialog) c;
                if (!activity.isFinishing() && !activity.isDestroyed() && !call.isCanceled()) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    activity.showErrorDialog("Обновление получено с недоверенного сервера [SEC-03].");
                }
                return;
            }
            case 5: {
                MainActivity activity = (MainActivity) a;
                Dialog dialog = (Dialog) b;
                if (!activity.isFinishing() && !activity.isDestroyed() && dialog.isShowing()) {
                    ((TextView) c).setText("Проверка контрольной суммы...");
                }
                return;
            }
            default: {
                AppHolder holder = (AppHolder) a;
                // The row may have been reused for another package while the icon loaded.
                if (holder.packageName.equals(b)) {
                    holder.icon.setImageDrawable((Drawable) c);
                }
                return;
            }
        }
    }
}
