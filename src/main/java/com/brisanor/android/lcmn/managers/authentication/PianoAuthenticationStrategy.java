/*
 * Interprets a Piano login result. LOGGED triggers a user-packages request for a configured
 * service id, fills the subscription intervals and reports LOGIN_SUCCEDED. ERROR reports
 * INVALID_LOGIN, and any other value reports UNDEFINED_CUSTOM_ACTION. Two asynchronous steps are
 * chained: first the data provider, then the packages request. ProcessHandler carries the outcome
 * back so that authenticationResult is set just before the completion handler receives
 * processError. When intervals are disabled in the configuration, an active subscription yields
 * one unlimited interval; otherwise each subscription becomes its own dated interval.
 */
package com.brisanor.android.lcmn.managers.authentication;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.stores.ConfigurationStore;

import eu.obrarix.Piano;
import eu.obrarix.data.Subscription;
import eu.obrarix.data.UserPackage;
import eu.obrarix.exceptions.PianoInvalidArgumentsException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PianoAuthenticationStrategy extends AuthenticationStrategy {

	// ------------------------------------------------------------
	// Private Interfaces
	// ------------------------------------------------------------
	private interface ProcessHandler {
		/**
		 * Lets processResponseWithResponseData report a Result either at once or from inside the
		 * asynchronous packages callback.
		 */
		public void onResult(Result result);
	}
	
	// ------------------------------------------------------------
	// Public Enums
	// ------------------------------------------------------------
	public static enum Result {
		LOGIN_SUCCEDED, INVALID_LOGIN, ERROR, UNDEFINED_CUSTOM_ACTION
	}

	// ------------------------------------------------------------
	// Public Constants
	// ------------------------------------------------------------
	public static final String NOT_VALID_BEFORE_KEY = "notValidBefore";
	public static final String NOT_VALID_AFTER_KEY = "notValidAfter";

	// ------------------------------------------------------------
	// Private Instance Variables
	// ------------------------------------------------------------
	private Result authenticationResult;
	private List<String> purchasedPublicationIdentifiers;
	private List<HashMap<String, Date>> purchasedSubscriptionIntervals;
	/**
	 * Set only when the packages request throws while being started; otherwise it stays null.
	 */
	private Error processError;
	
    // ------------------------------------------------------------
	// Public Getters
	// ------------------------------------------------------------
	public Result getAuthenticationResult() {
		return this.authenticationResult;
	}
	
	public List<String> getPurchasedPublicationIdentifiers() {
		return this.purchasedPublicationIdentifiers;
	}
	
	public List<HashMap<String, Date>> getPurchasedPrintSubscriptionIntervals() {
		return this.purchasedSubscriptionIntervals;
	}
	
	// ------------------------------------------------------------
	// Initializers
	// ------------------------------------------------------------
	public PianoAuthenticationStrategy(AuthenticationDataProvider dataProvider) {
		super(dataProvider);
		
		this.purchasedPublicationIdentifiers = new ArrayList<String>();
		this.purchasedSubscriptionIntervals = new ArrayList<HashMap<String,Date>>();
	}
	
	// ------------------------------------------------------------
	// Public Methods
	// ------------------------------------------------------------
	@Override
	public void runWithCompletionHandler(final CompletionHandler completion) {
		super.runWithCompletionHandler(completion);
		
		this.dataProvider.runWithCompletionHandler(new AuthenticationDataProvider.CompletionHandler() {
			@Override
			public void onComplete(Throwable error, Object result) {
				if (error != null) {
					PianoAuthenticationStrategy.this.authenticationResult = Result.ERROR;
					
					completion.onComplete(error);
				} else {
					// The provider result must be a Piano.LoginResult, as
					// PianoAuthenticationDataProvider delivers.
					PianoAuthenticationStrategy.this.processResponseWithResponseData((Piano.LoginResult)result, new ProcessHandler() {
						@Override
						public void onResult(Result result) {
							// The result is stored before completion is called, so
							// getAuthenticationResult is current inside the completion handler.
							PianoAuthenticationStrategy.this.authenticationResult = result;
							
							completion.onComplete(PianoAuthenticationStrategy.this.processError);
						}	
					});
				}
			}
		});
	}
	
	// ------------------------------------------------------------
	// Private Helpers
	// ------------------------------------------------------------
	protected void processResponseWithResponseData(Piano.LoginResult responseData, final ProcessHandler processHandler) {
		// The configuration may be null; it supplies both the service id and the flag that selects
		// between the two interval modes.
		final ApplicationConfiguration conf = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();
		
		if (responseData == Piano.LoginResult.LOGGED) {
			try {
				// This fixed id is used whenever the configuration or its service id is missing.
				String pianoServiceId = "818";
				if (conf != null && conf.getPianoServiceId() != null) {
					pianoServiceId = String.valueOf(conf.getPianoServiceId());
				}
				
				Piano.getInstance().userPackages(pianoServiceId, new Piano.UserPackagesHandler() {
					@Override
					public void onUserPackagesResult(Piano.UserPackagesResult result, ArrayList<UserPackage> packages, Exception throwable) {
						// LOGIN_SUCCEDED is reported after processing whatever result code
						// arrives, and processPackages simply returns on a null package list.
						PianoAuthenticationStrategy.this.processPackages(packages, conf.getSubscriptionIntervalsEnabled());
						processHandler.onResult(Result.LOGIN_SUCCEDED);
					}
				});
			} catch (PianoInvalidArgumentsException e) {
				// Exceptions thrown while the packages request is being started map to ERROR, with
				// a matching processError.
				this.processError = new Error("User packages process invalid arguments");
				processHandler.onResult(Result.ERROR);
			} catch (NullPointerException e) {
				this.processError = new Error("User packages some argument is null");
				processHandler.onResult(Result.ERROR);
			}
		} else if (responseData == Piano.LoginResult.ERROR) {
			// Piano's ERROR login result is reported as wrong credentials, not as a failure of the
			// run.
			processHandler.onResult(Result.INVALID_LOGIN);
		} else {
			processHandler.onResult(Result.UNDEFINED_CUSTOM_ACTION);
		}
	}
	
	protected void processPackages(ArrayList<UserPackage> packages, boolean subscriptionIntervalsEnabled) {
		if (packages == null) {
			return;
		}
		
		if (!subscriptionIntervalsEnabled) {
			// "now" is moved one day forward. For example, 10:00 on day D becomes 10:00 on day
			// D+1, so a subscription from D to D+30 counts as active.
			Date now = this.makeAllDay(this.makeNowDate());
            
			for (UserPackage pkg : packages) {
                // The search stops at the first package once an active subscription has been
                // found.
                if (this.purchasedSubscriptionIntervals.size() > 0) break;
                
    			for (Subscription subscription : pkg.getSubscriptions()) {
    				Date startDate = this.dateFromYYYYMMDDString(subscription.getStartDate());
    				Date endDate = this.dateFromYYYYMMDDString(subscription.getEndDate());
    				
    				// an active subscription grants an unlimited interval
    				if (startDate != null && endDate != null &&
    					now.compareTo(startDate) > 0 && now.compareTo(endDate) < 0) {
    					        					
                    	HashMap<String, Date> dateIntervalHashMap = new HashMap<String, Date>();
    					dateIntervalHashMap.put(NOT_VALID_BEFORE_KEY, new Date(Long.MIN_VALUE));
    					dateIntervalHashMap.put(NOT_VALID_AFTER_KEY, new Date(Long.MAX_VALUE));
    					this.purchasedSubscriptionIntervals.add(dateIntervalHashMap);
    					// One active subscription is enough, so the rest of this package is
    					// skipped.
    					break;
    				}
    			}
            }
			
			// When nothing is active, the list is replaced by null, so
			// getPurchasedPrintSubscriptionIntervals returns null instead of an empty list.
			if (this.purchasedSubscriptionIntervals.size() == 0) this.purchasedSubscriptionIntervals = null;
		} else {
			for (UserPackage pkg : packages) {
				for (Subscription subscription : pkg.getSubscriptions()) {
					Date startDate = this.dateFromYYYYMMDDString(subscription.getStartDate());
					// The end is moved one day forward so the whole last day is covered; a null
					// end date is passed to makeAllDay before the null check.
					Date endDate = this.makeAllDay(this.dateFromYYYYMMDDString(subscription.getEndDate()));
	
					// Zero-length intervals, where the start equals the shifted end, are not
					// stored.
					if (startDate != null && endDate != null && startDate.compareTo(endDate) != 0) {
				    	HashMap<String, Date> dateIntervalHashMap = new HashMap<String, Date>();
						dateIntervalHashMap.put(NOT_VALID_BEFORE_KEY, startDate);
						dateIntervalHashMap.put(NOT_VALID_AFTER_KEY, endDate);
						this.purchasedSubscriptionIntervals.add(dateIntervalHashMap);
					}
				}
			}
		}
	}
	
	private Date makeNowDate() {
		return Calendar.getInstance().getTime();
	}
	
	/**
	 * Adds one calendar day in the default time zone and keeps the time of day.
	 */
	private Date makeAllDay(Date nowDate) {
		Calendar calendar = Calendar.getInstance();
    	calendar.setTime(nowDate);
    	calendar.add(Calendar.DATE, 1);
    	
    	return calendar.getTime();
	}
	
	// expects YYYY-MM-DD format string
	private Date dateFromYYYYMMDDString(String dateString) {
		// A new formatter is made on each call and parses in the device's default time zone, not
		// UTC.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		try {
			return sdf.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Unparsable input prints the stack trace and yields null.
		return null;
	}

}
