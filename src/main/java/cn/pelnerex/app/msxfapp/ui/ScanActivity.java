/*
 * Opens the scanner screen as soon as it is created, and passes the decoded text back to whoever
 * started this activity.
 */
package cn.pelnerex.app.msxfapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.pelnerex.macoscan.android.CaptureActivity;
import cn.pelnerex.macoscan.bean.ZxingConfig;

public class ScanActivity extends Activity {

    private String tag = "ScanActivity";

    /**
     * 开始扫描
     */
    public void startScan() {
        // Beep on, vibration off, bar-code decoding off, and scanning not in full-screen mode.
        ZxingConfig config = new ZxingConfig();

        config.setPlayBeep(true);
        config.setShake(false);
        config.setDecodeBarCode(false);
        config.setFullScreenScan(false);

        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("zxingConfig", config);

        this.startActivityForResult(intent, 10001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10001 && resultCode == RESULT_OK && data != null) {
            String codedContent = data.getStringExtra("codedContent");

            // The launching intent is reused as the result, so its extras come back with
            // codedContent added. On cancel the activity still finishes with the default
            // RESULT_CANCELED.
            Intent resultIntent = getIntent();
            resultIntent.putExtra("codedContent", codedContent);
            setResult(RESULT_OK, resultIntent);
        }

        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startScan();
    }
}
