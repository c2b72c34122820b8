/*
 * Robolectric tests for the share and mail plugins. install registers a fake sharing activity
 * under a package name, with an ACTION_SEND filter for a MIME type, so each test controls which
 * apps the share chooser can find. Activity results are fed back through the shadow activity, and
 * outcomes are checked as messages to NpTwitterSingleton. The mail test inspects the chooser
 * intent and its wrapped mail intent directly.
 */
package jp.torrevia.neptune.plugin.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayer;

import jp.torrevia.neptune.plugin.mail.NPMail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import twsonet.es.Await;
import twsonet.es.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private static final String OBJ = "NpTwitterSingleton";
    private MainActivity activity;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void install(String packageName, String mimeType) throws Exception {
        // The component class is the package name plus ".Composer". The DEFAULT category is needed
        // for an implicit ACTION_SEND intent to resolve to this filter.
        ComponentName composer = new ComponentName(packageName, packageName + ".Composer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, mimeType);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(composer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(composer, filter);
    }

    @Test
    public void tweetOffersOnlyWhitelistedApps() throws Exception {
        NpTwitter twitter = NpTwitter.getInstance();
        // With only a package outside the whitelist installed, tweetWithImage has nothing to offer
        // and fails with 302.
        twitter.setAppWhiteList("com.twitter.android");
        install("com.other.sns", "text/plain");
        twitter.tweetWithImage(activity, "I won!", "");
        assertEquals("302", Await.message(OBJ, "onTweetWithImageFaild"));

        // Once the whitelisted package is installed, the chooser targets only that package and has
        // no initial intents, so the other installed app is not offered.
        install("com.twitter.android", "text/plain");
        twitter.tweetWithImage(activity, "I won!", "");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent target = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", target.getPackage());
        assertEquals(0, chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        // An OK result for the chooser intent is reported as onTweetComplete with an empty
        // argument.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("", Await.message(OBJ, "onTweetComplete"));
    }

    @Test
    public void implicitTweetWithImage() {
        // The implicit share is started for RC_TWITTER_IMAGE, and even a canceled result is
        // reported as onTweetWithImageComplete.
        NpTwitter.getInstance().tweetWithImageImplicit(activity, "I won!", "/sdcard/shot.png");
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertEquals(NpTwitter.RC_TWITTER_IMAGE, share.requestCode);
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", Await.message(OBJ, "onTweetWithImageComplete"));
        // The storage permission check follows only the WRITE_EXTERNAL_STORAGE grant.
        assertFalse(NpTwitter.isStoragePermission(activity));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(NpTwitter.isStoragePermission(activity));
    }

    @Test
    public void mailerOpensAChooserWithDecodedText() {
        // Subject and body arrive URL-encoded: %20 and + become spaces and %0A becomes a line
        // break. The mail intent is an ACTION_SENDTO with a mailto: URI, wrapped in a chooser.
        NPMail.getMailer(activity, "support@example.com", "Hello%20there", "line+1%0Aline+2");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("Hello there", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("line 1\nline 2", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
