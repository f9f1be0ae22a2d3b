/*
 * Holds one name and value pair for a list row.
 */
package unnamed;

public final class ListItem {
    String name, value;

    public ListItem(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
