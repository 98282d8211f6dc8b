// Stand-in for the device's app store (Google Play) billing service, which needs the store app and
// Google's servers. It answers unpaid: it knows no price and lets no purchase through, unless a
// caller (a test) sets a price or lets the purchase of a product through.
package com.android.vending.billing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppStore {

    /** A purchase as the store reports it: its receipt (originalJson) and the receipt's signature. */
    public static class Purchase {
        public final String orderId;
        public final String productId;
        public final long purchaseTime;
        public final String originalJson;
        public final String signature;

        Purchase(String orderId, String productId, long purchaseTime) {
            this.orderId = orderId;
            this.productId = productId;
            this.purchaseTime = purchaseTime;
            this.originalJson = "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId + "\",\"purchaseTime\":" + purchaseTime + "}";
            try {
                // The signature is a SHA-256 digest in Base64 that anyone can recompute; Google
                // Play signs receipts with a private RSA key checked against the app's public key.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
                this.signature = Base64.encodeToString(digest, Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final AppStore INSTANCE = new AppStore();

    private final Map<String, String> mPrices = new HashMap<>();
    private final Set<String> mPurchasable = new HashSet<>();
    private final List<Purchase> mPurchases = new ArrayList<>();

    public static AppStore getInstance() {
        return INSTANCE;
    }

    /** The formatted prices of the products the store has a price for. */
    public synchronized Map<String, String> queryPrices(List<String> productIds) {
        Map<String, String> prices = new HashMap<>();
        for (String productId : productIds) {
            if (mPrices.containsKey(productId)) {
                prices.put(productId, mPrices.get(productId));
            }
        }
        return prices;
    }

    /** Null when the purchase does not go through. */
    public synchronized Purchase purchase(String productId) {
        if (!mPurchasable.contains(productId)) {
            return null;
        }
        Purchase purchase = new Purchase("order." + (mPurchases.size() + 1), productId, System.currentTimeMillis());
        mPurchases.add(purchase);
        return purchase;
    }

    /** The purchases this installation owns. */
    public synchronized List<Purchase> queryPurchases() {
        return new ArrayList<>(mPurchases);
    }

    public synchronized void setPrice(String productId, String formattedPrice) {
        mPrices.put(productId, formattedPrice);
    }

    public synchronized void allowPurchase(String productId) {
        mPurchasable.add(productId);
    }

    public synchronized void reset() {
        mPrices.clear();
        mPurchasable.clear();
        mPurchases.clear();
    }
}
