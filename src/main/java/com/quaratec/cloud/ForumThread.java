/*
 * Parse subclass for the "Thread" class that stores title, text, attachments, forum, state and
 * counters. It also keeps two client-side flags that are never saved: mSelfVoted, filled by
 * findSelfVote and updated by favorite/unfavorite, and mThreadStatus, set only through the
 * open/close methods. Background saves, queries and cloud calls report back through a weakly held
 * ForumThreadListener. A listener must therefore be set before the asynchronous methods are
 * called, or their results are dropped.
 */
package com.quaratec.cloud;

import android.text.TextUtils;

import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@ParseClassName("Thread")
public class ForumThread extends ParseObject {

    // column names
    public static final String KEY_TITLE         = "title";
    public static final String KEY_TEXT          = "text";
    public static final String KEY_ATTACHMENTS   = "attachments";
    public static final String KEY_FORUM         = "forum";
    public static final String KEY_FLAG          = "flag";
    public static final String KEY_CREATOR       = "creator";
    public static final String KEY_POPULARITY    = "popularity";
    public static final String KEY_TOP_POST      = "topPost";
    public static final String KEY_TOTAL_POSTS   = "totalPosts";
    public static final String KEY_STATE         = "state";
    public static final String KEY_LAST_POST_AT  = "lastPostAt";
    public static final String KEY_AUTO_APPROVE  = "autoApprove";
    public static final String KEY_TOTAL_VOTES   = "totalVotes";
    public static final String KEY_VIDEO_THUMBNAIL = "videoThumbnail";

    // column attributes for KEY_STATE
    public static final String STATE_CLOSED    = "closed";
    public static final String STATE_APPROVED  = "approved";
    public static final String STATE_DELETED   = "deleted";
    public static final String STATE_SUBMITTED = "submitted";

    /**
     * Held weakly so the thread does not keep its listener alive. Once the listener is collected,
     * notifications are skipped without any error.
     */
    private WeakReference<ForumThreadListener> mListener;
    /**
     * Local cache of whether the current user has voted. It starts false, is changed only by the
     * default findSelfVote path and by successful favorite/unfavorite calls, and is never written
     * to Parse.
     */
    private boolean mSelfVoted   = false;
    /**
     * Starts false and is not derived from KEY_STATE. isThreadOpen reports only what setThreadOpen
     * or the toggle methods last stored.
     */
    private boolean mThreadStatus;

    public ForumThread() {
        super();
    }

    /**
     * Callbacks fired from the Parse background callbacks. Each one carries the exception from the
     * underlying call, or null on success.
     */
    public interface ForumThreadListener {
        public void voteStatusQueryDone(final ForumThread thread, final boolean selfVoted, final Exception e);
        public void voteSaveDone(final ForumThread thread, final Exception e);
        public void topResponseRemoved(final ForumThread thread, final Exception e);
    }

    public ParseUser getCreator() {
        return getParseUser(KEY_CREATOR);
    }

    /**
     * Creates an unsaved thread whose creator is the current Parse user. Attachments are set only
     * when a file is given.
     */
    public static ForumThread newThreadActivity(final ParseFile file) {
        final ForumThread activity = new ForumThread();
        activity.setCreator(ParseUser.getCurrentUser());
        if (file != null) {
            activity.setFile(file);
        }

        return activity;
    }

    public void setCreator(ParseUser creator) {
        put(KEY_CREATOR, creator);
    }

    /**
     * Replaces the attachments column with a single-element list, as ForumResponse.setFile does.
     */
    public void setFile(ParseFile file) {
        ArrayList<ParseFile> files = new ArrayList<>();
        files.add(file);
        put(KEY_ATTACHMENTS, files);
    }

