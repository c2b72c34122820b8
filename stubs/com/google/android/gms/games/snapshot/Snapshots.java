/*
 * Stand-in for Play Games' saved games service, not Play Games and not its server: snapshots are
 * kept by name while the process lives. Opening an unknown name without create gives status 4000
 * (not found); a client that is not connected gets 4 (sign-in required). With one device there
 * are no conflicts.
 */
package com.google.android.gms.games.snapshot;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Snapshots here is a class with its own in-memory store, while in Play Games it is an interface
 * served through the Games client.
 */
public class Snapshots {
    public static final int STATUS_OK = 0;
    public static final int STATUS_SIGN_IN_REQUIRED = 4;
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;

    public static class OpenSnapshotResult implements Result {
        private final Status mStatus;
        private final Snapshot mSnapshot;

        OpenSnapshotResult(int status, Snapshot snapshot) {
            mStatus = new Status(status);
            mSnapshot = snapshot;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        public Snapshot getSnapshot() {
            return mSnapshot;
        }

        /**
         * This is always null here because this class never reports a conflict; in Play Games it
         * gives the conflicting snapshot when an open reports one.
         */
        public Snapshot getConflictingSnapshot() {
            return null;
        }

        public String getConflictId() {
            return null;
        }
    }

    public static class CommitSnapshotResult implements Result {
        private final Status mStatus;

        CommitSnapshotResult(int status) {
            mStatus = new Status(status);
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }
    }

    private final Map<String, byte[]> mSaved = new HashMap<String, byte[]>();

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
        if (!client.isConnected()) {
            return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(STATUS_SIGN_IN_REQUIRED, null));
        }
        byte[] data = mSaved.get(name);
        if (data == null && !createIfNotFound) {
            return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(STATUS_SNAPSHOT_NOT_FOUND, null));
        }
        Snapshot snapshot = new Snapshot(new SnapshotMetadata(name, System.currentTimeMillis()),
                new SnapshotContents(data == null ? new byte[0] : data));
        return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(STATUS_OK, snapshot));
    }

    /**
     * The change argument is ignored here, while Play Games applies the metadata change together
     * with the commit.
     */
    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        if (!client.isConnected()) {
            return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(STATUS_SIGN_IN_REQUIRED));
        }
        SnapshotContents contents = snapshot.getSnapshotContents();
        mSaved.put(snapshot.getMetadata().mName, contents.mData.clone());
        contents.mClosed = true;
        return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(STATUS_OK));
    }

    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        snapshot.getSnapshotContents().mClosed = true;
    }

    /**
     * The conflictId is ignored: the snapshot is reopened by name, and created if it is absent,
     * rather than a conflict being resolved as in Play Games.
     */
    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        return open(client, snapshot.getMetadata().mName, true);
    }

    public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT")
                .putExtra("title", title).putExtra("allowAdd", allowAddButton)
                .putExtra("allowDelete", allowDelete).putExtra("maxSnapshots", maxSnapshots);
    }
}
