/*
 * Holds an approved date as a string and a list of Item on top of ItemBase's id and name. setItems
 * stores the given list itself, and getItems returns that same list.
 */
package eu.obrarix.data;

import java.util.ArrayList;

public class Package extends ItemBase {

    public static final String APPROVED_DATE = "approved_date";
    public static final String ITEMS = "items";

    private String approvedDate;
    private ArrayList<Item> items;


    public String getApprovedDate() {
        return approvedDate;
    }

    public void setApprovedDate(String approvedDate) {
        this.approvedDate = approvedDate;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }
}
