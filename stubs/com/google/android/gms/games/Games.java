/* Stand-in for Google Play Games' entry point, not Play Games: its saved games and achievements. */
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
    public static final Snapshots Snapshots = new Snapshots();
    public static final Achievements Achievements = new Achievements();

    private Games() {
    }
}
