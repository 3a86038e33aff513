// Stands in for ActiveAndroid (com.activeandroid), which was only ever published as a snapshot.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

/**
 * UPDATE of a table; the set and where clauses are SQL, used as given.
 */
public final class Update {
    private final Class<? extends Model> type;
    private String set;
    private String where;

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    public Update set(String clause) {
        set = clause;
        return this;
    }

    public Update where(String clause) {
        where = clause;
        return this;
    }

    public void execute() {
        ActiveAndroid.getDatabase().execSQL("UPDATE " + TableInfo.of(type).name + " SET " + set
                + (where == null ? "" : " WHERE " + where));
    }
}
