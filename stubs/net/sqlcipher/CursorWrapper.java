/*
 * Stand-in for SQLCipher for Android's CursorWrapper, not SQLCipher: the cursor that rawQuery
 * returns, keeping the wrapped cursor in its own mCursor field.
 */
package net.sqlcipher;

import android.database.Cursor;

public class CursorWrapper extends android.database.CursorWrapper {
    private final Cursor mCursor;

    public CursorWrapper(Cursor cursor) {
        super(cursor);
        mCursor = cursor;
    }
}
