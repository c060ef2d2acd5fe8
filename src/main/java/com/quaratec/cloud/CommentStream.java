/*
 * Builds the Parse query behind a stream of comment entries for one Media: UserActivity rows of
 * type "comment" that have data and a user, with the user object included in each result.
 */
package com.quaratec.cloud;

import com.parse.ParseQuery;

public class CommentStream extends Stream<UserActivity> {

    private final Media mMedia;

    public CommentStream(Media media) {
        this.mMedia = media;
    }

    @Override
    protected ParseQuery<UserActivity> getQuery() {
        ParseQuery<UserActivity> query = ParseQuery.getQuery(UserActivity.class);
        query.whereEqualTo("media", mMedia);
        query.whereEqualTo("type", "comment");
        query.whereExists("data");
        query.include("user");
        query.whereExists("user");
        return query;
    }

}
