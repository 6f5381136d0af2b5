/*
 * Collects the markers whose guide id equals the one in the intent and asks for location
 * permission through the permissions dispatcher. Once permission is granted, it lists the distance
 * in metres from the player to each marker, rewritten on every GPS fix. The request variant
 * depends on Bluetooth LE support and then on the Android version, and the Sdk31 and WithoutBt
 * handlers both delegate to requestLocationPermission. Rationale and never-ask variants share one
 * dialog each, both denial handlers show a toast and close the activity, and location updates are
 * removed in onDestroy.
 */
package com.cynovik.guide.game;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.cynovik.guide.R;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.MapMarker;

import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.PermissionRequest;

/** A guide's treasure hunt: once location is allowed, the player's distance to each of its markers. */
public class TreasureHuntActivity extends AppCompatActivity implements LocationListener {
    private final List<MapMarker> mMarkers = new ArrayList<>();
    private LocationManager mLocationManager;
    private TextView mDistances;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String guideId = getIntent().getStringExtra("com.cynovik.guide.id");
        for (MapMarker marker : LfyMaster.getInstance().getMarkerManager().getMarkers()) {
            // A missing intent id matches no marker and leaves the list empty.
            if (marker.getGuideId().equals(guideId)) {
                mMarkers.add(marker);
            }
        }
        mDistances = new TextView(this);
        setContentView(mDistances);
        mLocationManager = getSystemService(LocationManager.class);

        // Devices without Bluetooth LE take the WithoutBt variant on any version; the others take
        // the Sdk31 variant on Android 12 (API 31) and up, and the plain one below it.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            TreasureHuntActivityPermissionsDispatcher.requestLocationPermissionWithoutBtWithPermissionCheck(this);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            TreasureHuntActivityPermissionsDispatcher.requestLocationPermissionSdk31WithPermissionCheck(this);
        } else {
            TreasureHuntActivityPermissionsDispatcher.requestLocationPermissionWithPermissionCheck(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets the dispatcher pick the granted, denied or never-ask handler.
        TreasureHuntActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /** Granted: the hunt starts. */
    @SuppressLint("MissingPermission")
    void requestLocationPermission() {
        mDistances.setText(R.string.hunt_searching);
        // GPS updates use a minimum interval of 1000 ms and a minimum distance of 1 m; no last
        // known location is shown, so the text stays on the searching message until the first fix.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
    }

    void requestLocationPermissionSdk31() {
        requestLocationPermission();
    }

    void requestLocationPermissionWithoutBt() {
        requestLocationPermission();
    }

    @Override
    public void onLocationChanged(Location location) {
        StringBuilder text = new StringBuilder();
        // The one-element array receives only the distance and is reused for each marker.
        float[] distance = new float[1];
        for (MapMarker marker : mMarkers) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), marker.getLat(), marker.getLng(), distance);
            // Example: 123.6 m rounds to 124 in the hunt_distance text.
            text.append(getString(R.string.hunt_distance, marker.getTitle(), Math.round(distance[0]))).append('\n');
        }
        // With no markers, the text becomes empty after the first fix.
        mDistances.setText(text);
    }

    // Needed where LocationListener has no default methods (before API 30).
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    void showRationaleLocationPermissionSdk31(PermissionRequest request) {
        showRationaleGPSNormal(request);
    }

    void showRationaleGPSNormal(PermissionRequest request) {
        // The dialog is not cancelable, so the player must choose: cancel calls request.cancel and
        // OK continues the request.
        new MaterialAlertDialogBuilder(this)
                .setMessage(R.string.hunt_location_rationale)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> request.cancel())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> request.proceed())
                .setCancelable(false)
                .show();
    }

    void showNeverAskLocationPermissionSdk31() {
        onNeverAskGPSNormal();
    }

    void onNeverAskGPSNormal() {
        new MaterialAlertDialogBuilder(this)
                .setMessage(R.string.hunt_location_never_ask)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish())
                .setPositiveButton(R.string.settings, (dialog, which) -> startActivity(new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null))))
                .show();
    }

    void onPermissionDeniedNormal() {
        onPermissionDeniedForLocation();
    }

    void showDeniedLocationPermissionSdk31() {
        onPermissionDeniedForLocation();
    }

    void onPermissionDeniedForLocation() {
        Toast.makeText(this, R.string.hunt_location_denied, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters this listener so the location manager stops calling a destroyed activity.
        mLocationManager.removeUpdates(this);
    }
}
