package twsonet.es;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;

import jp.torrevia.neptune.plugin.billing.NPInAppBilling;
import jp.torrevia.neptune.plugin.gcm.NpPushUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the game as Android would, with Robolectric as the host: the host offers Google Play's
 * billing service (its stand-in) and launches MainActivity; the game's first call then reaches
 * the plugin, and the Unity stand-in prints what the plugin sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        BillingServiceStandIn play = new BillingServiceStandIn(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), play);
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity running: " + game.getComponentName().flattenToShortString()
                + ", title " + game.getTitle() + ", in front "
                + NpPushUtil.getSharedPreferences(game, "appmanager").getBoolean("appForeground", false));
        NPInAppBilling.init("", "http://127.0.0.1/order", "activity", "", game);
        Await.message("receiver_", "initFinishReceiver");
    }
}
