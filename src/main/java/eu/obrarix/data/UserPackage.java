/*
 * An ItemBase subclass that carries a list of Subscription objects, and the setter stores the
 * given list itself.
 */
package eu.obrarix.data;

import java.util.ArrayList;

public class UserPackage extends ItemBase {
    private ArrayList<Subscription> subscriptions;


    public ArrayList<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(ArrayList<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }
}
