/*
 * Stand-in for Play Games' achievements service, not Play Games and not its server: it answers
 * from what was unlocked while the process lives. Incrementing an achievement that was unlocked
 * outright gives 3002 (not incremental); a client that is not connected gets 4.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.HashSet;
import java.util.Set;

public class Achievements {
    public static final int STATUS_OK = 0;
    public static final int STATUS_SIGN_IN_REQUIRED = 4;
    public static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;

    public static class UpdateAchievementResult implements Result {
        private final Status mStatus;
        private final String mAchievementId;

        UpdateAchievementResult(int status, String achievementId) {
            mStatus = new Status(status);
            mAchievementId = achievementId;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        public String getAchievementId() {
            return mAchievementId;
        }
    }

    private final Set<String> mUnlocked = new HashSet<String>();

    public synchronized PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
        int status = STATUS_SIGN_IN_REQUIRED;
        if (client.isConnected()) {
            mUnlocked.add(id);
            status = STATUS_OK;
        }
        return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(status, id));
    }

    /**
     * numSteps is ignored and no step count is kept, so increments never unlock anything; in Play
     * Games, reaching an achievement's total steps unlocks it.
     */
    public synchronized PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps) {
        int status = STATUS_SIGN_IN_REQUIRED;
        if (client.isConnected()) {
            status = mUnlocked.contains(id) ? STATUS_ACHIEVEMENT_NOT_INCREMENTAL : STATUS_OK;
        }
        return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(status, id));
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
}
