package com.quaratec.events;

import com.parse.ParseUser;

/**
 * The outcome of a social login to Parse: the user, or the exception that stopped it.
 */
public abstract class SocialLoginEvent {

    private final ParseUser mParseUser;
    private final Exception mException;

    protected SocialLoginEvent(ParseUser parseUser, Exception exception) {
        mParseUser = parseUser;
        mException = exception;
    }

    public ParseUser getParseUser() {
        return mParseUser;
    }

    public Exception getException() {
        return mException;
    }
}
