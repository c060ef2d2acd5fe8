package com.quaratec.utility;

import android.app.Activity;
import android.content.Intent;

import com.quaratec.CoPhotoApplication;
import com.quaratec.events.ParseFacebookLoginEvent;
import com.quaratec.events.ParseTwitterLoginEvent;
import com.facebook.CallbackManager;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.squareup.otto.Bus;

import java.util.Arrays;

/**
 * Logs in to Parse through Facebook or Twitter and posts the outcome as a ParseFacebookLoginEvent
 * or ParseTwitterLoginEvent on the bus.
 */
public class SocialMediaUtils {

    public static final String CLASS_NAME = SocialMediaUtils.class.getSimpleName();
    public static final boolean DEBUG_CLASS = false;

    private final Activity mActivity;
    private final Bus mBus;
    private final CallbackManager mFacebookCallbackManager = CallbackManager.Factory.create();

    private SocialMediaUtils(Activity activity, Bus bus) {
        mActivity = activity;
        mBus = bus;
    }

    /** With a null bus the events go to CoPhotoApplication.getSocialMediaBus(). */
    public static SocialMediaUtils getInstance(Activity activity, Bus bus) {
        return new SocialMediaUtils(activity, bus != null ? bus : CoPhotoApplication.getSocialMediaBus());
    }

    public static boolean isFacebookLinkedWithParse() {
        ParseUser user = ParseUser.getCurrentUser();
        return user != null && ParseFacebookUtils.isLinked(user);
    }

    /**
     * @param publishPermissions true to ask for the publish permission instead of the read ones.
     */
    public void loginToParseWithFacebook(boolean publishPermissions) {
        LogInCallback callback = new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                Dlog.d(CLASS_NAME + ".loginToParseWithFacebook()", "user = " + user + ", e = " + e, DEBUG_CLASS);
                mBus.post(new ParseFacebookLoginEvent(user, e));
            }
        };
        if (publishPermissions) {
            ParseFacebookUtils.logInWithPublishPermissionsInBackground(mActivity, Arrays.asList("publish_actions"), callback);
        } else {
            ParseFacebookUtils.logInWithReadPermissionsInBackground(mActivity, Arrays.asList("public_profile", "email"), callback);
        }
    }

    public void loginToParseWithTwitter() {
        ParseTwitterUtils.logIn(mActivity, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                Dlog.d(CLASS_NAME + ".loginToParseWithTwitter()", "user = " + user + ", e = " + e, DEBUG_CLASS);
                mBus.post(new ParseTwitterLoginEvent(user, e));
            }
        });
    }

    /** Twitter's login runs in its own dialog here, so no activity result belongs to it. */
    public void setTwitterLoginButtonResult(int requestCode, int resultCode, Intent data) {
        Dlog.d(CLASS_NAME + ".setTwitterLoginButtonResult()", "requestCode = " + requestCode, DEBUG_CLASS);
    }

    public CallbackManager getFacebookCallbackManager() {
        return mFacebookCallbackManager;
    }
}
