package com.parse;

import android.content.Context;

import com.parse.twitter.AsyncCallback;
import com.parse.twitter.Twitter;

/**
 * Test-only: Twitter itself is not rebuilt. Its own step, the OAuth dialog, is given: it hands
 * ParseTwitterUtils this Twitter account's tokens, and ParseTwitterUtils goes on to the server.
 */
public class TwitterStep {

    public static void give(final String twitterId) {
        ParseTwitterUtils.controller = new TwitterController(new Twitter("key", "secret") {
            @Override
            public void authorize(Context context, AsyncCallback callback) {
                setUserId(twitterId);
                setScreenName("screen" + twitterId);
                setAuthToken("token-" + twitterId);
                setAuthTokenSecret("secret-" + twitterId);
                callback.onSuccess(this);
            }
        });
    }
}
