// Stand-in for the ZXing barcode scanner screen (not available here; no camera): shows a message
// that the scanner is unavailable on this device.
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows only a message and never sets a scan result.
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("Skaner kodów jest niedostępny na tym urządzeniu.");
        setContentView(text);
    }
}
