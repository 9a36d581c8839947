package com.selledor.mylibman;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

/**
 * Asks an installed barcode scanner app for a code. The result comes back to the activity's
 * onActivityResult as the extra SCAN_RESULT, under the given request code.
 */
class BarcodeScanner {

    private Activity activity;
    private int requestCode;

    BarcodeScanner(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    void startScan() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, activity.getResources().getString(R.string.no_barcode_scanner_installed),
                    Toast.LENGTH_LONG).show();
        }
    }
}
