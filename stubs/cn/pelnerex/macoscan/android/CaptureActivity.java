// Stand-in for the outside camera QR/bar-code scanner screen: it cannot scan, so it finishes at
// once with RESULT_CANCELED and never returns a scanned text.
package cn.pelnerex.macoscan.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
