package com.brisanor.android.lcmn.models.database;

/**
 * The market types ONE_WEEK..ONE_YEAR are contiguous integers and PRINT lies outside them, since
 * SubscriptionStore selects market subscriptions by that range. The string value is the type the
 * content server sends and the suffix of the string resource "SubscriptionName" + type.
 */
public enum SubscriptionType
{
    /**
     * The ints are stored and the strings come from the server. Changing an int makes stored rows
     * read back as another type or as PRINT. Changing a string makes that server value parse as
     * PRINT.
     */
    PRINT("print", 0),
    ONE_WEEK("1week", 1),
    ONE_MONTH("1month", 2),
    TWO_MONTHS("2months", 3),
    THREE_MONTHS("3months", 4),
    SIX_MONTHS("6months", 5),
    ONE_YEAR("1year", 6),
    ;

    private final String stringValue;
    private final int intValue;
    SubscriptionType (String s, int i)
    {
        stringValue = s;
        intValue = i;
    }

    public Integer toInt()
    {
        return this.intValue;
    }

    @Override
    public String toString()
    {
        return this.stringValue;
    }

    /**
     * An unknown code falls back to PRINT, which is never offered for sale.
     */
    public static SubscriptionType fromInt(int s)
    {
        for(SubscriptionType v : SubscriptionType.values())
        {
            // toInt returns an Integer, which is unboxed here, so this compares values rather than
            // references.
            if(v.toInt() == s)
            {
                return v;
            }
        }
        return PRINT;
    }

    /**
     * Never null: an unknown type string falls back to PRINT, like fromInt.
     */
    public static SubscriptionType fromString(String s)
    {
        for(SubscriptionType v : SubscriptionType.values())
        {
            // A null s matches nothing and yields PRINT.
            if(v.stringValue.equals(s))
            {
                return v;
            }
        }
        return PRINT;
    }
}
