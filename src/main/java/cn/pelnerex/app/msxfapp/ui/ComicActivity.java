/*
 * Sets FLAG_SECURE on its window during creation, so the system blocks screenshots and hides its
 * content in recent-apps previews.
 */
package cn.pelnerex.app.msxfapp.ui;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class ComicActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);


    }
}
