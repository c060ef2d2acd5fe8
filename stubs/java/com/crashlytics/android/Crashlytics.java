// Stand-in for Crashlytics (com.crashlytics.android), a crash-report service that is not rebuilt:
// a kit that Fabric.with can start, reporting nothing.
package com.crashlytics.android;

import android.content.Context;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    @Override
    protected void onStart(Context context) {
        android.util.Log.d("Crashlytics", "kit started; crash reports stay on the device");
    }
}
