/*
 * Checks how TreasureHuntActivity, opened for guide g1, asks for location. The Bluetooth LE
 * feature and the SDK level seen at creation decide the request code, a rationale dialog may come
 * first, and a denial ends in a toast, a dialog or the activity finishing.
 */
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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class TreasureHuntActivityTest extends AppTestBase {
    private static TreasureHuntActivity hunt(boolean bluetoothLe) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
        return Robolectric.buildActivity(TreasureHuntActivity.class, new Intent().putExtra("com.cynovik.guide.id", "g1")).setup().get();
    }

    /**
     * Grants in the shadow application before delivering the result, so later permission checks
     * agree with it; 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED. The request code is
     * returned so the caller can check which flow asked.
     */
    private static int answer(TreasureHuntActivity hunt, boolean granted) {
        PermissionsRequest request = shadowOf(hunt).getLastRequestedPermission();
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        hunt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted ? 0 : -1});
        return request.requestCode;
    }

    @Test
    public void grantInEachFlowStartsHuntAndLocationGivesDistances() throws Exception {
        startApp();
        int sdk = Build.VERSION.SDK_INT;
        // Flow 0 has no BLE and the real SDK and expects code 2; flow 1 has BLE and expects code
        // 1; flow 2 has BLE with SDK 30 and expects code 0, matching 2 - flow.
        for (int flow = 0; flow < 3; flow++) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", flow == 2 ? 30 : sdk);
            TreasureHuntActivity hunt = hunt(flow > 0);
            // Restored right after creation so the rest of the test sees the real level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            assertEquals(2 - flow, answer(hunt, true));
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(48.2088);
            location.setLongitude(16.3718);
            shadowOf(hunt.getSystemService(LocationManager.class)).simulateLocation(location);
            idle();
            // The expected text needs Fountain at the simulated point and Clock Tower 134 m from
            // it in the data the app loads for g1.
            assertEquals("Fountain: 0 m\nClock Tower: 134 m\n", find(hunt.findViewById(android.R.id.content), TextView.class).getText().toString());
        }
    }

    @Test
    public void rationaleProceedsOrCancelsAndNeverAskAndDenialTellThePlayer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION", true);
        TreasureHuntActivity hunt = hunt(true);
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        // The rationale's positive button leads to the request, whose code is 1 with BLE; denying
        // it finishes the hunt with a toast.
        assertEquals(1, answer(hunt, false));
        assertTrue(hunt.isFinishing() && ShadowToast.showedToast("The hunt can't start without your location."));
        hunt(true);
        latestDialog().getButton(BUTTON_NEGATIVE).performClick();
        idle();
        // The count of 2 means that the cancelled rationale added one toast to the denial's toast.
        assertEquals(2, ShadowToast.shownToastCount());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION", false);
        // When no rationale is due, a denial shows a dialog instead, while without BLE it finishes
        // the activity.
        answer(hunt(true), false);
        assertTrue(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("Location is off"));
        TreasureHuntActivity withoutBt = hunt(false);
        answer(withoutBt, false);
        assertTrue(withoutBt.isFinishing());
    }
}
