/*
 * Stores purchase states as fixed integer codes, and fromInt maps a stored code back, falling back
 * to UNSPECIFIED for an unmatched code such as 5.
 */
package com.brisanor.android.lcmn.models.database;

public enum PurchaseState
{
    UNSPECIFIED(0), PURCHASED(1), PENDING(2),
    ;
    
    private final int intValue;
    PurchaseState (int intValue)
    {
        this.intValue = intValue;
    }
    
    public Integer toInt()
    {
        return this.intValue;
    }
    
    public static PurchaseState fromInt(int s)
    {
        for(PurchaseState v : PurchaseState.values())
        {
            if(v.toInt() == s)
            {
                return v;
            }
        }
        return UNSPECIFIED;
    }
}
