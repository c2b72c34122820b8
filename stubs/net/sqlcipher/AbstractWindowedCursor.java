/*
 * Stand-in for SQLCipher for Android's AbstractWindowedCursor, not SQLCipher: a cursor over the
 * rows held in a CursorWindow.
 */
package net.sqlcipher;

import android.database.AbstractCursor;

public abstract class AbstractWindowedCursor extends AbstractCursor {
    private final String[] mColumns;
    private final CursorWindow mWindow;

    protected AbstractWindowedCursor(String[] columns, CursorWindow window) {
        mColumns = columns;
        mWindow = window;
    }

    public CursorWindow getWindow() {
        return mWindow;
    }

    private Object value(int column) {
        return mWindow.get(getPosition(), column);
    }

    @Override
    public int getCount() {
        return mWindow.rows.size();
    }

    @Override
    public String[] getColumnNames() {
        return mColumns;
    }

    @Override
    public String getString(int column) {
        Object value = value(column);
        // A byte[] value is turned into a String with the platform charset here, while Android's
        // CursorWindow throws when a blob is read as a string.
        return value == null ? null : value instanceof byte[] ? new String((byte[]) value) : value.toString();
    }

    @Override
    public long getLong(int column) {
        Object value = value(column);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Text that is not a number makes parseDouble throw here, where Android's CursorWindow
        // gives 0.
        return value == null ? 0 : (long) Double.parseDouble(value.toString());
    }

    @Override
    public double getDouble(int column) {
        Object value = value(column);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value == null ? 0 : Double.parseDouble(value.toString());
    }

    @Override
    public short getShort(int column) {
        return (short) getLong(column);
    }

    @Override
    public int getInt(int column) {
        return (int) getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return (float) getDouble(column);
    }

    @Override
    public byte[] getBlob(int column) {
        Object value = value(column);
        return value instanceof byte[] || value == null ? (byte[]) value : getString(column).getBytes();
    }

    @Override
    public boolean isNull(int column) {
        return mWindow.isNull(getPosition(), column);
    }
}
