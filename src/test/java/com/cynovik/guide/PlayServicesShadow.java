package com.cynovik.guide;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A device with Play services, or with sStatus another answer. */
@Implements(GoogleApiAvailability.class)
public class PlayServicesShadow {
    public static int sStatus = ConnectionResult.SUCCESS;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return sStatus;
    }
}