    /**
     * Returns the first attachment only when the column holds a non-empty List whose first element
     * is a ParseFile; in every other case it returns null. Elements after index 0 are ignored.
     */
    public ParseFile getFile() {
        final Object attachmentList = get(KEY_ATTACHMENTS);
        final ParseFile file;
        if (attachmentList != null &&
                attachmentList instanceof List &&
                ((List) attachmentList).size() > 0 &&
                ((List) attachmentList).get(0) instanceof ParseFile) {
            ArrayList<ParseFile> attachments = (ArrayList<ParseFile>) get(KEY_ATTACHMENTS);
            file = attachments.get(0);
        } else {
            file = null;
        }
        return file;
    }

    public void setTitle(String title) {
        put(KEY_TITLE, title);
    }

    public String getTitle() {
        return getString(KEY_TITLE);
    }

    public void setPostText(String spText) {
        put(KEY_TEXT, spText);
    }

    public String getPostText() {
        return getString(KEY_TEXT);
    }

    public void setForum(Forum forum) {
        put(KEY_FORUM, forum);
    }

    public boolean hasTopPost() {
        return has(KEY_TOP_POST);
    }

    public ForumResponse getTopPost() {
        return (ForumResponse) get(KEY_TOP_POST);
    }

    /**
     * Remove the top Post for the ThreadActivity
     * and notify listener of its success.
     */
    public void removeTopPost() {
        // Removes the key locally and then saves. The listener receives the save's exception, or
        // null on success.
        remove(KEY_TOP_POST);
        saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                notifyTopResponseRemoved(ForumThread.this, e);
            }
        });
    }

    public int getTotalPosts() {
        return getInt(KEY_TOTAL_POSTS);
    }

    /**
     * Null-safe string comparison, so a thread with no state is neither closed nor deleted.
     */
    public boolean isClosed() {
        return TextUtils.equals(getString(KEY_STATE), STATE_CLOSED);
    }

    public boolean isDeleted() {
        return TextUtils.equals(getString(KEY_STATE), STATE_DELETED);
    }

    public Forum getForum() {
        return (Forum) get(KEY_FORUM);
    }

    public int getTotalVotes() {
        return getInt(KEY_TOTAL_VOTES);
    }

    public void setVideoThumbnail(ParseFile thumbnail) {
        put(KEY_VIDEO_THUMBNAIL, thumbnail);
    }

    public ParseFile getVideoThumbnail() {
        return (ParseFile) get(KEY_VIDEO_THUMBNAIL);
    }

    /**
     * Looks up the current user's vote Response for this thread. With a null callback,
     * getFirstInBackground updates mSelfVoted and notifies the listener. With a callback, the
     * result goes only to that callback and mSelfVoted is left unchanged. When nothing matches,
     * the result is null, so mSelfVoted becomes false.
     */
    private void findSelfVote(GetCallback<ParseObject> callback) {
        /*
         * Update the Self Favorite Status
         * Build a ParseQuery and see if there are any result.
         * Since the following columns should be unique, there should be only
         * a Vote from the current user to this ForumThread:
         *
         * - Response.creator                    Current User
         * - Response.state                      "upVote"
         * - Response.thread                     this
         * - Response.threadCreator              this.creator
         * - Response.type                       "threadVote"
         */
        final ParseQuery<ParseObject> query = ParseQuery.getQuery("Response");
        query.whereEqualTo(  ForumResponse.KEY_CREATOR,       User.getCurrentUser());
        query.whereEqualTo(  ForumResponse.KEY_STATE,         ForumResponse.STATE_UPVOTE);
        query.whereEqualTo(  ForumResponse.KEY_THREAD,        ForumThread.this);
        query.whereEqualTo(  ForumResponse.KEY_THREAD_CREATOR,getCreator());
        query.whereEqualTo(  ForumResponse.KEY_TYPE,          ForumResponse.TYPE_THREAD_VOTE);

        if (callback == null) {
            query.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject result, ParseException e) {
                    mSelfVoted = result != null;
                    notifyVoteStatusQueryDone(ForumThread.this, mSelfVoted, e);
                }
            });
        } else {
            query.getFirstInBackground(callback);
        }
    }

    /**
     * The public way to refresh the vote status. The answer arrives through voteStatusQueryDone,
     * and hasCurrentUserVoted reflects it only after that.
     */
    public void getSelfFavoriteStatus() {
        findSelfVote(null);
    }

    public boolean hasCurrentUserVoted() {
        return mSelfVoted;
    }

    /**
     * Requires a creator, because getObjectId is called on it directly. On success it sets
     * mSelfVoted and raises the local totalVotes by one, for example from 4 to 5, without saving.
     * The listener is notified whether or not the call failed.
     */
    public void favorite() {
        final HashMap<String, Object> params = new HashMap<>();
        params.put("type",          "create");
        params.put("thread",        getObjectId());
        params.put("threadCreator", getCreator().getObjectId());
        ParseCloud.callFunctionInBackground("favoriteThread",
                params, new FunctionCallback<Object>() {

                    @Override
                    public void done(Object passBack, ParseException e) {
                        if (e == null) {
                            mSelfVoted = true;
                            put(KEY_TOTAL_VOTES, getInt(KEY_TOTAL_VOTES) + 1);
                        }
                        notifyVoteSaveDone(ForumThread.this, e);
                    }
                });
    }


    /**
     * The reverse of favorite: the same cloud function with type "delete". On success totalVotes
     * drops by one locally, for example from 5 to 4, with no lower bound applied.
     */
    public void unfavorite() {
        final HashMap<String, Object> params = new HashMap<>();
        params.put("type",          "delete");
        params.put("thread",        getObjectId());
        params.put("threadCreator", getCreator().getObjectId());
        ParseCloud.callFunctionInBackground("favoriteThread",
                params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object passBack, ParseException e) {
                        if (e == null) {
                            mSelfVoted = false;
                            put(KEY_TOTAL_VOTES, getInt(KEY_TOTAL_VOTES) - 1);
                        }

                        notifyVoteSaveDone(ForumThread.this, e);
                    }
                });
    }

    /**
     * true closes the thread (state "closed", flag false); false opens it (state "approved", flag
     * true). The save runs with no callback, so its result is not reported.
     */
    public void toggleOpenOrClosed(boolean openOrClose) {
        if (openOrClose) {
            put(KEY_STATE, STATE_CLOSED);
            setThreadOpen(false);
        } else {
            put(KEY_STATE, STATE_APPROVED);
            setThreadOpen(true);
        }
        saveInBackground();
    }

    /**
     * Flips the state based on mThreadStatus rather than the stored state. A fresh object, whose
     * flag starts false, is therefore set to approved on the first call.
     */
    public void toggleOpenOrClosed() {
        if (isThreadOpen()) {
            put(KEY_STATE, STATE_CLOSED);
            setThreadOpen(false);
        } else {
            put(KEY_STATE, STATE_APPROVED);
            setThreadOpen(true);
        }
        saveInBackground();
    }

    public boolean isThreadOpen() {
        return mThreadStatus;
    }

    public void setThreadOpen(boolean threadStatus) {
        this.mThreadStatus = threadStatus;
    }

    /**
     * Replaces any earlier listener; only one is notified at a time.
     */
    public void setForumThreadListener(ForumThreadListener listener) {
        mListener = new WeakReference<>(listener);
    }

    /**
     * These three helpers do nothing when no listener was set or when it has been collected.
     */
    private void notifyVoteSaveDone(final ForumThread thread, final Exception e) {
        if (mListener != null && mListener.get() != null) {
            mListener.get().voteSaveDone(thread, e);
        }
    }

    private void notifyVoteStatusQueryDone(final ForumThread thread, final boolean selfVoted, final Exception e) {
        if (mListener != null && mListener.get() != null) {
            mListener.get().voteStatusQueryDone(thread, selfVoted, e);
        }
    }

    private void notifyTopResponseRemoved(final ForumThread thread, final Exception e) {
        if (mListener != null && mListener.get() != null) {
            mListener.get().topResponseRemoved(thread, e);
        }
    }
}
