package com.brisanor.android.lcmn.billing.models;

import com.brisanor.android.lcmn.billing.util.PurchaseInfo;

/**
 * A store purchase as the content server wants it proven: the store's receipt and its signature.
 */
public class BillingTransaction {

    private final PurchaseInfo mPurchaseInfo;

    public BillingTransaction(PurchaseInfo purchaseInfo) {
        mPurchaseInfo = purchaseInfo;
    }

    /**
     * The order id, receipt and signature all come from the same PurchaseInfo, so the three always
     * describe one purchase.
     */
    public String getTransactionIdentifier() {
        return mPurchaseInfo.getOrderId();
    }

    /**
     * The receipt is passed on as the unaltered JSON text, so it still matches the signature from
     * getTransactionSignature.
     */
    public String getTransactionReceipt() {
        return mPurchaseInfo.getOriginalJson();
    }

    public String getTransactionSignature() {
        return mPurchaseInfo.getSignature();
    }
}
