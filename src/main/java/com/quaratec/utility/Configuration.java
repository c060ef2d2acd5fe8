/*
 * Supplies app-wide settings through static getters: the debug flag comes from the generated
 * BuildConfig, and every other getter returns a fixed value written in the code.
 */
package com.quaratec.utility;

import com.quaratec.BuildConfig;

public class Configuration {

    /**
     * DEBUG_MODE is a field generated into BuildConfig, so the result depends on the build rather
     * than on runtime state.
     */
    public static boolean isDebug() {
        return BuildConfig.DEBUG_MODE;
    }

    public static String getParseApplicationID() {
        return "YOUR_PARSE_APPLICATION_ID";

    }

    public static String getParseClientKey() {
        return "YOUR_PARSE_CLIENT_KEY";
    }

    public static String getFacebookApplicationID(){
        return "YOUR_FACEBOOK_APPLICATION_ID";
    }

    public static String getTwitterKey() {
        return "YOUR_TWITTER_KEY";
    }

    public static String getTwitterSecret() {
        return "YOUR_TWITTER_SECRET";
    }

    /**
     * Maximum number of people that can be tagged.
     */
    public static int getMaxPeopleTags() {
        return 20;
    }

    public static boolean showLowResImages() {
        return false;
    }

    public static String getAutoTrackUserID(){
        return "";
    }

 }
