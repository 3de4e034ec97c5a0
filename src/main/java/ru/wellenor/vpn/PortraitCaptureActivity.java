package ru.wellenor.vpn;

import com.journeyapps.barcodescanner.CaptureActivity;

/** Сканер в портретной ориентации. */
public final class PortraitCaptureActivity extends CaptureActivity { }
