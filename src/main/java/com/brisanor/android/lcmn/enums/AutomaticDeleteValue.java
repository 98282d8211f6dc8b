/*
 * Lists the automatic-delete periods, each paired with an int code from 0 to 6 for storage.
 */
package com.brisanor.android.lcmn.enums;

public enum AutomaticDeleteValue {
    NONE(0),
    ONE_WEEK(1),
    ONE_MONTH(2),
    TWO_MONTH(3),
    THREE_MONTHS(4),
    SIX_MONTHS(5),
    ONE_YEAR(6);

    private int order;

    AutomaticDeleteValue(int order) {
        this.order = order;
    }

    public int toInt() {
        return order;
    }

    /**
     * Looks up by declaration position, which equals each constant's code; an index outside 0 to 6
     * prints the trace and returns NONE.
     */
    public static AutomaticDeleteValue fromInt(int order) {
        try {
            return AutomaticDeleteValue.values()[order];
        } catch (Exception e) {
            e.printStackTrace();
            return NONE;
        }
    }
}
