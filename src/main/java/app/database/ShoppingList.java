/*
 * Holds the _id and nombre of one Lista row, as ListDbAdapter.cursorToList fills them.
 */
package app.database;

public class ShoppingList {

    private long id;

    private String name;

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
