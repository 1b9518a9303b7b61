/*
 * Wraps one Android SQLite database in a single shared instance that takes JSON input and reports
 * each failure in a result object instead of throwing it. The database name is read through
 * MySharedPreUtil when the instance is built. initDb and openOrCreate switch to a new name by
 * closing the current handle first. Every public data method calls openDb, which reuses the open
 * handle or reopens it through DbOpenHelper, so callers need not open the database themselves.
 * Multi-row writes run inside one transaction, and query results become lists of column-name maps.
 */
package com.ba.sqlite.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ba.sqlite.utils.MySharedPreUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Database {

    public static final String TAG = "Ba-Splite";
    /**
     * Created lazily by getInstance. The Context passed on the first call is kept for the
     * instance's lifetime, and later calls ignore their argument.
     */
    static Database instance;
    Context        context;

    /**
     * Name handed to DbOpenHelper in openDb; initDb and openOrCreate replace it.
     */
    String dbName;
    int dbVersion = 1;
    /**
     * After openOrCreate this helper stays null and db is opened straight from a file path. After
     * initDb or openDb, db comes from this helper.
     */
    DbOpenHelper dbOpenHelper;
    SQLiteDatabase db;

    public static Database getInstance(Context context)
    {
        if (instance == null) {
            instance = new Database(context);
        }
        return instance;
    }

    /**
     * Starts with no open handle; the first data call opens the database named by MySharedPreUtil.
     */
    private Database(Context context) {
        this.context = context;
        dbName = MySharedPreUtil.getDbName(context);
    }

    /**
     *  初始化db
     */
    public DbResult initDb(String name) {
        // Stored through MySharedPreUtil, the same source the constructor reads from.
        MySharedPreUtil.setDbName(context, name);
        dbName = name;
        DbResult result = new DbResult(name, "initDb");
        try {
            // closeDb nulls both handles, so openDb does not return early on the old database and
            // builds a helper for the new name.
            closeDb();

            openDb();
        } catch (Exception e) {
            e.printStackTrace();
            result.setMsg("initDb error");
            result.setOk(false);
        }

        return result;
    }

    /**
     *  打开，不存在则建立一个db
     */
    public DbResult openOrCreate(String name) {
        // Unlike initDb, this opens the file at MySharedPreUtil.getDbPath without DbOpenHelper.
        // Later openDb calls keep using this handle for as long as it stays open.
        MySharedPreUtil.setDbName(context, name);
        dbName = name;
        DbResult result = new DbResult(name, "openOrCreate");
        try {
            closeDb();
            String path = MySharedPreUtil.getDbPath(context, name);
            db = SQLiteDatabase.openOrCreateDatabase(path, null);
        } catch (Exception e) {
            e.printStackTrace();
            result.setMsg("openOrCreate error");
            result.setOk(false);
        }

        return result;
    }

    /**
     * Returns at once while any handle is open, which is what keeps a path-opened database in use.
     * Otherwise it closes a stale helper and builds a new one for dbName at dbVersion.
     */
    private void openDb() {
        if (isDbOpen()) {
            return;
        }
        if (dbOpenHelper != null) {
            dbOpenHelper.close();
        }
        dbOpenHelper = new DbOpenHelper(context, dbName, null, dbVersion);
        db = dbOpenHelper.getWritableDatabase();
    }

    public void closeDb() {
        try {
            // Close errors are only printed; both fields are nulled regardless, so isDbOpen
            // reports false afterwards.
            if(dbOpenHelper != null) {
                dbOpenHelper.close();
            }
            if(db != null) {
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dbOpenHelper = null;
        db = null;
    }

    /**
     * Also false when db is null, so it is safe to call before any open.
     */
    public boolean isDbOpen() {
        boolean is = false;
        try {
            if(null != db && db.isOpen()) {
                is = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Example: tableName t with [{name:"title",type:"text",notNull:true}] and no isId column
     * builds CREATE TABLE t (title TEXT NOT NULL,_ID INTEGER PRIMARY KEY autoincrement).
     */
    public DbResult createTable(String tableName, JSONArray tableOptions) {
        DbResult result = new DbResult(dbName,tableName, "createTable");
        if (TextUtils.isEmpty(tableName)) {
            result.setOk(false);
            result.setMsg("tableName is null");
            return result;
        }

        openDb();
        boolean hasId = false;
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE " + tableName + " (");
        // Round-trips through a JSON string so fastjson maps each element onto a TableOption by
        // property name.
        List<TableOption> options = JSONObject.parseArray(tableOptions.toJSONString(), TableOption.class);
        for(int i=0;i<options.size();i++)
        {
            TableOption option = options.get(i);
            if (i>0) sql.append(",");
            sql.append(option.name);
            // Only int, real and text map to SQLite types. Any other value adds no type keyword
            // and flags the result as failed, and the loop goes on.
            switch (option.type) {
                case "int":
                    sql.append(" INTEGER");
                    break;
                case "real":
                    sql.append(" REAL");
                    break;
                case "text":
                    sql.append(" TEXT");
                    break;
                default:
                    result.setMsg("type error");
                    result.setOk(false);
            }
            if (option.isId) {
                sql.append(" PRIMARY KEY");
                // autoincrement is only added together with PRIMARY KEY; isAuto on a non-id column
                // is ignored.
                if (option.isAuto) {
                    sql.append(" autoincrement");
                }
                hasId = true;
            }
            if (option.notNull) {
                sql.append(" NOT NULL");
            }
        }
        // When no column is marked isId, an _ID autoincrement key is appended, so each table built
        // here has a primary key.
        if(!hasId)
        {
            sql.append(",_ID INTEGER PRIMARY KEY autoincrement");
        }

        sql.append(")");
        try {
            db.execSQL(sql.toString());
        } catch (Exception e) {
            e.printStackTrace();
            result.setMsg("createTable error");
            result.setOk(false);
        }

        return result;
    }

    public DbResult deleteTable(String tableName)
    {
        openDb();
        DbResult result = new DbResult(dbName, tableName, "deleteTable");
        StringBuffer sql = new StringBuffer();
        // IF EXISTS makes dropping a missing table succeed instead of failing.
        sql.append("DROP TABLE IF EXISTS "+tableName);

        try {
            db.execSQL(sql.toString());
        } catch (Exception e) {
            e.printStackTrace();
            result.setMsg("deleteTable error");
            result.setOk(false);
        }
        return result;
    }

    /**
     * All rows share one transaction. The first row that db.insert rejects with -1 throws,
     * setTransactionSuccessful is skipped, and endTransaction rolls back rows already inserted.
     */
    public DbResult insert(String tableName, JSONArray data) {
        openDb();
        DbResult result = new DbResult(dbName, tableName, "insert");
        db.beginTransaction();  //手动设置开始事务
        try {
            // The raw cast treats every element as a JSONObject. Any other element type throws
            // ClassCastException inside the try and rolls back.
            for (JSONObject value: (List<JSONObject>) (List) data) {
                long rowid = insert(db, tableName, value);
                if (rowid < 0) {
                    throw new Exception("");
                }
            }
            db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交
        } catch (Exception e) {
            e.printStackTrace();
            result.setMsg("insert error");
            result.setOk(false);
        } finally {
            db.endTransaction();    //处理完成
        }
        return result;
    }
    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    private long insert(SQLiteDatabase db, String tableName, JSONObject value) {
        ContentValues cv = getContentValues(value);
        long rowid = db.insert(tableName, null, cv);
        return rowid;
    }

    /**
     * whereClause and whereArgs pass straight to SQLiteDatabase.update, so a null whereClause
     * updates every row. Zero matched rows still counts as success.
     */
    public DbResult update(String tableName, String whereClause, String[] whereArgs, JSONObject newValue) {
        openDb();
        DbResult result = new DbResult(dbName, tableName, "update");

        db.beginTransaction();  //手动设置开始事务
        try {
            ContentValues cv = getContentValues(newValue);
            int count = db.update(tableName, cv, whereClause, whereArgs);
            if(count < 0) {
                throw new Exception("");
            }
            db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交
        } catch (Exception e) {
            e.printStackTrace();
            result.setMsg("update error");
            result.setOk(false);
        } finally {
            db.endTransaction();    //处理完成
        }

        return result;
    }

    /**
     * Same transaction rule as insert, but each row goes through SQLiteDatabase.replace, which
     * removes a conflicting row before inserting. nullColumnHack is passed on for rows with no
     * values.
     */
    public DbResult replace(String tableName, String nullColumnHack, JSONArray data) {
        openDb();
        DbResult result = new DbResult();
        result.setAction("replace");
        result.setDbName(dbName);
        result.setTableName(tableName);

        db.beginTransaction();  //手动设置开始事务
        try {
            for (JSONObject value: (List<JSONObject>) (List) data) {
                long rowid = replace(tableName, nullColumnHack, value);
                if(rowid < 0) {
                    throw new Exception("");
                }
            }
            db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交
        } catch (Exception e) {
            e.printStackTrace();
            result.setMsg("replace error");
            result.setOk(false);
        } finally {
            db.endTransaction();    //处理完成
        }
        return result;
    }
    /**
     * Exceptions from db.replace are caught here and turned into -1, so the public replace still
     * aborts and rolls back through its rowid check.
     */
    private long replace(String tableName, String nullColumnHack, JSONObject value) {
        long rowid = -1;
        ContentValues cv = getContentValues(value);
        try {
            rowid = db.replace(tableName, nullColumnHack, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowid;
    }

    public DbResultList query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy,
                              String having, String orderBy, String limit)
    {
        openDb();
        DbResultList result = new DbResultList();
        result.setAction("query");
        result.setDbName(dbName);
        result.setTableName(tableName);

        try {
            // Counts every row in the table, ignoring selection, groupBy and limit. For example, a
            // table of 50 rows queried with limit "10" gives totalCount 50 and 10 maps. A failure
            // here is only printed and leaves totalCount null.
            String sql_count = "select count(*) from "+tableName;
            Cursor cursor_count = db.rawQuery(sql_count, null);
            cursor_count.moveToFirst();
            result.setTotalCount(cursor_count.getLong(0));
            cursor_count.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Arguments go unchanged to SQLiteDatabase.query; null for any of them means no such
            // clause.
            Cursor cursor = db.query(tableName, columns, selection, selectionArgs, groupBy, having,
                    orderBy, limit);
            String[] colnames = cursor.getColumnNames();//找到查询语句执行之后，返回的Cursor结果集中的所有列
            List<Map> listRst =new ArrayList<Map>();
            Map<String,Object> rowMap = null;
            //遍历结果集
            while (cursor.moveToNext()) {
                //遍历每列数据
                rowMap =new HashMap<String,Object>();
                for(String colName : colnames) {
                    //获得该列的 索引下标
                    int index = cursor.getColumnIndexOrThrow(colName);
                    //按该列的数据类型取出数据
                    int type = cursor.getType(index);
                    // Each value keeps its stored SQLite type: integers as Long, floats as Double,
                    // text as String and blobs as byte[]. The default case covers NULL columns,
                    // where getString yields null.
                    switch (type){
                        case Cursor.FIELD_TYPE_INTEGER:
                            rowMap.put(colName, cursor.getLong(index));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            rowMap.put(colName, cursor.getDouble(index));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            rowMap.put(colName, cursor.getString(index));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            rowMap.put(colName, cursor.getBlob(index));
                            break;
                        default:
                            rowMap.put(colName, cursor.getString(index));
                            break;
                    }
                }//end一行数据的遍历
                //保存一行数据
                listRst.add(rowMap);
            }//end 遍历整个的结果集

            // Stays null if the query throws; a query that matches no rows gives an empty list.
            result.data = listRst;
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            result.setMsg("query error");
            result.setOk(false);
        }

        return result;
    }

    /**
     * Runs arbitrary SQL with bound arguments and returns the rows as JSON text instead of maps.
     */
    public DbResultData rawQuery (String sql, String[] selectionArgs) {
        openDb();
        DbResultData result = new DbResultData();
        result.setAction("rawQuery");
        result.setDbName(dbName);

        try {
            Cursor cursor = db.rawQuery(sql, selectionArgs);
            String[] colnames = cursor.getColumnNames();//找到查询语句执行之后，返回的Cursor结果集中的所有列
            List<Map> listRst =new ArrayList<Map>();
            Map<String,Object> rowMap = null;
            //遍历结果集
            while (cursor.moveToNext()) {
                //遍历每列数据
                rowMap =new HashMap<String,Object>();
                for(String colName : colnames) {
                    //获得该列的 索引下标
                    int index = cursor.getColumnIndexOrThrow(colName);
                    //按该列的数据类型取出数据
                    int type = cursor.getType(index);
                    switch (type){
                        case Cursor.FIELD_TYPE_INTEGER:
                            rowMap.put(colName, cursor.getLong(index));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            rowMap.put(colName, cursor.getDouble(index));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            rowMap.put(colName, cursor.getString(index));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            rowMap.put(colName, cursor.getBlob(index));
                            break;
                        default:
                            rowMap.put(colName, cursor.getString(index));
                            break;
                    }
                }//end一行数据的遍历
                //保存一行数据
                listRst.add(rowMap);
            }//end 遍历整个的结果集

            // The shape depends on the row count: one row gives a JSON object, several give a JSON
            // array, and zero rows leave data unset. Callers must handle all three.
            if (listRst.size()==1) {
                JSONObject json = (JSONObject) JSONObject.toJSON(listRst.get(0));
                result.data = json.toJSONString();
            }
            else if (listRst.size() > 1) {
                JSONArray json = (JSONArray) JSONArray.toJSON(listRst);
                result.data = json.toJSONString();
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            result.setMsg("query error");
            result.setOk(false);
        }

        return result;
    }

    /**
     * For statements that return no rows. The result is a DbResultList whose data is never filled.
     */
    public DbResult execSQL(String sql) {
        openDb();
        DbResultList result = new DbResultList();
        result.setAction("execSQL");
        result.setDbName(dbName);

        try {

            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            result.setMsg("execSQL error");
            result.setOk(false);
        }

        return result;
    }

    /**
     * Unlike update, zero deleted rows is reported as a failure. On success msg carries the count,
     * for example "delete 3" for three rows.
     */
    public DbResult delete(String tableName, String whereClause, String[] whereArgs)
    {
        openDb();
        DbResultList result = new DbResultList();
        result.setAction("delete");
        result.setDbName(dbName);
        result.setTableName(tableName);

        try {
            int count = db.delete(tableName, whereClause, whereArgs);
            if(count < 1) {
                result.setMsg("delete error");
                result.setOk(false);
            }else {
                result.setMsg("delete " + count);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.setMsg("delete error");
            result.setOk(false);
        }

        return result;
  }

    /**
     * Copies each JSON entry into ContentValues according to the boxed Java type fastjson
     * produced. Any other value, such as a nested object, array or null, falls back to getString,
     * which yields its JSON text or null.
     */
    private ContentValues getContentValues(JSONObject jsonObject) {
        Iterator it = jsonObject.entrySet().iterator();

        ContentValues cv = new ContentValues();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            String key = entry.getKey().toString();
            Object val = jsonObject.get(key);
            if(val instanceof Integer) {
                cv.put(key, jsonObject.getIntValue(key));
            } else if(val instanceof Boolean) {
                cv.put(key, jsonObject.getBooleanValue(key));
            } else if(val instanceof String) {
                cv.put(key, jsonObject.getString(key));
            } else if(val instanceof Double) {
                cv.put(key, jsonObject.getDoubleValue(key));
            } else if(val instanceof Float) {
                cv.put(key, jsonObject.getFloatValue(key));
            } else if(val instanceof Long) {
                cv.put(key, jsonObject.getLongValue(key));
            } else if(val instanceof Byte) {
                cv.put(key, jsonObject.getByteValue(key));
            } else {
                cv.put(key, jsonObject.getString(key));
            }
        }

        return cv;
    }
}
