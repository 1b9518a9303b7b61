/*
 * Carries the outcome of one Database operation. ok starts true and msg starts as "success", and
 * Database sets ok false with an error message when a step fails. action, dbName and tableName
 * identify which call produced it.
 */
package com.ba.sqlite.db;

public class DbResult {
    boolean ok = true;
    String  action;             //操作方式
    String  dbName;
    String  tableName;
    String  msg = "success";


    public DbResult(String dbName, String tableName, String action) {
        this.dbName = dbName;
        this.tableName = tableName;
        this.action = action;
    }

    public DbResult(String dbName, String action) {
        this.dbName = dbName;
        this.action = action;
    }

    /**
     * Used when the caller fills action, dbName and tableName through setters.
     */
    public DbResult() {

    }

    public String getAction() {
        return action;
    }

    public String getDbName() {
        return dbName;
    }

    public String getMsg() {
        return msg;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isOk() {
        return ok;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
