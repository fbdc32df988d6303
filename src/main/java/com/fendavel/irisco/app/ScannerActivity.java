/*
 * Hosts a barcode scanner fragment and returns the scanned QR code text to the activity that
 * started it. onCreate wires the fragment's result callback, the torch toggle and the back button,
 * and applies theme colors when a DesignController exists. A QR code result goes back through
 * setResult with EXTRA_SCAN_RESULT and EXTRA_QRCODE set. onStart and onStop register the activity
 * as the application's current activity.
 */
package com.fendavel.irisco.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.fendavel.irisco.R;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.dalleren.android.zxingfragmentlib.BarCodeScannerFragment;

public class ScannerActivity extends Activity {
    public static final int SCAN_RESULT_CANCELED = 1;
    public static final int SCAN_RESULT_FAILURE = 2;
    public static final int SCAN_RESULT_OK = 3;

    public static final String EXTRA_SCAN_RESULT = "ScannerActivity.ScanResult";
    public static final String EXTRA_ERROR_MESSAGE = "ScannerActivity.ErrorMessage";
    public static final String EXTRA_QRCODE = "ScannerActivity.QRCode";

    private BarCodeScannerFragment scannerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);


        scannerFragment = (BarCodeScannerFragment) getFragmentManager().findFragmentById(R.id.scan_fragment);
        scannerFragment.setFrameColor(Color.RED);

        scannerFragment.setCallBack(new BarCodeScannerFragment.IResultCallback() {
            @Override
            public void result(Result rawResult) {
                onScanResult(rawResult);
            }
        });

        findViewById(R.id.button_flash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton toggleButton = (ToggleButton) v;
                boolean enabled = toggleButton.isChecked();
                scannerFragment.setTorch(enabled);
            }
        });

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // just finish
                finish();
            }
        });

        DesignController designController = DesignController.getInstance(this);
        if (designController != null) {
            designController.setScannerActivityColors(this);
            designController.setScannerInnerFrameColor(scannerFragment);

        }

    }

    /**
     * A restored instance closes at once instead of starting the scan again.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        finish();
    }

    private void onScanResult(Result scanResult) {
        // Scanning stops before the result is built, so no further scan callbacks arrive while the
        // activity finishes.
        scannerFragment.stopScan();

        Intent result = new Intent();
        BarcodeFormat barcodeFormat = scanResult.getBarcodeFormat();
        // Only a QR code sets extras; any other format still returns RESULT_OK but with an empty
        // intent, so callers must check EXTRA_SCAN_RESULT.
        switch (barcodeFormat) {
            case QR_CODE:
                result.putExtra(EXTRA_SCAN_RESULT, SCAN_RESULT_OK);
                result.putExtra(EXTRA_QRCODE, scanResult.getText());
                break;
            default:
                break;
        }

        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((RiscoApplication) getApplicationContext()).setCurrentActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the current activity only if it is still this one, because the next activity's
        // onStart may already have replaced it.
        if (((RiscoApplication) getApplicationContext()).getCurrentActivity() == this) {
            ((RiscoApplication) getApplicationContext()).setCurrentActivity(null);
        }
    }
}
