// Stand-in for Twitter Kit (com.twitter.sdk.android), a sign-in service that is not rebuilt: the kit only holds its keys.
// The app's Twitter login runs through ParseTwitterUtils.
package com.twitter.sdk.android;

import android.content.Context;

import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {

    private final TwitterAuthConfig mAuthConfig;

    public Twitter(TwitterAuthConfig authConfig) {
        mAuthConfig = authConfig;
    }

    @Override
    protected void onStart(Context context) {
        android.util.Log.d("Twitter", "kit started for key " + mAuthConfig.getConsumerKey());
    }
}
