/*
 * Result of Database.query: data holds one column-name map per row, and totalCount holds the
 * table's full row count.
 */
package com.ba.sqlite.db;

import java.util.List;

public class DbResultList extends DbResult {

    List    data;
    Long    totalCount;

    public List getData() {
        return data;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public void setData(List data) {
        this.data = data;
    }

    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }
}
