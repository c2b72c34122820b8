/* Stand-in for SQLCipher for Android's SQLiteException, not SQLCipher: an error from SQLite. */
package net.sqlcipher.database;

public class SQLiteException extends net.sqlcipher.SQLException {
    public SQLiteException(String message) {
        super(message);
    }
}
