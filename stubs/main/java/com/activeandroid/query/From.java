// Stands in for ActiveAndroid (com.activeandroid), which was only ever published as a snapshot.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a table, of a Select or a Delete. The where and order clauses are SQL, used as given.
 */
public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private String where;
    private String orderBy;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause) {
        where = clause;
        return this;
    }

    public From orderBy(String clause) {
        orderBy = clause;
        return this;
    }

    /**
     * Select: the matching rows. Delete: removes them and returns null.
     */
    public <T extends Model> List<T> execute() {
        if (delete) {
            ActiveAndroid.getDatabase().delete(TableInfo.of(type).name, where, null);
            return null;
        }
        return query(null);
    }

    /**
     * The first matching row, or null when none matches.
     */
    public <T extends Model> T executeSingle() {
        List<T> rows = query("1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> query(String limit) {
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = ActiveAndroid.getDatabase().query(TableInfo.of(type).name, null, where, null, null, null, orderBy, limit)) {
            while (cursor.moveToNext()) {
                // Each row gets a new instance, whereas ActiveAndroid hands back the instance
                // already in its cache for that row's Id.
                T row = (T) type.getDeclaredConstructor().newInstance();
                row.loadFromCursor(cursor);
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return rows;
    }
}
