/*
 * Gates three location-permission flows of the treasure hunt activity behind runtime checks. When
 * every permission in a set is already held, the activity's action method runs at once; otherwise
 * the system is asked. Two flows first offer a rationale through a PermissionRequest object when
 * the platform says one should be shown. Each request code ties a system dialog back to its set,
 * so the activity must forward its permission results to onRequestPermissionsResult for the
 * granted, denied or never-ask handler to run.
 */
package com.cynovik.guide.game;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class TreasureHuntActivityPermissionsDispatcher {
    /**
     * Request codes 0, 1 and 2 must stay distinct, because onRequestPermissionsResult switches on
     * them to choose which set and callbacks apply.
     */
    private static final int REQUEST_REQUESTLOCATIONPERMISSION = 0;

    /**
     * Every entry must be granted for the check to pass, so both Bluetooth permissions and both
     * location permissions are required together.
     */
    private static final String[] PERMISSION_REQUESTLOCATIONPERMISSION = new String[]{"android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    private static final int REQUEST_REQUESTLOCATIONPERMISSIONSDK31 = 1;

    /**
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT take the place of the older Bluetooth pair; the two
     * location permissions are the same as in the first set.
     */
    private static final String[] PERMISSION_REQUESTLOCATIONPERMISSIONSDK31 = new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    private static final int REQUEST_REQUESTLOCATIONPERMISSIONWITHOUTBT = 2;

    private static final String[] PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * Private constructor, since every member is static.
     */
    private TreasureHuntActivityPermissionsDispatcher() {
    }

    /**
     * This flow has no rationale step: if either location permission is missing, the system dialog
     * opens straight away with code 2.
     */
    static void requestLocationPermissionWithoutBtWithPermissionCheck(@NonNull TreasureHuntActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT)) {
            target.requestLocationPermissionWithoutBt();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT, REQUEST_REQUESTLOCATIONPERMISSIONWITHOUTBT);
        }
    }

    static void requestLocationPermissionSdk31WithPermissionCheck(@NonNull TreasureHuntActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31)) {
            target.requestLocationPermissionSdk31();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31)) {
            target.showRationaleLocationPermissionSdk31(new TreasureHuntActivityPermissionsDispatcher.TreasureHuntActivityRequestLocationPermissionSdk31PermissionRequest(target));

        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31, REQUEST_REQUESTLOCATIONPERMISSIONSDK31);
        }
    }

    static void requestLocationPermissionWithPermissionCheck(@NonNull TreasureHuntActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSION)) {
            target.requestLocationPermission();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSION)) {
            target.showRationaleGPSNormal(new TreasureHuntActivityPermissionsDispatcher.TreasureHuntActivityRequestLocationPermissionPermissionRequest(target));

        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSION, REQUEST_REQUESTLOCATIONPERMISSION);
        }
    }

    /**
     * Only the request code and grantResults are read; the permission names are taken from the
     * matching static set rather than from the callback.
     */
    static void onRequestPermissionsResult(@NonNull TreasureHuntActivity target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_REQUESTLOCATIONPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestLocationPermission();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSION)) {
                    target.onNeverAskGPSNormal();
                } else {
                    target.onPermissionDeniedNormal();
                }
                break;
            case REQUEST_REQUESTLOCATIONPERMISSIONSDK31:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestLocationPermissionSdk31();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31)) {
                    target.showNeverAskLocationPermissionSdk31();
                } else {
                    target.showDeniedLocationPermissionSdk31();
                }
                break;
            case REQUEST_REQUESTLOCATIONPERMISSIONWITHOUTBT:
                // Unlike the other two cases, any denial here goes to one handler, with no
                // never-ask branch.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestLocationPermissionWithoutBt();
                } else {
                    target.onPermissionDeniedForLocation();
                }
            break;
            // Unknown codes are ignored, so results of other permission requests in the activity
            // pass through with no effect.
            default:
                break;
        }
    }

    /**
     * Holds the activity only weakly, so a pending rationale does not keep a finished activity
     * alive. Both methods return silently once it has been collected.
     */
    private static final class TreasureHuntActivityRequestLocationPermissionPermissionRequest implements PermissionRequest {
        private final WeakReference<TreasureHuntActivity> weakTarget;

        private TreasureHuntActivityRequestLocationPermissionPermissionRequest(TreasureHuntActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        public void proceed() {
            TreasureHuntActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }

            // Reuses code 0, so the answer lands in the first case of onRequestPermissionsResult.
            ActivityCompat.requestPermissions(target, TreasureHuntActivityPermissionsDispatcher.PERMISSION_REQUESTLOCATIONPERMISSION, TreasureHuntActivityPermissionsDispatcher.REQUEST_REQUESTLOCATIONPERMISSION);
        }

        public void cancel() {
            TreasureHuntActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            // Declining the rationale is reported as an ordinary denial, never as never-ask.
            target.onPermissionDeniedNormal();
        }
    }

    private static final class TreasureHuntActivityRequestLocationPermissionSdk31PermissionRequest implements PermissionRequest {
        private final WeakReference<TreasureHuntActivity> weakTarget;

        private TreasureHuntActivityRequestLocationPermissionSdk31PermissionRequest(TreasureHuntActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        public void proceed() {
            TreasureHuntActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }

            // Reuses code 1, so the answer is handled by the SDK31 case.
            ActivityCompat.requestPermissions(target, TreasureHuntActivityPermissionsDispatcher.PERMISSION_REQUESTLOCATIONPERMISSIONSDK31, TreasureHuntActivityPermissionsDispatcher.REQUEST_REQUESTLOCATIONPERMISSIONSDK31);
        }

        public void cancel() {
            TreasureHuntActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            // Cancelling leads to the same denied handler as an explicit denial of the SDK31 set.
            target.showDeniedLocationPermissionSdk31();
        }
    }
}
