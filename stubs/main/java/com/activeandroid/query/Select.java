// Stands in for ActiveAndroid (com.activeandroid), which was only ever published as a snapshot.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
