/*
 * Lists the users who liked one media item and, for each liker, whether the current user already
 * tracks or has invited them. The query from getQuery feeds the base Stream; sync and more then
 * wrap the caller's callback so that, once a page of likes is loaded, a second query for the
 * current user's "track" and "invite" activities is run before the caller hears about it. The
 * results fill mTrackerStatus, a list parallel to the stream's items by index, which
 * getTrackerStatus and setTrackerStatus read and change. sync rebuilds that list, while more
 * appends to it, so more relies on sync having set up the earlier indices.
 */
package com.quaratec.cloud;

import android.text.TextUtils;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LikedStream extends Stream<UserActivity> {

    private final Media mMedia;
    private final ParseUser mUser;
    /**
     * Status per stream index: -2 means neither tracked nor invited, -1 invited and 0 tracked;
     * sync replaces the whole list and more appends to it.
     */
    private List<Integer> mTrackerStatus = new ArrayList<Integer>();

    public LikedStream(ParseUser user, Media media) {
        super();

        mUser = user;
        mMedia = media;
    }

    @Override
    protected ParseQuery<UserActivity> getQuery() {
        // Only "like" activities on this media are streamed; including "user" fetches each liker
        // with the activity so getUser() in the callbacks can read the username.
        ParseQuery<UserActivity> query = ParseQuery.getQuery(UserActivity.class);
        query.whereEqualTo("media", mMedia);
        query.whereEqualTo("type", "like");
        query.include("user");
        return query;
    }

    @Override
    public void sync(int count, boolean ascending, final Callback callback) {
        super.sync(count, ascending, new Callback() {
            @Override
            public void done(int limit, final int actual, final Exception exception) {
                // The limit only sets the initial capacity; the list gets one user per item
                // currently in the stream.
                final List<ParseUser> users = new ArrayList<ParseUser>(limit);
                for (int i = 0; i < size(); i++) {
                    users.add(get(i).getUser());
                }

                // Asks which of these likers the current user has a "track" or "invite" activity
                // for, capped at 200 results; the caller's callback runs only after this second
                // query returns.
                ParseQuery<UserActivity> trackingStatusQuery = ParseQuery.getQuery(UserActivity.class);
                trackingStatusQuery.whereContainedIn("type", Arrays.asList("invite", "track"));
                trackingStatusQuery.whereEqualTo("user", ParseUser.getCurrentUser());
                trackingStatusQuery.include("person");
                trackingStatusQuery.whereContainedIn("person", users);
                trackingStatusQuery.setLimit(200);
                trackingStatusQuery.findInBackground(new FindCallback<UserActivity>() {
                    @Override
                    public void done(List<UserActivity> list, ParseException e) {
                        // Each of the first actual indices starts at -2, and a negative actual
                        // gives an empty list; a failed query (null list) leaves every index at
                        // -2, and its ParseException is not passed on.
                        List<Integer> trackerStatus = new ArrayList<Integer>(actual >= 0 ? actual : 0);
                        for (int i = 0; i < actual; i++) {
                            trackerStatus.add(-2);
                        }
                        if (list != null) {
                            // Each result is matched to a liker by username, and only the first
                            // stream index with that name is set. For likers A, B, C with a track
                            // for B and an invite for C, the list becomes [-2, 0, -1]. If a person
                            // has both kinds of activity, whichever comes later in the result list
                            // decides their status.
                            for (int i = 0; i < list.size(); i++) {
                                UserActivity userActivity = list.get(i);
                                ParseUser entryUser = userActivity.getPerson();
                                if (entryUser != null) {
                                    String entryUserName = entryUser.getUsername();
                                    for (int j = 0; j < size(); j++) {
                                        ParseUser user = get(j).getUser();
                                        if (user != null && TextUtils.equals(entryUserName, user.getUsername())) {
                                            if (TextUtils.equals(userActivity.getType(), "track")) {
                                                trackerStatus.set(j, 0);
                                                break;
                                            } else if (TextUtils.equals(userActivity.getType(), "invite")) {
                                                trackerStatus.set(j, -1);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // The new list replaces the old one only when the tracking query has
                        // finished, so until then getTrackerStatus still reads the previous page's
                        // statuses.
                        mTrackerStatus = trackerStatus;
                        callback.done(limit, actual, exception);
                    }
                });
            }
        });
    }

    @Override
    public void more(int limit, final Callback callback) {
        // Taken before loading so that the items added by this page start at previousTotal, both
        // in the users list and in mTrackerStatus.
        final int previousTotal = size();

        super.more(limit, new Callback() {
            @Override
            public void done(int limit, final int actual, final Exception exception) {
                final List<ParseUser> users = new ArrayList<ParseUser>(limit);
                for (int i = previousTotal; i < size(); i++) {
                    users.add(get(i).getUser());
                }

                ParseQuery<UserActivity> trackingStatusQuery = ParseQuery.getQuery(UserActivity.class);
                trackingStatusQuery.whereContainedIn("type", Arrays.asList("invite", "track"));
                trackingStatusQuery.whereEqualTo("user", ParseUser.getCurrentUser());
                trackingStatusQuery.include("person");
                trackingStatusQuery.whereContainedIn("person", users);
                trackingStatusQuery.setLimit(200);
                trackingStatusQuery.findInBackground(new FindCallback<UserActivity>() {
                    @Override
                    public void done(List<UserActivity> list, ParseException e) {
                        // An actual of -1 skips the status work and just reports back; otherwise
                        // actual new -2 entries are appended so they line up with the newly loaded
                        // items.
                        if (actual != -1) {
                            List<Integer> trackerStatus = new ArrayList<Integer>(actual);
                            for (int i = 0; i < actual; i++) {
                                trackerStatus.add(-2);
                            }

                            mTrackerStatus.addAll(trackerStatus);

                            if (list != null) {
                                for (int i = 0; i < list.size(); i++) {
                                    UserActivity userActivity = list.get(i);
                                    ParseUser entryUser = userActivity.getPerson();
                                    if (entryUser != null) {
                                        String entryUserName = entryUser.getUsername();
                                        // Indices here are absolute stream positions, so the
                                        // matching search covers only this page's items while
                                        // writing into the already extended mTrackerStatus.
                                        for (int j = previousTotal; j < size(); j++) {
                                            ParseUser user = get(j).getUser();
                                            if (user != null && TextUtils.equals(entryUserName, user.getUsername())) {
                                                if (TextUtils.equals(userActivity.getType(), "track")) {
                                                    mTrackerStatus.set(j, 0);
                                                    break;
                                                } else if (TextUtils.equals(userActivity.getType(), "invite")) {
                                                    mTrackerStatus.set(j, -1);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            callback.done(limit, actual, exception);
                        } else {
                            callback.done(limit, actual, exception);
                        }
                    }
                });
            }
        });
    }

    public int getTrackerStatus(int index) {
        // Indices not yet covered, such as items whose status query has not come back, report -3
        // rather than throwing.
        return index < mTrackerStatus.size() ? mTrackerStatus.get(index) : -3;
    }

    /**
     * Lets callers update a row's status, for example after tracking a liker, without reloading;
     * the index must already be covered by mTrackerStatus.
     */
    public void setTrackerStatus(int index, int status) {
        mTrackerStatus.set(index, status);
    }

}
