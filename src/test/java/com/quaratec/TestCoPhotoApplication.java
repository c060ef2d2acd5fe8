package com.quaratec;

import android.Manifest;

import com.parse.ParseTestReset;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the manifest starts it, after clearing the Parse state an earlier test left. The host
 * grants the normal permission that a device grants at install.
 */
public class TestCoPhotoApplication extends CoPhotoApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // No Google Play services on the host: the Facebook SDK's ad-id service cannot be bound.
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        ParseTestReset.reset();
        super.onCreate();
    }
}
