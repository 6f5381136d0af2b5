package com.cynovik.guide.game;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.cynovik.guide.AppTestBase.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.widget.TextView;

import com.cynovik.guide.AppTestBase;
import com.cynovik.guide.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class TreasureHuntActivityTest extends AppTestBase {
    private static final String[] SDK31 = {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    /** The hunt of guide g1 on a device with or without Bluetooth LE, its permission request answered. */
    private static TreasureHuntActivity hunt(boolean bluetoothLe) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
        return Robolectric.buildActivity(TreasureHuntActivity.class, new Intent().putExtra("com.cynovik.guide.id", "g1")).setup().get();
    }

    private static void answer(TreasureHuntActivity hunt, int grant) {
        PermissionsRequest request = shadowOf(hunt).getLastRequestedPermission();
        if (grant == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant);
        hunt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void grantInEachFlowStartsHuntAndLocationGivesDistances() throws Exception {
        startApp();
        int sdk = Build.VERSION.SDK_INT;
        for (int flow = 0; flow < 3; flow++) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", flow == 2 ? 30 : sdk);
            TreasureHuntActivity hunt = hunt(flow > 0);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            assertEquals(new int[]{2, 1, 0}[flow], shadowOf(hunt).getLastRequestedPermission().requestCode);
            answer(hunt, PackageManager.PERMISSION_GRANTED);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(48.2088);
            location.setLongitude(16.3718);
            shadowOf(hunt.getSystemService(LocationManager.class)).simulateLocation(location);
            idle();
            assertEquals("Fountain: 0 m\nClock Tower: 134 m\n", find(hunt.findViewById(android.R.id.content), TextView.class).getText().toString());
        }
    }

    @Test
    public void rationaleProceedAsksAgainAndCancelCountsAsDenial() throws Exception {
        for (String permission : SDK31) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        TreasureHuntActivity hunt = hunt(true);
        assertNull(shadowOf(hunt).getLastRequestedPermission());
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, shadowOf(hunt).getLastRequestedPermission().requestCode);
        hunt(true);
        latestDialog().getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.hunt_location_denied)));
    }

    @Test
    public void neverAskAndDenialTellThePlayer() throws Exception {
        TreasureHuntActivity hunt = hunt(true);
        answer(hunt, PackageManager.PERMISSION_DENIED);
        assertEquals(hunt.getString(R.string.hunt_location_never_ask), ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        TreasureHuntActivity withoutBt = hunt(false);
        answer(withoutBt, PackageManager.PERMISSION_DENIED);
        assertTrue(withoutBt.isFinishing());
        assertEquals(hunt.getString(R.string.hunt_location_denied), ShadowToast.getTextOfLatestToast());
    }
}
