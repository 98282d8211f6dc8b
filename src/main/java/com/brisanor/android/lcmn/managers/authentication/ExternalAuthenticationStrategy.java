/*
 * Turns the XML reply of an authentication data provider into a Result plus entitlement data. That
 * data is a custom message, a redirect link and its action, purchased publication identifiers, and
 * subscription date intervals. Each interval is a map with the NOT_VALID_BEFORE_KEY and
 * NOT_VALID_AFTER_KEY dates. runWithCompletionHandler runs the base-class step, then the provider;
 * a provider error sets ERROR and is forwarded, otherwise the document is parsed and parsingError
 * is reported. Replies without a version attribute, or with a version below 2, use status-only
 * rules, while version 2 reads message, link, projects and subscriptions. The lists are created
 * once in the constructor and only appended to, so running the same instance twice accumulates
 * entries.
 */
package com.brisanor.android.lcmn.managers.authentication;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExternalAuthenticationStrategy extends AuthenticationStrategy {
	
	// ------------------------------------------------------------
	// Public Enums
	// ------------------------------------------------------------
	public enum Result {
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
	private SimpleDateFormat dateFormat;
	/**
	 * Stays null until a run completes; the getters are meaningful only after the completion
	 * handler fires.
	 */
	private Result authenticationResult;
	/**
	 * An unlimited interval is stored with dates at Long.MIN_VALUE and Long.MAX_VALUE
	 * milliseconds, so it covers any moment.
	 */
	private List<HashMap<String, Date>> purchasedPrintSubscriptionIntervals;
	private List<String> purchasedPublicationIdentifiers;
	/**
	 * Filled either from a string resource (status 1001 in old-style replies) or from the first
	 * message element.
	 */
	private String customMessage;
	/**
	 * Stays null unless the status attribute is missing or the version is unsupported, so a null
	 * value means parsing succeeded.
	 */
	private Error parsingError;
	/**
	 * Filled only from the first link element's text; it stays null when no link element exists.
	 */
	private String redirectURL;
	private String redirectURLAction;
	
	// ------------------------------------------------------------
	// Public Getters
	// ------------------------------------------------------------
	public Result getAuthenticationResult() {
		return this.authenticationResult;
	}
	
	public String getCustomMessage() {
		return this.customMessage;
	}
	
	public String getRedirectURL() {
		return this.redirectURL;
	}
	
	public String getRedirectURLAction() {
		return this.redirectURLAction;
	}
	
	public List<String> getPurchasedPublicationIdentifiers() {
		return this.purchasedPublicationIdentifiers;
	}
	
	public List<HashMap<String, Date>> getPurchasedPrintSubscriptionIntervals() {
		return this.purchasedPrintSubscriptionIntervals;
	}
	
	// ------------------------------------------------------------
	// Initializers
	// ------------------------------------------------------------
	public ExternalAuthenticationStrategy(AuthenticationDataProvider dataProvider) {
		super(dataProvider);
		
		// Both lists start empty rather than null, so callers can iterate them even after an
		// error.
		this.purchasedPrintSubscriptionIntervals = new ArrayList<HashMap<String,Date>>();
		this.purchasedPublicationIdentifiers = new ArrayList<String>();
	}
	
	// ------------------------------------------------------------
	// Public Methods
	// ------------------------------------------------------------
	@Override
	public void runWithCompletionHandler(final CompletionHandler completion) {
		// The base-class step runs before the provider starts, so it happens even if the provider
		// completes synchronously.
		super.runWithCompletionHandler(completion);
		
		this.dataProvider.runWithCompletionHandler(new AuthenticationDataProvider.CompletionHandler() {
			@Override
			public void onComplete(Throwable error, Object result) {
				if (error != null) {
					ExternalAuthenticationStrategy.this.authenticationResult = Result.ERROR;
					
					completion.onComplete(error);
				} else {
					// The result is cast to a DOM Document, so the provider paired with this
					// strategy must deliver one, as the XML serializer output does.
					ExternalAuthenticationStrategy.this.authenticationResult = 
						ExternalAuthenticationStrategy.this.parseResponseWithResponseData((Document)result);
					
					// Every successful parse path leaves parsingError null, so the completion
					// handler receives null in those cases.
					completion.onComplete(ExternalAuthenticationStrategy.this.parsingError);
				}
			}
		});
	}
	
	// ------------------------------------------------------------
	// Private Helpers
	// ------------------------------------------------------------
	private Result parseResponseWithResponseData(Document responseDocument) {
		// process response document, first check response XML status attribute
        	String status = responseDocument.getDocumentElement().getAttribute("status");
        	// DOM getAttribute returns an empty string for a missing attribute, so the length
        	// check is what detects an absent status.
        	if ((status != null) && (status.length() > 0)) {
        		// A status that is not a decimal integer makes parseInt throw
        		// NumberFormatException, which is not caught here.
        		Integer statusValue = Integer.parseInt(status);
        		
        		String version = responseDocument.getDocumentElement().getAttribute("version");
        		// A missing version attribute is treated as version 1.
        		Integer versionValue = 1;
        		if ((version != null) && (version.length() > 0)) {
        			versionValue = Integer.parseInt(version);
        		}
        		
        		// Any version below 2, including 0 or negative values, takes the status-only
        		// rules.
        		if (versionValue < 2) {
        			if (statusValue == 0) {
                    	// zero status attribute value indicates successful authentication
                    	
                    	// save an unlimited print subscription interval
                    	HashMap<String, Date> dateIntervalHashMap = new HashMap<String, Date>();
                    	// An old-style success carries no subscription data, so one interval from
                    	// the earliest to the latest representable date is stored.
                    	dateIntervalHashMap.put(NOT_VALID_BEFORE_KEY, new Date(Long.MIN_VALUE));
                    	dateIntervalHashMap.put(NOT_VALID_AFTER_KEY, new Date(Long.MAX_VALUE));
                    	this.purchasedPrintSubscriptionIntervals.add(dateIntervalHashMap);
                    	
                    	return Result.LOGIN_SUCCEDED;
                    }
                    else if (statusValue == 1000) {
                    	// non-zero status attribute value with 1000 value indicates invalid username and/or password
                    	
                    	return Result.INVALID_LOGIN;
                    }
                    else if (statusValue == 1001) {
                    	// non-zero status attribute value with 1001 value indicates inactive subscription
                    	customMessage = ApplicationManager.getInstance().getApplicationContext().getString(R.string.UserLoginView_SubscriptionInactiveAlert_Body);
                    	
                    	// Status 1001 still counts as a login; only the inactive-subscription
                    	// message is set, and no interval is stored.
                    	return Result.LOGIN_SUCCEDED;
                    }
                    else {
                    	// other non-zero status attribute values indicate some other undefined error on external authentication system side
                    	
                    	// parse custom errorMessage and link
                        parseCustomMessageAndURLFromResponseElement(responseDocument);
                        
                        // Any other status still logs in, using whatever message and link the
                        // reply carries.
                        return Result.LOGIN_SUCCEDED;
                    }
        		}
        		else if (versionValue == 2) {
        			// parse custom errorMessage and link
                    parseCustomMessageAndURLFromResponseElement(responseDocument);
        			
        			if (statusValue == 0) {
        				// successful authentication
                    	
                        // parse and save purchased projects
                    	parsePublicationPurchasesFromResponseElement(responseDocument);
                        
                        // parse and save purchased print subscription intervals
                    	parseSubscriptionIntervalsFromResponseElement(responseDocument);

                    	return Result.LOGIN_SUCCEDED;
                    }
                    else if (statusValue == 1000) {
                    	// invalid username and/or password
                    	
                    	return Result.INVALID_LOGIN;
                    }
                    else {
                    	// other non-zero status attribute values indicate some other undefined error on external authentication system side
                    	
                    	return Result.UNDEFINED_CUSTOM_ACTION;
                    }
        		}
        		else {
        			// For example, version="3" ends here with an ERROR result.
        			this.parsingError = new Error("Unsupported response version in response XML");
        			return Result.ERROR;
        		}
        	} else {
        		this.parsingError = new Error("Status attribute not found in response XML");
        		return Result.ERROR;
        	}
	}
	
	/**
	 * getElementsByTagName searches every descendant of the root, so a message or link nested
	 * anywhere is found, and only the first of each is used. Fields are overwritten only when the
	 * element exists.
	 */
	private void parseCustomMessageAndURLFromResponseElement(Document document) {
		// parse and save custom errorMessage
        NodeList messageElements = document.getDocumentElement().getElementsByTagName("message");
        if (messageElements != null && messageElements.getLength() > 0) {
            Element element = (Element)messageElements.item(0);
            customMessage = element.getTextContent();
        }
        
        // parse and save custom redirectURL
        NodeList linkElements = document.getDocumentElement().getElementsByTagName("link");
        if (linkElements != null && linkElements.getLength() > 0) {
            Element element = (Element)linkElements.item(0);
            redirectURL = element.getTextContent();
            // If the link has no action attribute, this yields an empty string rather than null.
            redirectURLAction = element.getAttribute("action");
        }
	}
	
	/**
	 * Reads only the first projects element and adds the identifier of every project element
	 * nested inside it. A project without an identifier attribute adds an empty string.
	 */
	private void parsePublicationPurchasesFromResponseElement(Document document) {
		NodeList projectsElements = document.getDocumentElement().getElementsByTagName("projects");
        if (projectsElements != null && projectsElements.getLength() > 0) {
            Element projectsElement = (Element)projectsElements.item(0);
            
            NodeList projectElements = projectsElement.getElementsByTagName("project");
            if (projectElements != null && projectElements.getLength() > 0) {
	            for (int i = 0; i < projectElements.getLength(); i++) {
		            Element projectElement = (Element)projectElements.item(i);
		            
		            String publicationIdentifier = projectElement.getAttribute("identifier");
		            this.purchasedPublicationIdentifiers.add(publicationIdentifier);
	            }
            }
        }
	}
	
	/**
	 * Reads only the first subscriptions element and, for each subscription, turns its two
	 * yyyy-MM-dd attributes into an interval whose end is moved one day forward.
	 */
	private void parseSubscriptionIntervalsFromResponseElement(Document document) {
		NodeList subscriptionsElements = document.getDocumentElement().getElementsByTagName("subscriptions");
        if (subscriptionsElements != null && subscriptionsElements.getLength() > 0) {
            Element subscriptionsElement = (Element)subscriptionsElements.item(0);
            
            NodeList subscriptionElements = subscriptionsElement.getElementsByTagName("subscription");
            if (subscriptionElements != null && subscriptionElements.getLength() > 0) {
            	for (int i = 0; i < subscriptionElements.getLength(); i++) {
                	Element subscriptionElement = (Element)subscriptionElements.item(i);
                    
                    Date startDate = this.dateFromYYYYMMDDString(subscriptionElement.getAttribute("notValidBefore"));
                    Date endDate = this.dateFromYYYYMMDDString(subscriptionElement.getAttribute("notValidAfter"));
                    
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(endDate);
                    // Adding one day makes the interval run to the start of the following day, so
                    // the whole last day is included; an end of day D becomes midnight of day D+1.
                    calendar.add(Calendar.DATE, 1);

                    Date notValidBeforeDate = startDate;
                    Date notValidAfterDate = calendar.getTime();
                    
                    if ((startDate != null) && (notValidAfterDate != null)) {
                        // An interval is skipped only when the start equals the shifted end, for
                        // example when notValidBefore is day D+1 and notValidAfter is day D.
                        if (startDate.compareTo(notValidAfterDate) != 0) {
                        	HashMap<String, Date> dateIntervalHashMap = new HashMap<String, Date>();
                        	dateIntervalHashMap.put(NOT_VALID_BEFORE_KEY, notValidBeforeDate);
                        	dateIntervalHashMap.put(NOT_VALID_AFTER_KEY, notValidAfterDate);
                        	this.purchasedPrintSubscriptionIntervals.add(dateIntervalHashMap);
                        }
                    }
                }
            }
        }
	}
	
	// expects YYYY-MM-DD format string
	private Date dateFromYYYYMMDDString(String dateString) {
		// Lazy creation means the formatter, with its UTC zone, is built on the first parse and
		// shared by all later parses on this instance.
		if (this.dateFormat == null) {
			// formatter is created once and reused, not thread-safe
			this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// Parsing in UTC puts day boundaries at midnight UTC, whatever the device's time zone.
			this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		
		try {
			return this.dateFormat.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// An unparsable string yields null after the stack trace is printed, and callers check for
		// null.
		return null;
	}
	
}
