/*
 * Fetches prices and purchases from the device's app store and writes the results into the library
 * database and the application preferences. Price updates store each product's price string in a
 * Price row of every publication or subscription with that product identifier. The two purchase
 * flows and the restore on construction all go through recordPurchase, which saves the receipt
 * with PersistenceProvider and then either adds a subscription interval or marks the matching
 * publications as market purchases. Subscription changes, the restore and the end of
 * initialisation are announced on the default EventBus.
 */
package com.brisanor.android.lcmn.billing;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.AppStore;
import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.lcmn.billing.models.BillingTransaction;
import com.brisanor.android.lcmn.billing.util.PurchaseInfo;
import com.brisanor.android.lcmn.events.BillingPurchasesRestoredEvent;
import com.brisanor.android.lcmn.events.BillingStoreFinishedInitialisatoinEvent;
import com.brisanor.android.lcmn.events.BillingSubscriptionsUpdatedEvent;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Price;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PurchaseState;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.models.database.SubscriptionInterval;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prices and purchases from the device's app store. Prices are kept as Price rows of the
 * publications and subscriptions they belong to; the store's receipts are kept by the persistence
 * provider for the download requests.
 */
public class BillingStore extends AbstractEntity {

    /**
     * In updateProductPrices, PUBS writes prices to publications; any other value writes them to
     * subscriptions.
     */
    public enum ProductPricesType {
        PUBS,
        SUBS
    }

    /**
     * Price updates report through onSuccess(int), purchase flows through onSuccess().
     */
    public static abstract class CompletionHandler {
        public void onSuccess() {
        }

        /**
         * Falls back to onSuccess(), so a handler that overrides only onSuccess() is also told
         * when a price update finishes.
         */
        public void onSuccess(int numberOfUnfetchedProductIds) {
            onSuccess();
        }

        public abstract void onFailure();
    }

    private final AppStore mAppStore = AppStore.getInstance();
    /**
     * An inner-class instance, so its preferences come from this store's entity provider.
     */
    private final PersistenceProvider mPersistenceProvider = new PersistenceProvider();

