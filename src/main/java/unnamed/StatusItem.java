/*
 * Immutable value: key, points and name are fixed at construction, and name is read through
 * label().
 */
package unnamed;

/**
 * One status from the server's status list: key is its id, points its price, label() its name.
 */
public final class StatusItem {

    public final String key;
    public final int points;
    private final String name;

    /**
     * Argument order differs from field order: name comes before points.
     */
    public StatusItem(String key, String name, int points, String active, Object emoticon) {
        this.key = key;
        this.name = name;
        this.points = points;
    }

    public final String label() {
        return name;
    }
}
