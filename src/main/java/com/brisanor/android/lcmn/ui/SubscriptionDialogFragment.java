/*
 * Shows the subscription dialog: a banner image, a status line, a button to the Play store
 * subscription page, and, when no subscription is active, one buy row per subscription cleared for
 * sale. onCreateView builds the views and fills them through updateSubscriptionState. If the
 * fragment arguments name a subscription and none is active, that subscription's purchase starts
 * at once. The fragment listens on EventBus between onCreateView and onDestroyView, and billing
 * updates or restores redraw the state. A successful purchase is logged, closes the dialog with
 * success and posts a SubscriptionCloseEvent.
 */
package com.brisanor.android.lcmn.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisanor.android.cmn.ui.BaseActionButton;
import com.brisanor.android.cmn.ui.dialogs.BaseDialogFragment;
import com.brisanor.android.cmn.utils.ResourcesUtil;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.billing.BillingStore;
import com.brisanor.android.lcmn.events.BillingPurchasesRestoredEvent;
import com.brisanor.android.lcmn.events.BillingSubscriptionsUpdatedEvent;
import com.brisanor.android.lcmn.events.SubscriptionCloseEvent;
import com.brisanor.android.lcmn.managers.LibraryAnalyticsManager;
import com.brisanor.android.lcmn.models.database.Price;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.models.database.SubscriptionInterval;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * This dialog fragment shows information about library and its subscriptions
 */
public class SubscriptionDialogFragment extends BaseDialogFragment {

    /**
     * Holds one inflated row per subscription on sale. Rows are added by populateSubscriptionItem
     * and removed only by clearSubscriptionItems.
     */
    private LinearLayout contentGroup;
    /**
     * Both view fields stay null until onCreateView finds them, and updateSubscriptionState checks
     * for that before touching the views.
     */
    private TextView subscriptionInfoText;

    /**
     * Fragment arguments. Their "extra_schema_subscription_id" string names a subscription whose
     * purchase starts as soon as the view is created.
     */
    private Bundle mSchemaBundle;

