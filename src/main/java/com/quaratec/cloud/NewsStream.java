package com.quaratec.cloud;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Arrays;

/**
 * The current user's notifications, newest first: social ones are Activity rows addressed to the
 * user; forum ones are Response rows on the user's threads or answering the user's responses
 * (replies, quotes, mentions and likes), without thread votes.
 * The stream keeps every page loaded so far.
 */
public class NewsStream extends Stream<ParseObject> {

    private boolean mForumNotifications;

    public NewsStream() {
    }

    /**
     * refresh reloads the first page, otherwise the next page is appended. The callback gets the
     * number of rows this page brought (0 on error) and the stream size.
     */
    public void handleQueries(final Stream.Callback callback, boolean forumNotifications,
                              boolean refresh, int limit) {
        mForumNotifications = forumNotifications;
        Stream.Callback pageCallback = new Stream.Callback() {
            @Override
            public void done(int count, int actual, Exception e) {
                callback.done(actual < 0 ? 0 : actual, size(), e);
            }
        };
        if (refresh) {
            sync(limit, false, pageCallback);
        } else {
            more(limit, pageCallback);
        }
    }

    @Override
    protected ParseQuery<ParseObject> getQuery() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        ParseQuery<ParseObject> query;
        if (mForumNotifications) {
            ParseQuery<ParseObject> onMyThread = ParseQuery.getQuery("Response");
            onMyThread.whereEqualTo(ForumResponse.KEY_THREAD_CREATOR, currentUser);
            ParseQuery<ParseObject> onMyResponse = ParseQuery.getQuery("Response");
            onMyResponse.whereEqualTo(ForumResponse.KEY_PARENT_RESPONSE_CREATOR, currentUser);
            query = ParseQuery.or(Arrays.asList(onMyThread, onMyResponse));
            query.whereNotEqualTo(ForumResponse.KEY_CREATOR, currentUser);
            // NotificationAdapter names no message for a thread vote.
            query.whereNotEqualTo(ForumResponse.KEY_TYPE, ForumResponse.TYPE_THREAD_VOTE);
            query.include(ForumResponse.KEY_THREAD);
            query.include(ForumResponse.KEY_CREATOR);
        } else {
            query = ParseQuery.getQuery("Activity");
            query.whereEqualTo("person", currentUser);
            query.whereNotEqualTo("user", currentUser);
            query.whereContainedIn("type", Arrays.asList("invite", "track", "like", "comment",
                    "thumbsup", "mention", "tag"));
            query.include("user");
            query.include("media");
            // The comment screen opened from a notification shows the post's author.
            query.include("media.fromUser");
        }
        return query;
    }
}
