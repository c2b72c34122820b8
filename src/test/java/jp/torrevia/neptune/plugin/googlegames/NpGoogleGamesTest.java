/*
 * Robolectric tests for the games-service plugin, which reports each outcome as a Unity message to
 * the object named in GAME_OBJ. setUp signs out the instance from getInstance and clears
 * UnityPlayer.messages before building a fresh MainActivity, so each test starts signed out.
 * signIn drives the signed-in callback and waits for onSignInSucceeded. Results from the sign-in
 * resolution screen and the achievements screen come back through the activity's result path,
 * which the shadow activity simulates.
 */
package jp.torrevia.neptune.plugin.googlegames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import jp.torrevia.neptune.helper.game.GameHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import twsonet.es.Await;
import twsonet.es.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NpGoogleGamesTest {
    private static final String GAME_OBJ = "Neptune.GameService.NpGameServiceSingleton";
    private final NpGoogleGames games = NpGoogleGames.getInstance();
    private MainActivity activity;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        // Signing out here matters because the field holds the instance returned by getInstance,
        // and its signed-in state would otherwise carry over from the previous test.
        games.signOut();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void signIn() {
        games.signedIn(activity, 1);
        // Both the success message and isSignedIn are checked, so the tests that build on this
        // start from a confirmed signed-in state.
        assertEquals("", Await.message(GAME_OBJ, "onSignInSucceeded"));
        assertTrue(games.isSignedIn());
    }

    @Test
    public void signInAndOut() {
        signIn();
        games.signOut();
        assertFalse(games.isSignedIn());
    }

    @Test
    public void signInNeedsTheManifestFlag() throws Exception {
        // Clearing the useGamePlayService metadata flag in the installed package info makes the
        // next signedIn call fail with an empty argument and leaves the player signed out.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putBoolean("useGamePlayService", false);
        games.signedIn(activity, 1);
        assertEquals("", Await.message(GAME_OBJ, "onSignInFailed"));
        assertFalse(games.isSignedIn());
    }

    /** The sign-in resolution screen returns resultCode to the start activity. */
    private void resolve(int resultCode) {
        // Starting the intent for RC_RESOLVE and then feeding a result back for that same intent
        // delivers resultCode to the activity under the resolve request code.
        Intent resolution = new Intent("com.google.android.gms.signin.RESOLVE");
        activity.startActivityForResult(resolution, GameHelper.RC_RESOLVE);
        shadowOf(activity).receiveResult(resolution, resultCode, null);
    }

    @Test
    public void resolutionResultsReportSignInFailures() {
        signIn();
        // Each resolution result gives its own failure code: 108 for a cancel, 110 for
        // RESULT_LICENSE_FAILED and 109 for RESULT_SIGN_IN_FAILED.
        resolve(Activity.RESULT_CANCELED);
        assertEquals("108", Await.message(GAME_OBJ, "onSignInFailed"));
        resolve(GameHelper.RESULT_LICENSE_FAILED);
        assertEquals("110", Await.message(GAME_OBJ, "onSignInFailed"));
        resolve(GameHelper.RESULT_SIGN_IN_FAILED);
        assertEquals("109", Await.message(GAME_OBJ, "onSignInFailed"));
    }

    @Test
    public void callsBeforeSignInFailWith124() {
        // Each call made before sign-in fails with 124, sent on that call's own failure callback.
        games.savedGamesLoad("slot");
        assertEquals("124", Await.message(GAME_OBJ, "onLoadFailed"));
        games.savedGamesUpdate("slot", "data");
        assertEquals("124", Await.message(GAME_OBJ, "onSaveFailed"));
        games.unlockAchievements("a1");
        assertEquals("124", Await.message(GAME_OBJ, "onUnlockFailed"));
        games.incrementAchievements("a2", 1);
        assertEquals("124", Await.message(GAME_OBJ, "onIncrementFailed"));
    }

    @Test
    public void savedGameRoundTrips() {
        signIn();
        // A saved slot loads back the exact data. A slot that was never saved still reports
        // success, with an empty string.
        games.savedGamesUpdate("slot1", "level=3;gold=120");
        assertEquals("", Await.message(GAME_OBJ, "onSaveSucceeded"));
        games.savedGamesLoad("slot1");
        assertEquals("level=3;gold=120", Await.message(GAME_OBJ, "onLoadSucceeded"));
        games.savedGamesLoad("never-saved");
        assertEquals("", Await.message(GAME_OBJ, "onLoadSucceeded"));
    }

    @Test
    public void achievementsUnlockAndIncrement() {
        signIn();
        games.unlockAchievements("first-win");
        assertEquals("", Await.message(GAME_OBJ, "onUnlockSucceeded"));
        games.incrementAchievements("hundred-wins", 5);
        assertEquals("", Await.message(GAME_OBJ, "onIncrementSucceeded"));
        // Incrementing the achievement that unlockAchievements just unlocked fails with 122.
        games.incrementAchievements("first-win", 1);
        assertEquals("122", Await.message(GAME_OBJ, "onIncrementFailed"));
    }

    @Test
    public void achievementsScreenReconnectResultSignsOut() {
        signIn();
        games.showAchievements(activity);
        // showAchievements starts the view-achievements screen for a result, and a result of 10001
        // from it signs the player out and sends onSignOut.
        Intent shown = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shown.getAction());
        shadowOf(activity).receiveResult(shown, 10001, null);
        assertEquals("", Await.message(GAME_OBJ, "onSignOut"));
        assertFalse(games.isSignedIn());
    }
}
