/*
 * Carries rawQuery's rows as one JSON string instead of parsed objects; data is null when no row
 * matched.
 */
package com.ba.sqlite.db;

/**
 * data is the JSON string of rawQuery: an object for one row, an array for several.
 */
public class DbResultData extends DbResult {

    String  data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
