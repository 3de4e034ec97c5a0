/*
 * Receives activity results for three launchers, chosen by mode: 0 handles a barcode scan, 1
 * handles the camera permission answer, and any other value handles the VPN consent screen. Each
 * branch hands its outcome to MainActivity. Scans go to normalizeUrl and applyOnboardingUrl, a
 * granted permission goes to scanQrCode, and consent goes to startVpn or setUiState. The result
 * object is cast according to mode, so a handler built with the wrong mode for its launcher fails
 * with a ClassCastException.
 */
package ru.wellenor.vpn;

import android.app.Activity;
import android.widget.TextView;
import android.widget.Toast;

import com.journeyapps.barcodescanner.ScanIntentResult;

import java.util.Locale;
import format.TextFormatter;
import kotlin.jvm.internal.Intrinsics;

public final class ActivityResultHandler implements androidx.activity.result.ActivityResultCallback {

    public final int mode;
    public final MainActivity activity;

    public ActivityResultHandler(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        int mode = this.mode;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0: {
                ScanIntentResult scanIntentResult = (ScanIntentResult) obj;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // A null scan content is dropped without any status message.
                if (scanIntentResult.getContents() != null) {
                    String contents = scanIntentResult.getContents();
                    Intrinsics.checkNotNullExpressionValue(contents, "getContents(...)");
                    // The content is trimmed before normalizeUrl, so spaces or newlines around the
                    // QR payload reach neither the field nor the scheme test.
                    String scannedUrl = MainActivity.normalizeUrl(kotlin.text.StringsKt.trim(contents).toString());
                    // Filling the field is best effort. If etOnboardUrl was never set, the
                    // uninitialized-property exception is swallowed, and the URL is still checked
                    // and applied below.
                    try {
                        TextView textView = mainActivity.etOnboardUrl;
                        if (textView != null) {
                            textView.setText(scannedUrl);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("etOnboardUrl");
                            throw null;
                        }
                    } catch (Exception ignored) {
                    }
                    Locale locale = Locale.ROOT;
                    String lowerUrl = TextFormatter.toLowerCaseChecked("ROOT", locale, scannedUrl, locale, "toLowerCase(...)");
                    // An empty value, or any scheme other than the four listed, gets a status
                    // message instead of being applied.
                    if (scannedUrl.length() > 0 && (kotlin.text.StringsKt.startsWith(lowerUrl, "https://", false) || kotlin.text.StringsKt.startsWith(lowerUrl, "vless://", false) || kotlin.text.StringsKt.startsWith(lowerUrl, "wellenor://", false) || kotlin.text.StringsKt.startsWith(lowerUrl, "csqtt://", false))) {
                        mainActivity.applyOnboardingUrl(scannedUrl);
                        break;
                    } else {
                        MainActivity.showStatus(mainActivity, "Некорректный QR-код подписки", false);
                        break;
                    }
                }
                break;
            }
            case 1: {
                Boolean bool = (Boolean) obj;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // The permission result must not be null. True opens the scanner at once, and
                // false shows a warning status with no retry.
                Intrinsics.checkNotNull(bool);
                if (bool.booleanValue()) {
                    mainActivity.scanQrCode();
                    break;
                } else {
                    mainActivity.showStatus("Для сканирования QR-кода нужен доступ к камере", "⚠", false);
                    break;
                }
            }
            default: {
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) obj;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // Only RESULT_OK starts the VPN. Any other value resets the UI to idle and shows a short
                // toast.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    mainActivity.startVpn();
                    break;
                } else {
                    mainActivity.setUiState("idle");
                    Toast.makeText(mainActivity, "Требуется разрешение VPN для запуска", Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    }
}
