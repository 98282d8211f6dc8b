/*
 * Holds the application-wide settings record that the sync layer downloads, and copies server JSON
 * into its fields through updateWithJSONObject. Each key is copied only when the JSON has it, so a
 * partial payload leaves the other settings as they were. The subscriptionBanner key is not kept
 * here; it is passed on to the subscription store held by the LibraryCpgManager singleton. The
 * static getDao gives access to the stored rows. getSyncCollectionIdentifier and
 * getSyncElementIdentifier return the identifiers used for this entity.
 */
package com.brisanor.android.lcmn.models.database;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One synced entity carrying global settings. The recordId, modificationDate and deletedLogical
 * accessors override members of BasicSyncEntity. The rest are plain bean properties.
 */
public class ApplicationConfiguration extends BasicSyncEntity {

    /**
     * Boxed so it can be null, which it is after the no-argument constructor until setId or the
     * full constructor sets it.
     */
    private Long id;
    /**
     * Primitive, so it reads 0 rather than null until set. updateWithJSONObject never writes it.
     */
    private long recordId;
    private java.util.Date modificationDate;
    /**
     * Nullable Boolean. updateWithJSONObject never touches it, so it changes only through
     * setDeletedLogical or a constructor.
     */
    private Boolean deletedLogical;
    private String flurryKey;
    private String gaKey;
    /**
     * Filled from the JSON key "guest_username", not "guestUsername"; guestPassword likewise comes
     * from "guest_password".
     */
    private String guestUsername;
    private String guestPassword;
    private String loginActionButtonType;
    private String loginActionButtonURL;
    private Boolean tourAtFirstLaunch;
    private String resourcesZipPath;
    private String httpReferer;
    private String shareEmailBody;
    private String appStoreApplicationURL;
    /**
     * Filled from the JSON key "whitelabeled", without the "is" prefix the field and its accessors
     * carry.
     */
    private Boolean isWhitelabeled;
    private String feedbackCustomEmail;
    private Boolean feedbackEnabled;
    private Boolean coverflowEnabled;
    private String createAccountURL;
    private String infoXML;
    private String libraryBannerScript;
    private String loginServiceURL;
    private String magazinePopoutBannerScript;
    private Boolean subscriptionIntervalsEnabled;
    /**
     * Boxed Long so that a missing value stays null; it is read with getLong when the JSON has
     * "pianoServiceId".
     */
    private Long pianoServiceId;
    private String loginTitle;

    /**
     * Leaves every field at its default: null for object fields and 0 for recordId.
     */
    public ApplicationConfiguration() {
    }

    /**
     * Sets only the id; every other object field stays null and recordId stays 0.
     */
    public ApplicationConfiguration(Long id) {
        this.id = id;
    }

