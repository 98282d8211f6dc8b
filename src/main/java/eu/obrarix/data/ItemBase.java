/*
 * Base holder of a Long id and a name, shared by Issue, Item and Package, with ID and NAME as the
 * string keys for these fields.
 */
package eu.obrarix.data;

public class ItemBase {

    public static final String ID = "id";
    public static final String NAME = "name";


    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
