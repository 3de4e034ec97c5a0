// Stands in for zxing-android-embedded's com.journeyapps.barcodescanner.ScanOptions (the library needs
// androidx.activity, which is not served here): the options of a scan and the intent that starts it.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the library's class, this stub offers only the QR_CODE format constant and has no camera,
 * timeout, torch or barcode-image setters.
 */
public class ScanOptions {

    public static final String QR_CODE = "QR_CODE";

    // The intent keys of zxing's Intents.Scan.
    static final String ACTION = "com.google.zxing.client.android.SCAN";
    static final String FORMATS = "SCAN_FORMATS";
    static final String PROMPT_MESSAGE = "PROMPT_MESSAGE";
    static final String BEEP_ENABLED = "BEEP_ENABLED";
    static final String ORIENTATION_LOCKED = "SCAN_ORIENTATION_LOCKED";
    static final String RESULT = "SCAN_RESULT";
    static final String RESULT_FORMAT = "SCAN_RESULT_FORMAT";

    private final Map<String, Object> moreExtras = new HashMap<>(3);
    private String desiredBarcodeFormats;
    private Class<?> captureActivity;

    public Class<?> getCaptureActivity() {
        return captureActivity != null ? captureActivity : CaptureActivity.class;
    }

    public final ScanOptions setCaptureActivity(Class<?> captureActivity) {
        this.captureActivity = captureActivity;
        return this;
    }

    public final ScanOptions setPrompt(String prompt) {
        if (prompt != null) {
            addExtra(PROMPT_MESSAGE, prompt);
        }
        return this;
    }

    public final ScanOptions setBeepEnabled(boolean enabled) {
        addExtra(BEEP_ENABLED, enabled);
        return this;
    }

    public final ScanOptions setOrientationLocked(boolean locked) {
        addExtra(ORIENTATION_LOCKED, locked);
        return this;
    }

    public final ScanOptions setDesiredBarcodeFormats(String... desiredBarcodeFormats) {
        this.desiredBarcodeFormats = desiredBarcodeFormats == null ? null : String.join(",", desiredBarcodeFormats);
        return this;
    }

    public final ScanOptions addExtra(String key, Object value) {
        moreExtras.put(key, value);
        return this;
    }

    public Intent createScanIntent(Context context) {
        Intent intentScan = new Intent(context, getCaptureActivity());
        intentScan.setAction(ACTION);
        if (desiredBarcodeFormats != null) {
            intentScan.putExtra(FORMATS, desiredBarcodeFormats);
        }
        intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        for (Map.Entry<String, Object> entry : moreExtras.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Integer) {
                intentScan.putExtra(key, (Integer) value);
            } else if (value instanceof Long) {
                intentScan.putExtra(key, (Long) value);
            } else if (value instanceof Boolean) {
                intentScan.putExtra(key, (Boolean) value);
            } else if (value instanceof Double) {
                intentScan.putExtra(key, (Double) value);
            } else if (value instanceof Float) {
                intentScan.putExtra(key, (Float) value);
            } else {
                intentScan.putExtra(key, String.valueOf(value));
            }
        }
        return intentScan;
    }
}
