// Stands in for zxing-android-embedded's com.journeyapps.barcodescanner.CaptureActivity (the library
// needs androidx.activity, which is not served here). It uses no camera: it answers at once with, as
// SCAN_RESULT, the text it was started with in the extra Intent.EXTRA_TEXT, so a run or a test can hand
// it the text "scanned". Started without that extra, it answers as a cancelled scan.
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getIntent() == null ? null : getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            Intent result = new Intent(ScanOptions.ACTION);
            result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            result.putExtra(ScanOptions.RESULT, text);
            result.putExtra(ScanOptions.RESULT_FORMAT, ScanOptions.QR_CODE);
            setResult(Activity.RESULT_OK, result);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }
}
