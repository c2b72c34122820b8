/*
 * Robolectric tests for the location plugin. setUp enables GPS and disables the network provider
 * in the shadow LocationManager. Without a location permission, the plugin reads nothing and
 * reports services off. With ACCESS_FINE_LOCATION granted, startLocation registers for updates, a
 * simulated fix is read back as strings, and stopLocation removes every update listener.
 */
package jp.torrevia.neptune.plugin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import twsonet.es.Await;
import twsonet.es.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NPLocationTest {
    private MainActivity activity;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    @Test
    public void withoutPermissionNothingIsRead() {
        NPLocation.startLocation(activity, true, true);
        // Without permission, startLocation reads no fix, so latitude is the empty string and
        // every status check reports off or 0.
        assertEquals("", NPLocation.getLatitude(activity));
        assertFalse(NPLocation.isLocationServicesEnabled(activity));
        assertEquals(0, NPLocation.isSettingsLocationServicesEnabled(activity));
        assertEquals(0, NPLocation.getGpsEnableState(activity));
    }

    @Test
    public void fixIsReadUntilStopped() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission and only GPS enabled, the settings check gives 1. Enabling the
        // network provider as well raises it to 3, as checked further down.
        assertEquals(1, NPLocation.isSettingsLocationServicesEnabled(activity));
        NPLocation.startLocation(activity, true, true);
        // While started and waiting for a fix, the GPS state is 401 and the finish flag is still
        // false.
        Await.until(() -> NPLocation.getGpsEnableState(activity) == 401);
        assertFalse(NPLocation.getIsFinishGpsEnable(activity));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6812);
        fix.setLongitude(139.7671);
        locations.simulateLocation(fix);
        Await.until(() -> NPLocation.getIsFinishGpsEnable(activity));
        // A fix moves the state to 200, and the coordinates are returned as the string form of the
        // doubles, so 35.6812 reads "35.6812".
        assertEquals(200, NPLocation.getGpsEnableState(activity));
        assertEquals("35.6812", NPLocation.getLatitude(activity));
        assertEquals("139.7671", NPLocation.getLongitude(activity));
        assertTrue(NPLocation.isLocationServicesEnabled(activity));

        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(3, NPLocation.isSettingsLocationServicesEnabled(activity));
        // a second start without GPS: the stop still ends the GPS updates of the first
        NPLocation.startLocation(activity, false, true);
        NPLocation.stopLocation(activity);
        // After stop, latitude reads "0.0", so stopping clears the stored fix even though the
        // second start asked for no GPS.
        Await.until(() -> NPLocation.getLatitude(activity).equals("0.0"));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // A fix simulated after stop is not picked up, so longitude stays "0.0".
        locations.simulateLocation(fix);
        Await.until(() -> true);
        assertEquals("0.0", NPLocation.getLongitude(activity));
    }
}
