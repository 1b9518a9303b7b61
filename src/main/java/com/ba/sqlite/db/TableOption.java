/*
 * One column spec for Database.createTable, filled by fastjson from the options array. type must
 * be int, real or text; isAuto applies only when isId is set; notNull adds NOT NULL.
 */
package com.ba.sqlite.db;

public class TableOption {

    String  name;   //字段名
    String  type;   //字段类型: int, real, text

    boolean isAuto; //是否自增,为主键时有效
    boolean isId; //是否为主键
    /**
     * Defaults to false, so an omitted key leaves the column nullable.
     */
    boolean notNull = false;    //是否添加 NOT NULL 约束


    public boolean getIsAuto() {
        return isAuto;
    }

    public boolean getIsId() {
        return isId;
    }

    public String getName() {
        return name;
    }


    public boolean getNotNull() {
        return notNull;
    }

    public String getType() {
        return type;
    }

    public void setIsAuto(boolean auto) {
        isAuto = auto;
    }

    public void setIsId(boolean id) {
        isId = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    public void setType(String type) {
        this.type = type;
    }
}
