package com.quaratec.events;

import com.parse.ParseUser;

/**
 * The outcome of a Facebook login to Parse, posted on CoPhotoApplication.getSocialMediaBus().
 */
public class ParseFacebookLoginEvent extends SocialLoginEvent {

    public ParseFacebookLoginEvent(ParseUser parseUser, Exception exception) {
        super(parseUser, exception);
    }
}
