/* STAND-IN for the billing helper's inventory: the products owned (see IabHelper). */
package cz.tomhol.iabv3;

import java.util.Set;

public class Inventory {

    private final Set<String> mOwned;

    Inventory(Set<String> owned) {
        mOwned = owned;
    }

    public boolean hasPurchase(String sku) {
        return mOwned.contains(sku);
    }
}
