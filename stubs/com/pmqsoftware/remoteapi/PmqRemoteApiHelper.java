/*
 * STAND-IN for the licence client: the licence server can't be had here, so this one always
 * refuses. The dialog asks for a licence and answers that it is not valid, never calling the
 * listener; there are no updates and no promo messages.
 */
package com.pmqsoftware.remoteapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public class PmqRemoteApiHelper {

    private final Activity mActivity;
    private final int mIconRes;

    public PmqRemoteApiHelper(Activity activity, String gameId, int iconRes, PmqRemoteApiListener listener) {
        mActivity = activity;
        mIconRes = iconRes;
    }

    public void showLicenseDialog() {
        new AlertDialog.Builder(mActivity)
                .setIcon(mIconRes)
                .setTitle("Licence")
                .setMessage("Enter your licence key:")
                .setView(new EditText(mActivity))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new AlertDialog.Builder(mActivity).setIcon(mIconRes).setTitle("Licence")
                                .setMessage("The licence is not valid.")
                                .setPositiveButton(android.R.string.ok, null).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Answers whether an update was offered: never. */
    public boolean checkForUpdates() {
        return false;
    }

    public void checkForPromoMessage() {
    }
}
