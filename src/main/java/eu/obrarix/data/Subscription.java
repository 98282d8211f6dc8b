/*
 * Plain holder of a subscription's Long id, start and end dates and type, with a string key
 * constant for each field. Dates and type are kept as strings, unparsed, and nothing checks that
 * the end date follows the start.
 */
package eu.obrarix.data;

public class Subscription {

    public static final String ID = "id";
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";
    public static final String SUBSCRIPTION_TYPE = "subscription_type";

    private Long id;
    private String startDate;
    private String endDate;
    private String subscriptionType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }
}
