/*
 * Starts the QR scanner activity and interprets what it returns: a result code plus an integer
 * extra, and for one case a scanned string. A scanned string is stored as the server URL only
 * after it passes an http or https URL pattern check, with a dialog reporting success or failure.
 */
package com.fendavel.irisco.managers;

import android.app.Activity;
import android.content.Intent;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.ScannerActivity;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.system.RGSystem;

public class ScannerManager {
    /**
     * Passed to startActivityForResult; the returned result has to be matched against this same
     * code.
     */
    public static final int SCANNER_REQUEST_CODE = 31094;

    public static void startScanner(Activity activity) {
        Intent intent = new Intent(activity, ScannerActivity.class);
        activity.startActivityForResult(intent, SCANNER_REQUEST_CODE);
    }

    /**
     * Returns the integer extra, which defaults to 1 when missing, or 2 when the result is not
     * RESULT_OK.
     */
    public static int analizeScanResult(Activity activity, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            int result = data.getIntExtra("ScannerActivity.ScanResult", 1);
            return result;
        }

        return 2;
    }
    /**
     * Only RESULT_OK is handled. Result 3 validates the scanned string and stores it, result 2
     * shows the failure dialog, and any other value, including the default 1, does nothing.
     */
    public static void handleScanResult(Activity activity, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Scan result codes reported by ScannerActivity
            int result = data.getIntExtra("ScannerActivity.ScanResult", 1);
            switch (result) {
                case 3:
                    String code = data.getStringExtra("ScannerActivity.QRCode");
                    if (isQRCodeValid(code)) {
                        // Reads the same extra again and stores it as the server URL.
                        RGSystem.getInstance().setElasURL(data.getStringExtra("ScannerActivity.QRCode"));
                        DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.server_url_was_set),
                                activity.getString(R.string.scan_success));
                    } else {
                        DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.incorrect_qr_code_error),
                                activity.getString(R.string.scan_failure));
                    }
                    break;

                case 2:
                    DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.incorrect_qr_code_error),
                            activity.getString(R.string.scan_failure));
                    break;
            }
        }
    }

    /**
     * matches requires the whole string to fit the pattern, and the input must be non-null. The
     * scheme must be http or https, and the last character cannot be ?, !, :, comma, period or
     * semicolon, so a URL ending with a period fails.
     */
    public static boolean isQRCodeValid(String qrCodeUrl) {
        final String regex = "\\b(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
        return qrCodeUrl.matches(regex);
    }
}
