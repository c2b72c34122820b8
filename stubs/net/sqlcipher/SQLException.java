/* Stand-in for SQLCipher for Android's SQLException, not SQLCipher: a failed SQL statement. */
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException(String message) {
        super(message);
    }
}
