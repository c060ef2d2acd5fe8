package com.quaratec.utility;

import android.content.Context;

import com.quaratec.R;
import com.parse.ParseConfig;

/**
 * Remote switches served through ParseConfig. The values are those of the config last fetched
 * (CoPhotoApplication fetches it at start); before any fetch the defaults apply.
 */
public class ParseSwitches {

    public static final String KEY_SHOULD_LOGOUT = "shouldLogout";
    public static final String KEY_LOGOUT_MESSAGE = "logOutMessage";
    public static final String KEY_INCLUDE_FORUM_IN_HOME_FEED = "includeForumInHomeFeed";
    public static final String KEY_ADS_ENABLED = "adsEnabled";
    public static final String KEY_WEB_APP_LINK = "webAppLink";

    private final ParseConfig mConfig;

    private ParseSwitches(ParseConfig config) {
        mConfig = config;
    }

    public static ParseSwitches getInstance() {
        return new ParseSwitches(ParseConfig.getCurrentConfig());
    }

    public boolean shouldLogout() {
        return mConfig.getBoolean(KEY_SHOULD_LOGOUT, false);
    }

    public String getLogOutMessage() {
        return mConfig.getString(KEY_LOGOUT_MESSAGE, "");
    }

    public boolean shouldIncludeForumInHomeFeed() {
        return mConfig.getBoolean(KEY_INCLUDE_FORUM_IN_HOME_FEED, false);
    }

    public boolean areAdsEnabled() {
        return mConfig.getBoolean(KEY_ADS_ENABLED, false);
    }

    public static String getWebAppLink(Context context) {
        return ParseConfig.getCurrentConfig().getString(KEY_WEB_APP_LINK, context.getString(R.string.web_app_link));
    }
}
