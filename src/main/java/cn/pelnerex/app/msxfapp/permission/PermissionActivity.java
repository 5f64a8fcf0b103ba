/*
 * Permission screen started for result. onCreate keeps only the requested permissions that
 * PermissionChecker reports as lacking and asks the system for just those. With none requested or
 * none lacking, it finishes at once with RESULT_OK. Otherwise the user's answer in
 * onRequestPermissionsResult decides RESULT_OK or RESULT_CANCELED.
 */
package cn.pelnerex.app.msxfapp.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.pelnerex.app.msxfapp.common.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user for the permissions it is started with, then finishes. The caller's
 * onActivityResult gets RESULT_OK when all of them are granted, RESULT_CANCELED otherwise.
 */
public class PermissionActivity extends Activity {

    private static final String TAG = "PermissionActivity";
    public static final String EXTRA_PERMISSIONS = "cn.pelnerex.app.msxfapp.permission.extra.PERMISSIONS";
    /**
     * Used only inside this activity; the caller's own requestCode is what its onActivityResult
     * sees.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;

    public static void start(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionActivity.class);
        // The varargs arrive as a String[] extra, read back with getStringArrayExtra.
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restart the request is still pending; its answer arrives in
        // onRequestPermissionsResult.
        if (savedInstanceState != null) {
            return;
        }
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (permissions == null || permissions.length == 0) {
            finishWith(RESULT_OK);
            return;
        }
        // Asking only for lacking permissions keeps already-granted ones out of the dialog.
        String[] missing = lacking(permissions);
        if (missing.length == 0) {
            finishWith(RESULT_OK);
            return;
        }
        requestPermissions(missing, PERMISSION_REQUEST_CODE);
    }

    private String[] lacking(String[] permissions) {
        PermissionChecker checker = new PermissionChecker(this);
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checker.lacksPermissions(permission)) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        // An empty result, as from an interrupted request, counts as not granted: [] gives
        // RESULT_CANCELED.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            // One denial is enough: [GRANTED, DENIED] gives RESULT_CANCELED.
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        Logger.debug(TAG, "all granted: " + allGranted);
        finishWith(allGranted ? RESULT_OK : RESULT_CANCELED);
    }

    private void finishWith(int resultCode) {
        // The result is set before finish so the caller receives it.
        setResult(resultCode);
        finish();
    }
}
