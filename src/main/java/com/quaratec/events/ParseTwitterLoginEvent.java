package com.quaratec.events;

import com.parse.ParseUser;

/**
 * The outcome of a Twitter login to Parse, posted on CoPhotoApplication.getSocialMediaBus().
 */
public class ParseTwitterLoginEvent extends SocialLoginEvent {

    public ParseTwitterLoginEvent(ParseUser parseUser, Exception exception) {
        super(parseUser, exception);
    }
}