    /**
     * Assigns all 27 values in declaration order with no checks, so nulls and any recordId are
     * stored as given. Keep the parameter order in step with the fields when adding a column.
     */
    public ApplicationConfiguration(Long id, long recordId, Date modificationDate, Boolean deletedLogical, String flurryKey, String gaKey, String guestUsername, String guestPassword, String loginActionButtonType, String loginActionButtonURL, Boolean tourAtFirstLaunch, String resourcesZipPath, String httpReferer, String shareEmailBody, String appStoreApplicationURL, Boolean isWhitelabeled, String feedbackCustomEmail, Boolean feedbackEnabled, Boolean coverflowEnabled, String createAccountURL, String infoXML, String libraryBannerScript, String loginServiceURL, String magazinePopoutBannerScript, Boolean subscriptionIntervalsEnabled, Long pianoServiceId, String loginTitle) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.flurryKey = flurryKey;
        this.gaKey = gaKey;
        this.guestUsername = guestUsername;
        this.guestPassword = guestPassword;
        this.loginActionButtonType = loginActionButtonType;
        this.loginActionButtonURL = loginActionButtonURL;
        this.tourAtFirstLaunch = tourAtFirstLaunch;
        this.resourcesZipPath = resourcesZipPath;
        this.httpReferer = httpReferer;
        this.shareEmailBody = shareEmailBody;
        this.appStoreApplicationURL = appStoreApplicationURL;
        this.isWhitelabeled = isWhitelabeled;
        this.feedbackCustomEmail = feedbackCustomEmail;
        this.feedbackEnabled = feedbackEnabled;
        this.coverflowEnabled = coverflowEnabled;
        this.createAccountURL = createAccountURL;
        this.infoXML = infoXML;
        this.libraryBannerScript = libraryBannerScript;
        this.loginServiceURL = loginServiceURL;
        this.magazinePopoutBannerScript = magazinePopoutBannerScript;
        this.subscriptionIntervalsEnabled = subscriptionIntervalsEnabled;
        this.pianoServiceId = pianoServiceId;
        this.loginTitle = loginTitle;
    }




    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Returns the primitive field, so an unset record reads as 0 and never null.
     */
    @Override
    public long getRecordId() {
        return recordId;
    }

    @Override
    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    @Override
    public java.util.Date getModificationDate() {
        return modificationDate;
    }

    @Override
    public void setModificationDate(java.util.Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    /**
     * May return null, so a caller that unboxes it to boolean must handle that case.
     */
    @Override
    public Boolean getDeletedLogical() {
        return deletedLogical;
    }

    @Override
    public void setDeletedLogical(Boolean deletedLogical) {
        this.deletedLogical = deletedLogical;
    }

    public String getFlurryKey() {
        return flurryKey;
    }

    public void setFlurryKey(String flurryKey) {
        this.flurryKey = flurryKey;
    }

    public String getGaKey() {
        return gaKey;
    }

    public void setGaKey(String gaKey) {
        this.gaKey = gaKey;
    }

    public String getGuestUsername() {
        return guestUsername;
    }

    public void setGuestUsername(String guestUsername) {
        this.guestUsername = guestUsername;
    }

    public String getGuestPassword() {
        return guestPassword;
    }

    public void setGuestPassword(String guestPassword) {
        this.guestPassword = guestPassword;
    }

    public String getLoginActionButtonType() {
        return loginActionButtonType;
    }

    public void setLoginActionButtonType(String loginActionButtonType) {
        this.loginActionButtonType = loginActionButtonType;
    }

    public String getLoginActionButtonURL() {
        return loginActionButtonURL;
    }

    public void setLoginActionButtonURL(String loginActionButtonURL) {
        this.loginActionButtonURL = loginActionButtonURL;
    }

    public Boolean getTourAtFirstLaunch() {
        return tourAtFirstLaunch;
    }

    public void setTourAtFirstLaunch(Boolean tourAtFirstLaunch) {
        this.tourAtFirstLaunch = tourAtFirstLaunch;
    }

    public String getResourcesZipPath() {
        return resourcesZipPath;
    }

    public void setResourcesZipPath(String resourcesZipPath) {
        this.resourcesZipPath = resourcesZipPath;
    }

    public String getHttpReferer() {
        return httpReferer;
    }

    public void setHttpReferer(String httpReferer) {
        this.httpReferer = httpReferer;
    }

    public String getShareEmailBody() {
        return shareEmailBody;
    }

    public void setShareEmailBody(String shareEmailBody) {
        this.shareEmailBody = shareEmailBody;
    }

    public String getAppStoreApplicationURL() {
        return appStoreApplicationURL;
    }

    public void setAppStoreApplicationURL(String appStoreApplicationURL) {
        this.appStoreApplicationURL = appStoreApplicationURL;
    }

    public Boolean getIsWhitelabeled() {
        return isWhitelabeled;
    }

    public void setIsWhitelabeled(Boolean isWhitelabeled) {
        this.isWhitelabeled = isWhitelabeled;
    }

    public String getFeedbackCustomEmail() {
        return feedbackCustomEmail;
    }

    public void setFeedbackCustomEmail(String feedbackCustomEmail) {
        this.feedbackCustomEmail = feedbackCustomEmail;
    }

    public Boolean getFeedbackEnabled() {
        return feedbackEnabled;
    }

    public void setFeedbackEnabled(Boolean feedbackEnabled) {
        this.feedbackEnabled = feedbackEnabled;
    }

    public Boolean getCoverflowEnabled() {
        return coverflowEnabled;
    }

    public void setCoverflowEnabled(Boolean coverflowEnabled) {
        this.coverflowEnabled = coverflowEnabled;
    }

    public String getCreateAccountURL() {
        return createAccountURL;
    }

    public void setCreateAccountURL(String createAccountURL) {
        this.createAccountURL = createAccountURL;
    }

    public String getInfoXML() {
        return infoXML;
    }

    public void setInfoXML(String infoXML) {
        this.infoXML = infoXML;
    }

    public String getLibraryBannerScript() {
        return libraryBannerScript;
    }

    public void setLibraryBannerScript(String libraryBannerScript) {
        this.libraryBannerScript = libraryBannerScript;
    }

    public String getLoginServiceURL() {
        return loginServiceURL;
    }

    public void setLoginServiceURL(String loginServiceURL) {
        this.loginServiceURL = loginServiceURL;
    }

    public String getMagazinePopoutBannerScript() {
        return magazinePopoutBannerScript;
    }

    public void setMagazinePopoutBannerScript(String magazinePopoutBannerScript) {
        this.magazinePopoutBannerScript = magazinePopoutBannerScript;
    }

    public Boolean getSubscriptionIntervalsEnabled() {
        return subscriptionIntervalsEnabled;
    }

    public void setSubscriptionIntervalsEnabled(Boolean subscriptionIntervalsEnabled) {
        this.subscriptionIntervalsEnabled = subscriptionIntervalsEnabled;
    }

    public Long getPianoServiceId() {
        return pianoServiceId;
    }

    public void setPianoServiceId(Long pianoServiceId) {
        this.pianoServiceId = pianoServiceId;
    }

    public String getLoginTitle() {
        return loginTitle;
    }

    public void setLoginTitle(String loginTitle) {
        this.loginTitle = loginTitle;
    }

    /**
     * Each key is guarded by has(), so absent keys leave their fields untouched, and a key present
     * with a wrong type throws JSONException. Keys are read in order, so a throw partway through
     * keeps the fields already assigned and skips the rest, including the banner. The session
     * argument is not read here.
     */
    @Override
    public Boolean updateWithJSONObject(JSONObject jsonObject, DaoSession session) throws JSONException {

        // String keys go through getString, which fails with JSONException only when the key's
        // value cannot be given as a string.
        if(jsonObject.has("flurryKey")) { flurryKey = jsonObject.getString("flurryKey"); }
        if(jsonObject.has("httpReferer")) { httpReferer = jsonObject.getString("httpReferer"); }
        if(jsonObject.has("shareEmailBody")) { shareEmailBody = jsonObject.getString("shareEmailBody"); }
        if(jsonObject.has("appStoreApplicationURL")) { appStoreApplicationURL = jsonObject.getString("appStoreApplicationURL"); }
        if(jsonObject.has("infoXML")) { infoXML = jsonObject.getString("infoXML"); }
        // getBoolean takes a JSON boolean or the strings "true" and "false" in any case. Any other
        // value, such as 1, throws JSONException.
        if(jsonObject.has("coverflowEnabled")) { coverflowEnabled = jsonObject.getBoolean("coverflowEnabled"); }
        if(jsonObject.has("loginServiceURL")) { loginServiceURL = jsonObject.getString("loginServiceURL"); }
        if(jsonObject.has("createAccountURL")) { createAccountURL = jsonObject.getString("createAccountURL"); }
        if(jsonObject.has("libraryBannerScript")) { libraryBannerScript = jsonObject.getString("libraryBannerScript"); }
        if(jsonObject.has("magazinePopoutBannerScript")) { magazinePopoutBannerScript = jsonObject.getString("magazinePopoutBannerScript"); }
        if(jsonObject.has("subscriptionIntervalsEnabled")) { subscriptionIntervalsEnabled = jsonObject.getBoolean("subscriptionIntervalsEnabled"); }
        if(jsonObject.has("feedbackCustomEmail")) { feedbackCustomEmail = jsonObject.getString("feedbackCustomEmail"); }
        if(jsonObject.has("feedbackEnabled")) { feedbackEnabled = jsonObject.getBoolean("feedbackEnabled"); }
        // The JSON key and the field name differ here, so a search for "isWhitelabeled" in server
        // payloads will not find it.
        if(jsonObject.has("whitelabeled")) { isWhitelabeled = jsonObject.getBoolean("whitelabeled"); }
        if(jsonObject.has("gaKey")) { gaKey = jsonObject.getString("gaKey"); }
        // Snake-case keys, unlike the camel-case keys around them.
        if(jsonObject.has("guest_username")) { guestUsername = jsonObject.getString("guest_username"); }
        if(jsonObject.has("guest_password")) { guestPassword = jsonObject.getString("guest_password"); }
        if(jsonObject.has("loginActionButtonType")) { loginActionButtonType = jsonObject.getString("loginActionButtonType"); }
        if(jsonObject.has("loginActionButtonURL")) { loginActionButtonURL = jsonObject.getString("loginActionButtonURL"); }
        if(jsonObject.has("tourAtFirstLaunch")) { tourAtFirstLaunch = jsonObject.getBoolean("tourAtFirstLaunch"); }
        if(jsonObject.has("resourcesZipPath")) { resourcesZipPath = jsonObject.getString("resourcesZipPath"); }
        // getLong takes a number or a numeric string; a fractional value such as 12.7 is cut to
        // 12.
        if(jsonObject.has("pianoServiceId")) { pianoServiceId = jsonObject.getLong("pianoServiceId"); }
        if(jsonObject.has("loginTitle")) { loginTitle = jsonObject.getString("loginTitle"); }

        // Checked after every field, so this store call happens only if all earlier reads
        // succeeded. The banner string goes to SubscriptionStore and no field of this entity keeps
        // it.
        if (jsonObject.has("subscriptionBanner")) {
            LibraryCpgManager
                    .getInstance()
                    .getEntity(SubscriptionStore.class)
                    .storeSubscriptionBannerImage(jsonObject.getString("subscriptionBanner"));
        }

        // Returns true on every path that does not throw, so a false result never comes from this
        // override.
        return true;
    }

    /**
     * Looks up the session on each call through the LibraryCpgManager singleton and
     * LibraryPersistentStore. The store must be registered and open before this is called.
     */
    public static ApplicationConfigurationDao getDao()
    {
        // Uses the readable session, so a caller that saves through this DAO relies on that
        // session also allowing writes.
        return LibraryCpgManager
                .getInstance()
                .getEntity(LibraryPersistentStore.class)
                .getReadableSession()
                .getApplicationConfigurationDao();
    }

    /**
     * Returns null on every call, so code that reads this identifier must accept null for this
     * entity.
     */
    public static String getSyncCollectionIdentifier()
    {
        return null; // app has no collection
    }

    /**
     * Fixed identifier for this entity's single element; it matches no JSON key read in
     * updateWithJSONObject.
     */
    public static String getSyncElementIdentifier()
    {
        return "app";
    }

}
