/*
 * Holds one purchase record: order id, product id, purchase time, the raw JSON and its signature,
 * all set at construction. The fields are package-private, so classes in this package can read and
 * write them directly. Outside the package, only the order id can be changed, through setOrderId.
 */
package com.brisanor.android.lcmn.billing.util;

public class PurchaseInfo {

    String mOrderId;
    String mProductId;
    long mPurchaseTime;
    String mOriginalJson;
    String mSignature;

    public PurchaseInfo(String mOrderId, String mProductId, long mPurchaseTime, String mOriginalJson, String mSignature) {
        this.mOrderId = mOrderId;
        this.mProductId = mProductId;
        this.mPurchaseTime = mPurchaseTime;
        this.mOriginalJson = mOriginalJson;
        this.mSignature = mSignature;
    }

    /**
     * Records built here have a null signature, so getSignature returns null for them.
     */
    public PurchaseInfo(String orderId, String productId, long purchaseTime, String originalJson) {
        this(orderId, productId, purchaseTime, originalJson, null);
    }

    public String getOrderId() {
        return mOrderId;
    }

    public void setOrderId(String orderId) {
        mOrderId = orderId;
    }

    public String getProductId() {
        return mProductId;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
