/*
 * Adds every subclass instance to AppActivityManager in onCreate and removes it in onDestroy,
 * after the framework's own teardown has run.
 */
package cn.pelnerex.app.msxfapp.ui;

import android.app.Activity;
import android.os.Bundle;

import cn.pelnerex.app.msxfapp.AppActivityManager;

public class BaseActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppActivityManager.getInstance().addActivity(this);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppActivityManager.getInstance().removeActivity(this);
	}


}
