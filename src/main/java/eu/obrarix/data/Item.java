/*
 * Adds a type string to ItemBase's id and name, with TYPE as its key.
 */
package eu.obrarix.data;

public class Item extends ItemBase {

    public static final String TYPE = "type";

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
