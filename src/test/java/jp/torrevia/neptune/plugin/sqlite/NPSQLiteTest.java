/*
 * Robolectric tests for the encrypted SQLite plugin. setUp writes game.db in the activity's files
 * directory through a separate JDBC connection that uses the SQLCipher version 4 defaults and KEY.
 * It creates the item table with one seed row, sword, and then opens the file with NPSQLite.
 * tearDown closes it after each test. The tests check failed opens, reopening after close,
 * affected-row counts and row ids, transactions, and the JSON form of selects.
 */
package jp.torrevia.neptune.plugin.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.torrevia.neptune.utils.StringUtils;

import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.sqlite.mc.SQLiteMCSqlCipherConfig;

import twsonet.es.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NPSQLiteTest {
    private static final String KEY = "s3cret";
    /**
     * An empty argument list for queries with no placeholders.
     */
    private static final List<String> NO_ARGS = Collections.emptyList();
    private Activity activity;
    private String path;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File file = new File(activity.getFilesDir(), "game.db");
        path = file.getPath();
        // The database is built by another driver with the version 4 settings, so a successful
        // open shows that NPSQLite reads a file encrypted that way.
        try (Connection connection = SQLiteMCSqlCipherConfig.getV4Defaults().withKey(KEY).build().createConnection("jdbc:sqlite:" + path);
             Statement statement = connection.createStatement()) {
            // name is UNIQUE so that inserting the same name twice conflicts. The seed row leaves
            // note NULL, which the select test relies on.
            statement.execute("CREATE TABLE item (id INTEGER PRIMARY KEY, name TEXT UNIQUE, price REAL, icon BLOB, note TEXT)");
            statement.execute("INSERT INTO item (name, price, icon) VALUES ('sword', 1.5, x'0102')");
        }
        assertTrue(NPSQLite.open(path, KEY, activity));
    }

    @After
    public void tearDown() {
        NPSQLite.close();
    }

    /**
     * Turns alternating column and value arguments into a map, which needs an even number of
     * arguments: row("name", "bow") gives {name=bow}.
     */
    private static HashMap<String, String> row(String... pairs) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void openNeedsAnExistingFileAndTheKey() {
        // a second open that fails is not hidden by the first, still open database
        assertFalse(NPSQLite.open(path, "wrong", activity));
        // Even after close, the wrong key still fails. A missing file fails too, and the attempt
        // does not create it.
        NPSQLite.close();
        assertFalse(NPSQLite.open(path, "wrong", activity));
        assertFalse(NPSQLite.open(path + ".missing", KEY, activity));
        assertFalse(new File(path + ".missing").exists());
    }

    @Test
    public void closedDatabaseIsReopenedByTheNextCall() throws Exception {
        NPSQLite.close();
        // A select run right after close still returns the seed row, which shows the call reopens
        // the database itself.
        assertEquals("sword", new JSONObject(NPSQLite.selectRow("SELECT name FROM item", NO_ARGS, "json")).getString("name"));
    }

    @Test
    public void execSqlReportsFailure() {
        // The list is bound to the placeholders and execSQL returns true. A statement on a missing
        // table returns false rather than throwing, and null arguments are accepted.
        assertTrue(NPSQLite.execSQL("UPDATE item SET note = ? WHERE name = ?", Arrays.asList("sharp", "sword")));
        assertFalse(NPSQLite.execSQL("UPDATE nothing SET x = 1", null));
    }

    @Test
    public void insertGivesRowIdsAsAndroidDoes() {
        // Row ids follow the seed row's 1, so shield gets 2. A duplicate name then returns -1, as
        // Android's insert does on a constraint failure.
        assertEquals(2, NPSQLite.insert("item", row("name", "shield")));
        assertEquals(-1, NPSQLite.insert("item", row("name", "shield")));
        // For the same duplicate "bow", code 2 returns -1 and code 3 still returns a fresh id (4,
        // after 3). As the fail message states, code 1 throws SQLiteException.
        assertEquals(3, NPSQLite.insertWithOnConflict("item", row("name", "bow"), 1));
        assertEquals(-1, NPSQLite.insertWithOnConflict("item", row("name", "bow"), 2));
        assertEquals(4, NPSQLite.insertWithOnConflict("item", row("name", "bow", "price", "9"), 3));
        try {
            NPSQLite.insertWithOnConflict("item", row("name", "bow"), 1);
            fail("abort on a conflict throws");
        } catch (SQLiteException expected) {
        }
    }

    @Test
    public void updateAndDeleteCountRows() {
        NPSQLite.insert("item", row("name", "shield"));
        // A null where clause updates every row, so the seed row plus shield gives 2.
        assertEquals(2, NPSQLite.update("item", row("note", "old"), null, NO_ARGS));
        // delete returns the number of rows removed, which is 0 once nothing matches.
        assertEquals(1, NPSQLite.delete("item", "name = ?", Arrays.asList("shield")));
        assertEquals(0, NPSQLite.delete("item", "name = ?", Arrays.asList("shield")));
    }

    @Test
    public void transactionCommitsOnlyWhenSubmitted() throws Exception {
        // A transaction ended without submitTransaction drops its insert. Submitting before
        // endTransaction keeps it, so only sword and kept remain, in id order.
        NPSQLite.beginTransaction();
        NPSQLite.insert("item", row("name", "lost"));
        NPSQLite.endTransaction();
        NPSQLite.beginTransaction();
        NPSQLite.insert("item", row("name", "kept"));
        NPSQLite.submitTransaction();
        NPSQLite.endTransaction();
        JSONArray names = new JSONArray(NPSQLite.selectRows("SELECT name FROM item ORDER BY id", NO_ARGS, "json"));
        assertEquals("[{\"name\":\"sword\"},{\"name\":\"kept\"}]", names.toString());
    }

    @Test
    public void selectReturnsTypedJson() throws Exception {
        JSONArray rows = new JSONArray(NPSQLite.selectRows("SELECT * FROM item WHERE name = ?", Arrays.asList("sword"), "json"));
        JSONObject sword = rows.getJSONObject(0);
        // INTEGER comes back as a JSON int and REAL as a double. The BLOB becomes an array of byte
        // values, so x'0102' gives [1,2], and the NULL note column is left out of the object.
        assertEquals(1, sword.get("id"));
        assertEquals(1.5, sword.getDouble("price"), 0.0);
        assertEquals("sword", sword.get("name"));
        assertEquals("[1,2]", sword.get("icon").toString());
        assertFalse(sword.has("note"));
        // No log line may contain a decrypted value such as the seed row's name.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse("decrypted rows are not logged", item.msg.contains("sword"));
        }
        // 4102444800000 is beyond int range and must come back as a long, and 0.1 must come back
        // as the same double.
        JSONObject wide = new JSONObject(NPSQLite.selectRow("SELECT 4102444800000 AS at, 0.1 AS tenth", NO_ARGS, "json"));
        assertEquals(4102444800000L, wide.getLong("at"));
        assertEquals(0.1, wide.getDouble("tenth"), 0.0);
        // With no matching rows, selectRows gives "[]" but selectRow gives "".
        assertEquals("[]", NPSQLite.selectRows("SELECT * FROM item WHERE name = 'none'", NO_ARGS, "json"));
        assertEquals("", NPSQLite.selectRow("SELECT * FROM item WHERE name = 'none'", NO_ARGS, "json"));
        assertEquals("", NPSQLite.selectRows("SELECT * FROM item", NO_ARGS, "xml"));
        // the XML form is put on one line whatever line breaks it has
        assertEquals("<a><b/></a>", StringUtils.delLineSeparator("<a>\r\n<b/>\r</a>\n"));
    }
}
