/*
 * STAND-IN for the in-app billing helper: the app store can't be had here. It answers unpaid:
 * setup succeeds, the inventory holds no purchase and a purchase flow ends with a failure. Only a
 * test's own call to setStoreForTesting can make the store unavailable, or make it pay: then a
 * purchase flow succeeds and its product stays in the inventory.
 */
package cz.tomhol.iabv3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private static boolean sAvailable = true;
    private static boolean sPaying = false;
    private static final Set<String> sOwned = new HashSet<String>();

    private boolean mSetupDone = false;

    /** For tests only: whether the store can be reached and whether it takes payments. Forgets what was bought. */
    public static void setStoreForTesting(boolean available, boolean paying) {
        sAvailable = available;
        sPaying = paying;
        sOwned.clear();
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mSetupDone = sAvailable;
        listener.onIabSetupFinished(sAvailable ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not available."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        if (!mSetupDone) {
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "IAB helper is not set up."), null);
            return;
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."),
                new Inventory(new HashSet<String>(sOwned)));
    }

    /** Throws IllegalStateException where setup failed. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        if (!mSetupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: launchPurchaseFlow");
        if (!sPaying) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
                    "The purchase was not paid."), null);
            return;
        }
        sOwned.add(sku);
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
    }

    /** No store activity answers here, so no result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mSetupDone = false;
    }
}
