/*
 * Drives the location plug-in through Page in three cases: a simulated GPS fix answered as a
 * position, a client that failed to build, and a refused permission.
 */
package com.ixdelix.mengmengwo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.getcapacitor.JSObject;
import com.ixdelix.mengmengwo.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AMapLocationPluginTest {

    @Test
    public void getCurrentPositionAnswersTheGpsFix() throws Exception {
        Page page = new Page();
        LocationManager locationManager = (LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE);
        // Enables the GPS provider so that the simulated fixes below are delivered.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page.call("AMapLocation", "getCurrentPosition", "{}");

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9087);
        fix.setLongitude(116.3975);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Call 1 is the getCurrentPosition above. Each round feeds the fix again, moves the main
        // clock one second for timers and briefly sleeps for the SDK's own threads, for at most 60
        // rounds.
        for (int i = 0; i < 60 && page.answer("1") == null; i++) {
            shadowOf(locationManager).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
            page.run(page.activity);
        }

        JSObject answer = page.answer("1").getJSObject("data");
        assertEquals(0, answer.getInt("errorCode"));
        JSObject location = answer.getJSObject("location");
        assertEquals(39.9087, location.getDouble("latitude"), 0.01);
        assertEquals(116.3975, location.getDouble("longitude"), 0.01);
        // Together with the 0.01 tolerance above, this requires the answered latitude to be near
        // the raw fix yet not equal to it.
        assertNotEquals(39.9087, location.getDouble("latitude"), 0.0);
        // dateTime must have the form yyyy-MM-dd HH:mm:ss, with exactly two digits in each field
        // after the year.
        assertTrue(location.getString("dateTime"), location.getString("dateTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void aClientThatCannotBeBuiltAnswersAnInitFailure() throws Exception {
        Page page = new Page();
        // With agreement withdrawn, reloading the plug-in makes building its client fail.
        // Agreement is restored before the call, so the error code shows that the plug-in kept the
        // failure from load.
        AMapLocationClient.updatePrivacyAgree(page.activity, false);
        page.activity.getBridge().getPlugin("AMapLocation").getInstance().load();
        AMapLocationClient.updatePrivacyAgree(page.activity, true);
        JSObject answer = page.call("AMapLocation", "getCurrentPosition", "{}").getJSObject("data");
        assertEquals(AMapLocation.ERROR_CODE_FAILURE_INIT, answer.getInt("errorCode"));
    }

    @Test
    public void deniedLocationPermissionIsRejected() throws Exception {
        Page page = new Page();
        // The permission prompt is answered with a refusal, which rejects the call instead of
        // resolving it.
        page.deny = true;
        JSObject answer = page.call("AMapLocation", "getCurrentPosition", "{}");
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.getJSObject("error").getString("message").startsWith("User denied"));
    }
}
