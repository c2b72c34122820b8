/*
 * Stand-in for SQLCipher for Android's SQLiteDatabase, not SQLCipher: SQLCipher's native library
 * does not load on this JVM, so the work goes to sqlite-jdbc (SQLite3 Multiple Ciphers), which
 * reads and writes SQLCipher 4 database files with the key. Values are bound as parameters.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sqlcipher.AbstractWindowedCursor;
import net.sqlcipher.CursorWindow;
import net.sqlcipher.CursorWrapper;

import org.sqlite.SQLiteOpenMode;
import org.sqlite.mc.SQLiteMCConfig;
import org.sqlite.mc.SQLiteMCSqlCipherConfig;

public class SQLiteDatabase {

    public interface CursorFactory {
    }

    public static final int OPEN_READWRITE = 0x00000000;
    public static final int CONFLICT_NONE = 0;
    public static final int CONFLICT_ROLLBACK = 1;
    public static final int CONFLICT_ABORT = 2;
    public static final int CONFLICT_FAIL = 3;
    public static final int CONFLICT_IGNORE = 4;
    public static final int CONFLICT_REPLACE = 5;
    private static final String[] CONFLICT_VALUES = {"", " OR ROLLBACK", " OR ABORT", " OR FAIL", " OR IGNORE", " OR REPLACE"};

    private final Connection mConnection;
    private boolean mTransactionSuccessful = false;

    private SQLiteDatabase(Connection connection) {
        mConnection = connection;
    }

    /**
     * Instead of loading SQLCipher's native libraries, this only checks that the sqlite-jdbc
     * driver class is present and ignores the Context.
     */
    public static void loadLibs(Context context) {
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new UnsatisfiedLinkError("sqlite-jdbc is missing: " + e);
        }
    }

    /** Opens an existing database file with its key; it does not create one. */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        // The factory and flags are ignored here, while SQLCipher honours flags such as
        // OPEN_READONLY and CREATE_IF_NECESSARY.
        if (!new File(path).isFile()) {
            throw new SQLiteException("unable to open database file: " + path);
        }
        Connection connection = null;
        try {
            SQLiteMCConfig config = SQLiteMCSqlCipherConfig.getV4Defaults().withKey(password).build();
            config.resetOpenMode(SQLiteOpenMode.CREATE);
            connection = config.createConnection("jdbc:sqlite:" + path);
            try (Statement check = connection.createStatement()) {
                check.executeQuery("SELECT count(*) FROM sqlite_master").close();
            }
            return new SQLiteDatabase(connection);
        } catch (SQLException e) {
            close(connection);
            throw new SQLiteException("file is not a database or the key is wrong: " + e.getMessage());
        }
    }

    private static void close(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            // already closed
        }
    }

    public boolean isOpen() {
        try {
            return !mConnection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public void close() {
        close(mConnection);
    }

    private PreparedStatement prepare(String sql, Object[] bindArgs) throws SQLException {
        PreparedStatement statement = mConnection.prepareStatement(sql);
        if (bindArgs != null) {
            for (int i = 0; i < bindArgs.length; i++) {
                statement.setObject(i + 1, bindArgs[i]);
            }
        }
        return statement;
    }

    private int executeUpdate(String sql, Object[] bindArgs) {
        try (PreparedStatement statement = prepare(sql, bindArgs)) {
            statement.execute();
            return statement.getUpdateCount();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void execSQL(String sql) {
        executeUpdate(sql, null);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        executeUpdate(sql, bindArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
        } catch (SQLiteException e) {
            return -1;
        }
    }

    /** @return the new row's id, or -1 when no row was inserted */
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        List<String> columns = new ArrayList<String>();
        List<Object> args = new ArrayList<Object>();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            columns.add(entry.getKey());
            args.add(entry.getValue());
        }
        String sql = "INSERT" + CONFLICT_VALUES[conflictAlgorithm] + " INTO " + table;
        if (columns.isEmpty()) {
            sql += "(" + nullColumnHack + ") VALUES (NULL)";
        } else {
            sql += "(" + String.join(",", columns) + ") VALUES (" + String.join(",", java.util.Collections.nCopies(columns.size(), "?")) + ")";
        }
        if (executeUpdate(sql, args.toArray()) <= 0) {
            return -1;
        }
        try (Statement statement = mConnection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT last_insert_rowid()")) {
            return rs.next() ? rs.getLong(1) : -1;
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    /** @return the number of rows updated */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        List<String> sets = new ArrayList<String>();
        List<Object> args = new ArrayList<Object>();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            sets.add(entry.getKey() + "=?");
            args.add(entry.getValue());
        }
        if (whereArgs != null) {
            args.addAll(java.util.Arrays.asList(whereArgs));
        }
        String where = whereClause == null || whereClause.isEmpty() ? "" : " WHERE " + whereClause;
        // Empty values leave "SET" with nothing after it, so the SQL fails and a SQLiteException
        // results here, while SQLCipher throws IllegalArgumentException for empty values.
        return executeUpdate("UPDATE " + table + " SET " + String.join(",", sets) + where, args.toArray());
    }

    /** @return the number of rows deleted */
    public int delete(String table, String whereClause, String[] whereArgs) {
        String where = whereClause == null || whereClause.isEmpty() ? "" : " WHERE " + whereClause;
        return executeUpdate("DELETE FROM " + table + where, whereArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        // Every row is read into one window before this returns, while SQLCipher fills its window
        // step by step as the cursor moves.
        try (PreparedStatement statement = prepare(sql, selectionArgs);
             ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            String[] columns = new String[meta.getColumnCount()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = meta.getColumnLabel(i + 1);
            }
            CursorWindow window = new CursorWindow();
            while (rs.next()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    Object value = rs.getObject(i + 1);
                    row[i] = value instanceof Integer ? Long.valueOf((Integer) value)
                            : value instanceof Float ? Double.valueOf((Float) value) : value;
                }
                window.addRow(row);
            }
            return new CursorWrapper(new AbstractWindowedCursor(columns, window) {
            });
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void beginTransaction() {
        try {
            // Nesting is not counted here: a second begin only clears the success mark, and the
            // first endTransaction commits or rolls back everything, while SQLCipher tracks nested
            // transactions and ends them only at the outermost end.
            mConnection.setAutoCommit(false);
            mTransactionSuccessful = false;
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void setTransactionSuccessful() {
        mTransactionSuccessful = true;
    }

    /** Commits when the transaction was marked successful, else rolls it back. */
    public void endTransaction() {
        try {
            if (mTransactionSuccessful) {
                mConnection.commit();
            } else {
                mConnection.rollback();
            }
            mConnection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            mTransactionSuccessful = false;
        }
    }
}
