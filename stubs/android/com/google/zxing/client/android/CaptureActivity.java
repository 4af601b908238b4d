/*
 * Stand-in for the ZXing barcode scanner screen (com.google.zxing.client.android), whose camera
 * preview cannot run here. A plain Activity: the add-note screen starts it and reads no result.
 */
package com.google.zxing.client.android;

import android.app.Activity;

/**
 * Sets no result, unlike ZXing's scanner, which returns what it scanned.
 */
public class CaptureActivity extends Activity {
}
