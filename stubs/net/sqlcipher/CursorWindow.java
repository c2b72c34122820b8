/*
 * Stand-in for SQLCipher for Android's CursorWindow, not SQLCipher: the rows of a query result,
 * each value kept with its SQLite storage type (Long, Double, String, byte[] or null).
 */
package net.sqlcipher;

import java.util.ArrayList;
import java.util.List;

public class CursorWindow extends android.database.CursorWindow {
    final List<Object[]> rows = new ArrayList<Object[]>();

    public CursorWindow() {
        super("sqlcipher");
    }

    public void addRow(Object[] row) {
        rows.add(row);
    }

    Object get(int row, int column) {
        return rows.get(row)[column];
    }

    @Override
    public boolean isNull(int row, int column) {
        return get(row, column) == null;
    }

    @Override
    public boolean isLong(int row, int column) {
        return get(row, column) instanceof Long;
    }

    @Override
    public boolean isFloat(int row, int column) {
        return get(row, column) instanceof Double;
    }

    @Override
    public boolean isString(int row, int column) {
        return get(row, column) instanceof String;
    }

    @Override
    public boolean isBlob(int row, int column) {
        return get(row, column) instanceof byte[];
    }
}
