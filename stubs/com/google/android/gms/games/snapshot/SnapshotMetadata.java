/* Stand-in for Play Games' snapshot metadata, not Play Games. */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
    final String mName;
    final long mLastModified;

    SnapshotMetadata(String name, long lastModified) {
        mName = name;
        mLastModified = lastModified;
    }

    public long getLastModifiedTimestamp() {
        return mLastModified;
    }
}