    //region LifeCycle
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDialog() is null when the fragment is shown embedded rather than as a dialog, so the
        // window background is set only for a real dialog. A missing drawable keeps the default
        // background.
        if (this.getDialog() != null) {
            Drawable dialogBackground = (Drawable) ResourcesUtil.getResource(getContext(), "white_dialog_background", ResourcesUtil.Type.DRAWABLE);
            if (dialogBackground != null) {
                this.getDialog().getWindow().setBackgroundDrawable(dialogBackground);
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.subscription_dialog_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate or create dialog view
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // May be null when the fragment was created without arguments; the automatic purchase
        // below checks for that.
        mSchemaBundle = this.getArguments();

        // Set dialog background
        if(!getResources().getBoolean(R.bool.is_large_layout)) {
            hideActionBar();
            view.setBackgroundResource(R.drawable.white_dialog_background);
        }

        // Get subscription items group view
        contentGroup = (LinearLayout) view.findViewById(R.id.content_group);

        subscriptionInfoText = (TextView) view.findViewById(R.id.subscription_info_text_view);

        // Get banner image view
        ImageView bannerImageView = (ImageView) view.findViewById(R.id.banner_image);

        // Read banner image
        SubscriptionStore subscriptionStore = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
        Bitmap bannerImage = subscriptionStore.readSubscriptionBannerImage();
        // A missing banner is set to GONE so it takes no space, and passing null to setImageBitmap
        // clears any earlier image.
        bannerImageView.setVisibility(bannerImage == null ? View.GONE : View.VISIBLE);
        bannerImageView.setImageBitmap(bannerImage);

        BaseActionButton manageSubsButton = (BaseActionButton) view.findViewById(R.id.manage_subs_button);
        manageSubsButton.setStyle(BaseActionButton.Style.ACCENT);
        manageSubsButton.setText(R.string.Subscriptions_ManageButton_Title);

        manageSubsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an active subscription, the link opens the general subscription list of
                // the Play store account.
                String url = "https://play.google.com/store/account/subscriptions";
                SubscriptionStore subscriptionStore = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
                SubscriptionInterval subInterval = subscriptionStore.getActiveSubscriptionIntervalForDate(new Date());
                // With an active interval, the link gets package and sku query parameters. For
                // example, package com.example.app and product monthly give
                // "...subscriptions?package=com.example.app&sku=monthly", pointing at that one
                // subscription.
                if (subInterval != null) {
                    String productId = subInterval.getSubscription().getProductIdentifier();
                    String packageName = getContext().getPackageName();
                    url = "https://play.google.com/store/account/subscriptions?package="+packageName+"&sku="+productId;
                }

                // ACTION_VIEW with a web URL lets the system choose the app that opens the link.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        // Fill dialog view with data
        // -------------------------
        // Fill information about the latest subscription
        this.updateSubscriptionState();

        // Read again after updateSubscriptionState. The schema may start a purchase only when no
        // interval is active now.
        SubscriptionInterval subscriptionInterval = subscriptionStore.getActiveSubscriptionIntervalForDate(new Date());
        // Without an active subscription, launch purchase of the subscription requested by the schema
        if (subscriptionInterval == null && mSchemaBundle != null) {
            List<Subscription> subscriptions = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getMarketSubscriptionsClearedForSale();
            // Falls back to an empty string when the key is absent from the arguments.
            String schemaSubscriptionId = mSchemaBundle.getString("extra_schema_subscription_id", "");
            if (subscriptions != null) {
                for (final Subscription s : subscriptions) {
                    // The match ignores case, and the break makes sure only the first matching
                    // subscription starts a purchase flow.
                    if (schemaSubscriptionId.equalsIgnoreCase(s.getProductIdentifier())) {
                        this.launchPurchaseFlowForSubscription(s);
                        break;
                    }
                }
            }
        }

        // Registered here and unregistered in onDestroyView, so events reach this fragment only
        // while its views exist.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    //endregion

    //region EventBus Events processing

    /**
     * Executes in UI thread after subscriptions are updated by billing manager
     *
     * @param event launched after updating of subscriptions
     */
    public final void onEventMainThread(BillingSubscriptionsUpdatedEvent event) {
        // Delivered on the main thread, so the views can be updated directly.
        this.updateSubscriptionState();
    }

    /**
     * Executes in UI thread after automatic restoring of subscriptions by billing manager
     *
     * @param event launched after restoring of subscriptions
     */
    public final void onEventMainThread(BillingPurchasesRestoredEvent event) {
        // Restored purchases may make a subscription active, so the same redraw runs.
        this.updateSubscriptionState();
    }

    //endregion

    //region UI update

    /**
     * Updates information about active subscription.
     * Updates list of available subscriptions.
     */
    protected void updateSubscriptionState() {

        // Check if views are ready
        if (subscriptionInfoText == null || contentGroup  == null) {
            // Returns early when called before onCreateView has found the views.
            return;
        }

        // Update information about active subscription
        SubscriptionStore store = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
        SubscriptionInterval subscriptionInterval = store.getActiveSubscriptionIntervalForDate(new Date());
        // An active subscription removes every buy row, so only the status text is shown.
        if (subscriptionInterval != null) {
            this.clearSubscriptionItems();
            String infoTemplate = getResources().getString(R.string.SubscriptionStatus_ActivePrintSubscription_Text);
            subscriptionInfoText.setText(infoTemplate);
        } else {
            // With no active subscription, the status text is shown together with one row per
            // subscription cleared for sale.
            String infoTemplate = getResources().getString(R.string.SubscriptionStatus_NoActiveSubscription_Text);
            subscriptionInfoText.setText(infoTemplate);
            // Update available subscriptions
            this.populateSupscriptionItems();
        }
    }

    /**
     * Return subscriptions date format according to system settings
     * @return DateFormat can be used to present subscription date
     */
    protected DateFormat getDateFormat(){
        // Uses the date pattern from system settings. An empty or null pattern falls back to the
        // medium date format of the application context.
        String pattern = Settings.System.getString(getActivity().getContentResolver(), Settings.System.DATE_FORMAT);
        if (TextUtils.isEmpty(pattern)) {
            return android.text.format.DateFormat.getMediumDateFormat(getActivity().getApplicationContext());
        } else {
            return new SimpleDateFormat(pattern);
        }
    }

    /**
     * Clear subscription date/buy item views from subscription dialog
     */
    protected void clearSubscriptionItems(){
        this.contentGroup.removeAllViews();
    }

    /**
     * Fill subscription items to dialog
     */
    protected void populateSupscriptionItems(){
        SubscriptionStore subscriptionStore = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
        List<Subscription> subscriptions = subscriptionStore.getMarketSubscriptionsClearedForSale();
        // A null list adds no rows and leaves any existing rows in place.
        if (subscriptions == null) {
            return;
        }

        for (final Subscription s : subscriptions) {
            this.populateSubscriptionItem(s);
        }
    }

    protected void populateSubscriptionItem(final Subscription subscription){
        final Activity activity = getActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so the row joins the dialog only through the addView call at
        // the end.
        View subView = inflater.inflate(R.layout.subscription_item_layout, null);

        TextView name = (TextView) subView.findViewById(R.id.subscriptionDateText);
        String subscrpName = getSubscriptionType(subscription);
        name.setText(subscrpName);

        // The row layout's subscriptionButton must be a PriceActionButton, or this cast throws.
        final PriceActionButton button = (PriceActionButton) subView.findViewById(R.id.subscriptionButton);
        button.setStyle(BaseActionButton.Style.ACCENT);
        Price price = subscription.getPrice();
        // Only a known price gets a buy title and a click listener. Without a price, the button
        // just reads as unavailable and does nothing when tapped.
        if (price != null) {
            button.setBuyTitleWithPrice(price);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchPurchaseFlowForSubscription(subscription);
                }
            });
        } else {
            button.setText(getResources().getString(R.string.Library_UnavailableButton_Title));
        }
        contentGroup.addView(subView);
    }

    private String getSubscriptionType(Subscription subscription){
        // The resource name is built from the type. For example, a type whose toString is Monthly
        // looks up SubscriptionNameMonthly. If no such string exists, getIdentifier returns 0 and
        // getString throws Resources.NotFoundException.
        String typeName = "SubscriptionName" + subscription.getTypeEnum().toString();
        int resId =  getResources().getIdentifier(typeName, "string", getActivity().getPackageName());
        return getResources().getString(resId);
    }

    //endregion


    //region Purchase flow processing

    /**
     * Launch purchase flow for the subscription and log the purchase on success.
     *
     * @param subscription the subscription current user would like to purchase
     */
    private void launchPurchaseFlowForSubscription(final Subscription subscription) {
        // BillingStore runs the purchase and reports back through the handler.
        LibraryCpgManager.getInstance().getEntity(BillingStore.class).launchPurchaseFlowForSubscription(subscription, new BillingStore.CompletionHandler() {
            @Override
            public void onSuccess() {
                LibraryAnalyticsManager analyticsManager =LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class);
                // Logs the title's name, the localized type name and the price, then closes with
                // success.
                analyticsManager.logSubscriptionPurchase(subscription.getTitle().getName(), getSubscriptionType(subscription), subscription.getPrice());
                close(true);
            }

            @Override
            public void onFailure() {

            }
        });
    }

    //endregion

    @Override
    public void close(boolean isSuccess) {
        // The base class closes first. SubscriptionCloseEvent is posted only when isSuccess is
        // true, as after a completed purchase.
        super.close(isSuccess);
        if(isSuccess){
            EventBus.getDefault().post(new SubscriptionCloseEvent());
        }
    }
}
