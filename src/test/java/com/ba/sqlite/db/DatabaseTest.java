/*
 * Tests Database against a real SQLite file under Robolectric. Each test starts from a fresh
 * singleton with shop.db open, a goods table of code, qty and price, and two rows: A with qty 3
 * and price 2.5, and B with qty 1 and price 10. Clearing Database.instance before getInstance
 * makes each test build its own object instead of reusing one left open by the previous test. The
 * assertions fix exact SQL text and JSON strings, so changes to column order, type names or number
 * formatting show up here.
 */
package com.ba.sqlite.db;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private Database db;

    @Before
    public void openShop() {
        Database.instance = null;
        db = Database.getInstance(RuntimeEnvironment.getApplication());
        // Besides opening the file, initDb leaves its name remembered, which the first test relies
        // on after a reset.
        assertTrue(db.initDb("shop.db").isOk());
        db.createTable("goods", JSONArray.parseArray(
                "[{name:'code',type:'text',notNull:true},{name:'qty',type:'int'},{name:'price',type:'real'}]"));
        db.insert("goods", JSONArray.parseArray("[{code:'A',qty:3,price:2.5},{code:'B',qty:1,price:10}]"));
    }

    @After
    public void close() {
        db.closeDb();
    }

    /**
     * Null for every filter, grouping and order argument selects all rows of goods.
     */
    private DbResultList all() {
        return db.query("goods", null, null, null, null, null, null, null);
    }

    @Test
    public void initDbAndOpenOrCreateOpenTheRememberedFile() {
        // Closing, dropping the singleton and asking again without a name shows that the new
        // instance reopens shop.db, with both rows, from the remembered name.
        db.closeDb();
        Database.instance = null;
        db = Database.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(Long.valueOf(2), all().getTotalCount());
        // openOrCreate on an existing file keeps its rows rather than recreating the table.
        assertTrue(db.openOrCreate("shop.db").isOk());
        assertEquals(Long.valueOf(2), all().getTotalCount());
    }

    @Test
    public void closeDbClosesTheHandle() {
        assertTrue(db.isDbOpen());
        db.closeDb();
        assertFalse(db.isDbOpen());
    }

    @Test
    public void createTableBuildsItsSql() {
        String sql = "select sql from sqlite_master where name=?";
        assertEquals("{\"sql\":\"CREATE TABLE goods (code TEXT NOT NULL,qty INTEGER,price REAL,"
                + "_ID INTEGER PRIMARY KEY autoincrement)\"}", db.rawQuery(sql, new String[]{"goods"}).getData());
        // A column marked isId and isAuto becomes the primary key itself, so no _ID column is
        // appended.
        assertTrue(db.createTable("k", JSONArray.parseArray("[{name:'id',type:'int',isId:true,isAuto:true}]")).isOk());
        assertEquals("{\"sql\":\"CREATE TABLE k (id INTEGER PRIMARY KEY autoincrement)\"}",
                db.rawQuery(sql, new String[]{"k"}).getData());
        // blob is not an accepted type, so the whole table is refused with msg "type error".
        DbResult bad = db.createTable("bad", JSONArray.parseArray("[{name:'a',type:'blob'}]"));
        assertEquals("type error", bad.getMsg());
        assertFalse(bad.isOk());
    }

    @Test
    public void deleteTableDropsIt() {
        assertTrue(db.deleteTable("goods").isOk());
        // Querying the dropped table gives a result that is not ok rather than an exception.
        assertFalse(all().isOk());
    }

    @Test
    public void insertRollsBackTheWholeBatchOnAFailingRow() {
        // The second row has no code, which breaks NOT NULL; the count staying at 2 shows that row
        // C was rolled back too.
        assertEquals("insert error", db.insert("goods", JSONArray.parseArray("[{code:'C',qty:1},{qty:2}]")).getMsg());
        assertEquals(Long.valueOf(2), all().getTotalCount());
    }

    @Test
    public void replaceAndUpdateChangeRows() {
        // _ID 2 is row B, so replace rewrites it with qty 5 instead of adding a row; update then
        // sets A's qty to 4.
        assertTrue(db.replace("goods", null, JSONArray.parseArray("[{_ID:2,code:'B',qty:5}]")).isOk());
        DbResult updated = db.update("goods", "code=?", new String[]{"A"}, JSONObject.parseObject("{qty:4}"));
        assertEquals("update", updated.getAction());
        assertEquals("[{\"qty\":4},{\"qty\":5}]", db.rawQuery("select qty from goods order by _ID", null).getData());
    }

    @Test
    public void queryGivesTypedRowsAndTheTableTotal() {
        // 3000000000 is above Integer.MAX_VALUE (2147483647) and 2.123456789 needs double
        // precision, so the row checks that query reads INTEGER as Long and REAL as Double without
        // truncation.
        db.execSQL("update goods set qty = 3000000000, price = 2.123456789 where code = 'A'");
        DbResultList result = db.query("goods", null, "qty > ?", new String[]{"2"}, null, null, null, null);
        // getTotalCount counts the whole table, 2, while the qty > 2 filter leaves one row in
        // data.
        assertEquals(Long.valueOf(2), result.getTotalCount());
        assertEquals(1, result.getData().size());
        Map row = (Map) result.getData().get(0);
        assertEquals("A 3000000000 2.123456789", row.get("code") + " " + (Long) row.get("qty") + " " + (Double) row.get("price"));
    }

    @Test
    public void rawQueryGivesAnObjectAnArrayOrNull() {
        assertEquals("{\"code\":\"A\"}", db.rawQuery("select code from goods where qty > ?", new String[]{"2"}).getData());
        assertEquals("[{\"code\":\"A\"},{\"code\":\"B\"}]", db.rawQuery("select code from goods order by code", null).getData());
        assertNull(db.rawQuery("select code from goods where qty > 99", null).getData());
        // The expected text lists p before n, the reverse of the select, so this assertion depends
        // on the key order of the JSON object built for the row.
        assertEquals("{\"p\":2.123456789,\"n\":3000000000}", db.rawQuery("select 3000000000 n, 2.123456789 p", null).getData());
    }

    @Test
    public void execSqlRunsAndDeleteReportsItsCount() {
        assertTrue(db.execSQL("update goods set qty = 0").isOk());
        // msg carries the number of rows deleted: both, since every qty was set to 0.
        assertEquals("delete 2", db.delete("goods", "qty = ?", new String[]{"0"}).getMsg());
        // The table is now empty, so deleting everything removes zero rows, which is reported as
        // "delete error" and not ok.
        DbResult none = db.delete("goods", null, null);
        assertEquals("delete error", none.getMsg());
        assertFalse(none.isOk());
    }
}
