/*
 * Holds the _id, nombre and acronimo of one UNIDAD row, as UnitDbAdapter.cursorToUnit fills them.
 * It has no checks, and Serializable lets it be passed in serialized form.
 */
package app.database;

import java.io.Serializable;

public class Unit implements Serializable {
    private long id;
    private String name;
    private String acronym;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAcronym() {
        return acronym;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setAcronym(final String acronym) {
        this.acronym = acronym;
    }

}
