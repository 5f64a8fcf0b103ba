// Stand-in for the outside camera QR/bar-code scanner screen: it cannot scan, so it finishes at
// once with RESULT_CANCELED and never returns a scanned text.
package cn.pelnerex.macoscan.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    /** Name of the result extra that would carry the scanned text on RESULT_OK. */
    public static final String CODED_CONTENT = "codedContent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
