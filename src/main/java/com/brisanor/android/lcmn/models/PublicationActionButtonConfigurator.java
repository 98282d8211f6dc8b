/*
 * Sets up a PriceActionButton for a publication's current action state: its style, its label and
 * what a tap does. The state comes from PublicationActionConfigurator.configure. Every case sets
 * the style only when the button is not accented, so an accented button keeps its style while its
 * text and callback still change. The tap handlers capture the publication and act later. They
 * start or cancel its download, show alerts, run a billing purchase or post a read event. Hidden
 * states clear the callback.
 */
package com.brisanor.android.lcmn.models;

import com.brisanor.android.cmn.ui.BaseActionButton;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.billing.BillingStore;
import com.brisanor.android.lcmn.events.PublicationReadEvent;
import com.brisanor.android.lcmn.managers.LibraryAnalyticsManager;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.SubscriptionInterval;
import com.brisanor.android.lcmn.models.database.SubscriptionType;
import com.brisanor.android.lcmn.stores.SubscriptionStore;
import com.brisanor.android.lcmn.ui.PriceActionButton;

import de.greenrobot.event.EventBus;

public class PublicationActionButtonConfigurator {

    // region Configuration

    public static void configure(final PriceActionButton priceActionButton, final Publication publication) {
        // The state is read once here. Each handler acts on that state and the captured values
        // until configure runs again.
        switch (PublicationActionConfigurator.configure(publication)) {
            case IS_PURCHASED:
                if(!priceActionButton.isAccented()) {
                    priceActionButton.setStyle(BaseActionButton.Style.BLACK);
                }
                priceActionButton.setText(R.string.Library_DownloadButton_Title);
                // Assigning tapCallback replaces any handler set by an earlier configure call.
                priceActionButton.tapCallback = new BaseActionButton.TapCallback() {
                    @Override
                    public void onTapHandler() {
                        publication.getDownloader().initiateDownload();
                    }
                };
                break;
            case IS_SANDBOX_WITH_PRICE:
                if(!priceActionButton.isAccented()) {
                    priceActionButton.setStyle(BaseActionButton.Style.RED);
                }
                priceActionButton.setBuyTitleWithPrice(publication.getPrice());
                priceActionButton.tapCallback = new BaseActionButton.TapCallback() {
                    @Override
                    public void onTapHandler() {
                        // The sandbox states only show alerts; no billing flow is started from
                        // them.
                        PublicationActionConfigurator.sandboxPurchaseConfirmationAlertForPublication(publication).show();
                    }
                };
                break;
            case IS_SANDBOX_UNAVAILABLE_PRICE:
                if(!priceActionButton.isAccented()) {
                    priceActionButton.setStyle(BaseActionButton.Style.RED);
                }
                priceActionButton.setText(R.string.Library_UnavailableButton_Title);
                priceActionButton.tapCallback = new BaseActionButton.TapCallback() {
                    @Override
                    public void onTapHandler() {
                        PublicationActionConfigurator.priceUnavailableAlertSandboxForPublication(publication).show();
                    }
                };
                break;
            case NO_SANDBOX_WITH_PRICE:
                if(!priceActionButton.isAccented()) {
                    priceActionButton.setStyle(BaseActionButton.Style.RED);
                }
                priceActionButton.setBuyTitleWithPrice(publication.getPrice());
                priceActionButton.tapCallback = new BaseActionButton.TapCallback() {
                    @Override
                    public void onTapHandler() {

                        // Only this state runs a real purchase through BillingStore.
                        BillingStore billingStore = LibraryCpgManager.getInstance().getEntity(BillingStore.class);
                        billingStore.launchPurchaseFlowForPublication(publication, new BillingStore.CompletionHandler() {
                            @Override
                            public void onSuccess() {
                                // The download starts only after the purchase succeeds. The
                                // purchase is then logged with the product identifier, name and
                                // price.
                                publication.getDownloader().initiateDownload();

                                // Log purchase
                                LibraryAnalyticsManager analyticsManager = LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class);
                                analyticsManager.logIssuePurchases(publication.getProductIdentifier(), publication.getName(), publication.getPrice());
                            }

                            @Override
                            public void onFailure() {
                            }
                        });
                    }
                };
                break;
            case UNAVAILABLE_PRICE:
                if(!priceActionButton.isAccented()) {
                    priceActionButton.setStyle(BaseActionButton.Style.BLACK);
                }
                priceActionButton.setText(R.string.Library_UnavailableButton_Title);
                priceActionButton.tapCallback = new BaseActionButton.TapCallback() {
                    @Override
                    public void onTapHandler() {
                        PublicationActionConfigurator.priceUnavailableAlertNonSandboxWithPublicationTitle(publication.getName()).show();
                    }
                };
                break;
            case MARKET_SUBSCRIPTIONS_CLEAR_FOR_SALE:
                if(!priceActionButton.isAccented()) {
                    priceActionButton.setStyle(BaseActionButton.Style.BLACK);
                }
                // This state shows the "soon" label and only offers a subscribe alert.
                priceActionButton.setText(R.string.Library_SoonButton_Title);
                priceActionButton.tapCallback = new BaseActionButton.TapCallback() {
                    @Override
                    public void onTapHandler() {
                        PublicationActionConfigurator.priceUnavailableSubscribeAlertNonSandboxWithPublicationTitle(publication.getName()).show();
                    }
                };
                break;
            case DOWNLOAD_VIA_SUBSCRIPTIONS:
                // The subscription interval is looked up once, for the publication's release date,
                // and the tap handler captures it.
                final SubscriptionInterval interval = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getActiveSubscriptionIntervalForDate(publication.getReleaseDate());
                if(!priceActionButton.isAccented()) {
                    priceActionButton.setStyle(BaseActionButton.Style.BLACK);
                }
                priceActionButton.setText(R.string.Library_DownloadButton_Title);
                priceActionButton.tapCallback = new BaseActionButton.TapCallback() {
                    @Override
                    public void onTapHandler() {
                        // A print subscription marks the purchase as EXTERNAL_SUBSCRIPTION; any
                        // other type marks it as MARKET_SUBSCRIPTION. The type is set before the
                        // download starts.
                        boolean isPrintSubscription = interval.getSubscription().getTypeEnum() == SubscriptionType.PRINT;

                        PurchaseType purchaseType = isPrintSubscription ? PurchaseType.EXTERNAL_SUBSCRIPTION : PurchaseType.MARKET_SUBSCRIPTION;
                        publication.setPurchaseTypeEnum(purchaseType);
                        publication.getDownloader().initiateDownload();
                    }
                };
                break;
            case FINISHED:
                if(!priceActionButton.isAccented()) {
                    priceActionButton.setStyle(BaseActionButton.Style.BLACK);
                }
                priceActionButton.setText(R.string.Library_ReadButton_Title);
                priceActionButton.tapCallback = new BaseActionButton.TapCallback() {
                    @Override
                    public void onTapHandler() {
                        // Opening the publication is left to whatever handles PublicationReadEvent
                        // on the default EventBus.
                        EventBus.getDefault().post(new PublicationReadEvent(publication));
                    }
                };
                break;
            case DOWNLOADING_OR_UNPACKING:
                if(!priceActionButton.isAccented()) {
                    priceActionButton.setStyle(BaseActionButton.Style.BLACK);
                }
                priceActionButton.setText(R.string.Library_CancelDownloadButton_Title);
                priceActionButton.tapCallback = new BaseActionButton.TapCallback() {
                    @Override
                    public void onTapHandler() {
                        publication.getDownloader().cancelDownload();
                    }
                };
                break;
            case DELETING:
                if(!priceActionButton.isAccented()) {
                    // No text is set in this state, so the button keeps its previous label while
                    // hidden.
                    priceActionButton.setStyle(BaseActionButton.Style.HIDDEN);
                }
                priceActionButton.tapCallback = null;
                break;
            case IS_FREE:
                if(!priceActionButton.isAccented()) {
                    priceActionButton.setStyle(BaseActionButton.Style.RED);
                }
                priceActionButton.setText(R.string.Library_BuyFreeButton_Title);
                priceActionButton.tapCallback = new BaseActionButton.TapCallback() {
                    @Override
                    public void onTapHandler() {
                        // FREE is recorded before the download starts, just as the subscription
                        // case sets its type first.
                        publication.setPurchaseTypeEnum(PurchaseType.FREE);
                        publication.getDownloader().initiateDownload();
                    }
                };
                break;
            // WAITING and PENDING share the hidden style with no tap handler.
            case WAITING:
            case PENDING:
                if(!priceActionButton.isAccented()) {
                    priceActionButton.setStyle(BaseActionButton.Style.HIDDEN);
                }
                priceActionButton.tapCallback = null;
                break;
            // Any other state leaves the button's style, text and callback unchanged.
            default:
                break;
        }
    }
    // endregion
}
