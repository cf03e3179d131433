/* STAND-IN for the billing helper's record of a purchase (see IabHelper). */
package cz.tomhol.iabv3;

public class Purchase {

    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
