/* Stand-in for Play Games' snapshot contents, not Play Games: the bytes of an opened snapshot. */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    byte[] mData;
    boolean mClosed = false;

    SnapshotContents(byte[] data) {
        mData = data;
    }

    public byte[] readFully() throws IOException {
        if (mClosed) {
            throw new IOException("snapshot contents are closed");
        }
        return mData.clone();
    }

    public boolean writeBytes(byte[] content) {
        if (mClosed) {
            return false;
        }
        mData = content.clone();
        return true;
    }
}
