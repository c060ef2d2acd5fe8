package com.quaratec.listeners;

import com.quaratec.parse.ParseDao;

/**
 * An interface that gets called when a Follow request is made to the Parse database.
 *
 */
public interface FollowListener {
    /**
     * Receives the follow status and any exception from the request.
     */
    void onFollowResult(ParseDao.FOLLOW_STATUS status, Exception e);
}
