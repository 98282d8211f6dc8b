/*
 * Gives each purchase type an integer code for storage and a string key returned by toString, for
 * example FREE maps to 1 and "free". fromInt scans all values and falls back to NONE when no code
 * matches, so 150 yields NONE.
 */
package com.brisanor.android.lcmn.models.database;

public enum PurchaseType
{
    NONE("", 0),
    FREE("free", 1),

    MARKET_NON_CONSUMABLE("market_purchase", 100), 
    MARKET_SUBSCRIPTION("market_subscription", 101),
    
    SAMSUNG_NON_CONSUMABLE("samsung_purchase", 110), 
    SAMSUNG_SUBSCRIPTION("samsung_subscription", 111),
    
    EXTERNAL_NON_CONSUMABLE("external_purchase", 200),
    EXTERNAL_SUBSCRIPTION("external_subscription", 201),
    EXTERNAL_WEB("external_web", 202),
    
    SANDBOX("sandbox", 300),
    ;
    
    private final String stringValue;
    private final int intValue;
    PurchaseType (String s, int i)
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
     * A linear scan is enough for ten constants; codes must stay unique or the first declared
     * match wins.
     */
    public static PurchaseType fromInt(int s)
    {
        for(PurchaseType v : PurchaseType.values())
        {
            if(v.toInt() == s)
            {
                return v;
            }
        }
        return NONE;
    }
}
