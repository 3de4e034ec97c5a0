// Stands in for zxing-android-embedded's com.journeyapps.barcodescanner.ScanIntentResult (the library
// needs androidx.activity, which is not served here): the scanned text, null when nothing was scanned.
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.Intent;

/**
 * Unlike the library's class, this stub keeps only contents, format name and intent: no raw bytes,
 * orientation, error correction level or barcode image path.
 */
public final class ScanIntentResult {

    private final String contents;
    private final String formatName;
    private final Intent originalIntent;

    ScanIntentResult(Intent intent) {
        this(null, null, intent);
    }

    ScanIntentResult(String contents, String formatName, Intent originalIntent) {
        this.contents = contents;
        this.formatName = formatName;
        this.originalIntent = originalIntent;
    }

    public static ScanIntentResult parseActivityResult(int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return new ScanIntentResult(intent.getStringExtra(ScanOptions.RESULT),
                    intent.getStringExtra(ScanOptions.RESULT_FORMAT), intent);
        }
        return new ScanIntentResult(intent);
    }

    public String getContents() {
        return contents;
    }

    public String getFormatName() {
        return formatName;
    }

    public Intent getOriginalIntent() {
        return originalIntent;
    }
}