    public BillingStore(IAbstractEntityProvider entityProvider) {
        super(entityProvider);
        // As with a store connection, initialisation finishes later on the main thread, once this
        // store has been handed out to the listeners of its events.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                restorePurchases();
                EventBus.getDefault().post(new BillingStoreFinishedInitialisatoinEvent(true));
            }
        });
    }

    public PersistenceProvider getPersistenceProvider() {
        return mPersistenceProvider;
    }

    /**
     * The store answers for all the products at once; a product it has no price for cannot be
     * fetched, so none is left unfetched.
     */
    public void updateProductPrices(List<String> productIds, ProductPricesType type, CompletionHandler handler) {
        // One writable session is used for every read and write below, so each batch update runs
        // in the session its rows were loaded from.
        DaoSession session = getProvider().getEntity(LibraryPersistentStore.class).getWritableSession();
        // Each entry maps a product identifier to a price string. A requested identifier without
        // an entry gets no loop pass, so its rows keep their old price.
        for (Map.Entry<String, String> productPrice : mAppStore.queryPrices(productIds).entrySet()) {
            if (type == ProductPricesType.PUBS) {
                PublicationStore publicationStore = getProvider().getEntity(PublicationStore.class);
                // Several publications can share one product identifier, and each keeps its own
                // Price row.
                List<Publication> publications = publicationStore.getAllPublicationsWithProductIdentifier(productPrice.getKey(), session);
                for (Publication publication : publications) {
                    // savePrice reuses the row's existing Price, so it is replaced in place rather
                    // than duplicated.
                    publication.setPrice(savePrice(publication.getPrice(), productPrice.getValue(), session));
                }
                publicationStore.updatePublicationsInTransaction(publications, session);
            } else {
                SubscriptionStore subscriptionStore = getProvider().getEntity(SubscriptionStore.class);
                List<Subscription> subscriptions = subscriptionStore.getAllSubscriptionsWithProductIdentifier(productPrice.getKey(), session);
                for (Subscription subscription : subscriptions) {
                    subscription.setPrice(savePrice(subscription.getPrice(), productPrice.getValue(), session));
                }
                subscriptionStore.updateSubscriptionsInTransaction(subscriptions, session);
            }
        }
        // Always reports zero unfetched products, and only after every returned entry has been
        // written.
        handler.onSuccess(0);
    }

    public void launchPurchaseFlowForPublication(Publication publication, CompletionHandler handler) {
        AppStore.Purchase purchase = mAppStore.purchase(publication.getProductIdentifier());
        // A null purchase means the flow did not complete: no receipt is saved and nothing is
        // marked.
        if (purchase == null) {
            handler.onFailure();
            return;
        }
        recordPurchase(purchase);
        // The passed instance is marked and saved as well as the rows recordPurchase loads by
        // product identifier, so the caller's object carries the new purchase type.
        publication.setPurchaseTypeEnum(PurchaseType.MARKET_NON_CONSUMABLE);
        publication.update();
        handler.onSuccess();
    }

    public void launchPurchaseFlowForSubscription(Subscription subscription, CompletionHandler handler) {
        AppStore.Purchase purchase = mAppStore.purchase(subscription.getProductIdentifier());
        if (purchase == null) {
            handler.onFailure();
            return;
        }
        recordPurchase(purchase);
        // Posted after recordPurchase, so listeners already see the new interval.
        EventBus.getDefault().post(new BillingSubscriptionsUpdatedEvent());
        handler.onSuccess();
    }

    private Price savePrice(Price price, String value, DaoSession session) {
        if (price == null) {
            price = new Price();
        }
        price.setValue(value);
        price.setIsDirty(false);
        // insertOrReplace inserts a new Price and overwrites an existing one under its key.
        session.getPriceDao().insertOrReplace(price);
        return price;
    }

    /**
     * Purchases the store still holds are recorded again; when it holds no subscription, the
     * market subscription intervals are dropped.
     */
    private void restorePurchases() {
        boolean subscriptionFound = false;
        for (AppStore.Purchase purchase : mAppStore.queryPurchases()) {
            // The non-short-circuit |= records every purchase and keeps the flag true once any
            // purchase is a subscription. For example, purchases of publication, subscription,
            // publication give false, true, true.
            subscriptionFound |= recordPurchase(purchase);
        }
        if (!subscriptionFound) {
            // Reached only when none of the store's purchases matched a subscription.
            getProvider().getEntity(SubscriptionStore.class).deleteAllSubscriptionIntervalsBecouseWeDidNotFoundAnyPurchasedSubscriptionWhenRestoringHACK();
        }
        EventBus.getDefault().post(new BillingPurchasesRestoredEvent());
    }

    /**
     * Keeps the receipt and marks what was bought: a subscription gets the interval the purchase
     * pays for, publications become market purchases. Returns true for a subscription.
     */
    private boolean recordPurchase(AppStore.Purchase purchase) {
        // The receipt is saved before any lookup, so it is kept even when the product matches
        // neither a subscription nor a publication.
        BillingTransaction transaction = mPersistenceProvider.saveTransaction(new PurchaseInfo(purchase.orderId,
                purchase.productId, purchase.purchaseTime, purchase.originalJson, purchase.signature));

        // A subscription match returns early, so publications with the same product identifier are
        // not marked.
        Subscription subscription = getProvider().getEntity(SubscriptionStore.class).getSubscriptionWithProductIdentifier(purchase.productId);
        if (subscription != null) {
            // purchaseTime is in milliseconds since the epoch. The interval runs from then to the
            // end computed from the subscription type.
            Date from = new Date(purchase.purchaseTime);
            SubscriptionInterval interval = subscription.addSubscriptionInterval(from, getEndOfSubscriptionPeriod(subscription, from));
            interval.setBillingTransactionIdentifier(transaction.getTransactionIdentifier());
            interval.setPurchaseState(PurchaseState.PURCHASED.toInt());
            interval.update();
            return true;
        }

        PublicationStore publicationStore = getProvider().getEntity(PublicationStore.class);
        for (Publication publication : publicationStore.getAllPublicationsWithProductIdentifier(purchase.productId)) {
            publication.setPurchaseTypeEnum(PurchaseType.MARKET_NON_CONSUMABLE);
            publication.update();
        }
        return false;
    }

    /**
     * Calendar.add clamps the day to the month's length. A start on the 31st plus ONE_MONTH ends
     * on the last day of a 30-day month.
     */
    private static Date getEndOfSubscriptionPeriod(Subscription subscription, Date from) {
        Calendar end = Calendar.getInstance();
        end.setTime(from);
        switch (subscription.getTypeEnum()) {
            case ONE_WEEK:
                end.add(Calendar.WEEK_OF_YEAR, 1);
                break;
            case ONE_MONTH:
                end.add(Calendar.MONTH, 1);
                break;
            case TWO_MONTHS:
                end.add(Calendar.MONTH, 2);
                break;
            case THREE_MONTHS:
                end.add(Calendar.MONTH, 3);
                break;
            case SIX_MONTHS:
                end.add(Calendar.MONTH, 6);
                break;
            // Any type not listed gets a one-year period.
            default:
                end.add(Calendar.YEAR, 1);
                break;
        }
        return end.getTime();
    }

    /**
     * Keeps the store's receipts in the application preferences, as they are not part of the
     * library database.
     */
    public class PersistenceProvider {

        /**
         * Each receipt's JSON is stored under this prefix plus its order id.
         */
        private static final String TRANSACTION_KEY_PREFIX = "billing_transaction_";
        /**
         * Stores the order id of the newest receipt per product. A later purchase of the same
         * product overwrites this pointer, but earlier receipts stay stored under their own keys.
         */
        private static final String LATEST_TRANSACTION_KEY_PREFIX = "billing_latest_transaction_";

        public BillingTransaction getLatestTransactionForProductIdentifier(String productIdentifier) {
            // Resolves the product's latest order id, then loads that receipt; the result is null
            // when no receipt is found.
            return getTransactionWithIdentifier(getSharedPreferences().getString(LATEST_TRANSACTION_KEY_PREFIX + productIdentifier, null));
        }

        /**
         * Returns null when no receipt is kept under the identifier.
         */
        public BillingTransaction getTransactionWithIdentifier(String transactionIdentifier) {
            String json = getSharedPreferences().getString(TRANSACTION_KEY_PREFIX + transactionIdentifier, null);
            if (json == null) {
                return null;
            }
            try {
                JSONObject transaction = new JSONObject(json);
                // orderId, productId, purchaseTime and originalJson are required, and a missing
                // one throws JSONException, which gives null. The signature is optional and reads
                // as null when absent.
                return new BillingTransaction(new PurchaseInfo(transaction.getString("orderId"), transaction.getString("productId"),
                        transaction.getLong("purchaseTime"), transaction.getString("originalJson"), transaction.optString("signature", null)));
            } catch (JSONException e) {
                return null;
            }
        }

        BillingTransaction saveTransaction(PurchaseInfo purchaseInfo) {
            JSONObject transaction = new JSONObject();
            try {
                transaction.put("orderId", purchaseInfo.getOrderId());
                transaction.put("productId", purchaseInfo.getProductId());
                transaction.put("purchaseTime", purchaseInfo.getPurchaseTime());
                transaction.put("originalJson", purchaseInfo.getOriginalJson());
                // With org.json, putting a null value removes the key, so a purchase without a
                // signature is stored without one. The optString read above handles that case.
                transaction.put("signature", purchaseInfo.getSignature());
            } catch (JSONException e) {
                // The checked exception is rethrown unchecked, so callers need no handler.
                throw new IllegalArgumentException(e);
            }
            // Both keys are written in one edit. apply() commits to memory at once and writes to
            // disk in the background.
            getSharedPreferences().edit()
                    .putString(TRANSACTION_KEY_PREFIX + purchaseInfo.getOrderId(), transaction.toString())
                    .putString(LATEST_TRANSACTION_KEY_PREFIX + purchaseInfo.getProductId(), purchaseInfo.getOrderId())
                    .apply();
            // Wraps the given purchase info directly rather than reading back the stored JSON.
            return new BillingTransaction(purchaseInfo);
        }

        private SharedPreferences getSharedPreferences() {
            return getProvider().getSharedPreferences();
        }
    }
}
