/*
 * Finds hashtags that contain a keyword. Media captions are searched for the keyword, and the
 * distinct hashtags containing it are collected into a list the caller reads with get and size.
 * query allows one request at a time through mIsBusy and sets mEOS after the first successful
 * search, so later calls return immediately. Each search reports through the Listener with skip 0,
 * the requested limit, and the list size, or -1 on failure.
 */
package com.quaratec.cloud;

import com.quaratec.utility.Dlog;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class HashtagSearchProvider {
    public static final boolean DEBUG_THIS         = false;
    public static final boolean DEBUG_METHOD_CALLS = false;

    public static final String CLASS_NAME = HashtagSearchProvider.class.getName();

    private List<String> mHashtagList;
    private Listener     mListener;
    private boolean      mIsBusy = false;
    private boolean      mEOS = false;
    private final String mKeyword;

    /**
     * Adds a leading '#' when missing, so "cat" becomes "#cat". charAt(0) throws for an empty
     * keyword.
     */
    public HashtagSearchProvider(String keyword) {
        mHashtagList = new ArrayList<>();

        if (keyword.charAt(0) != '#') {
            mKeyword = '#' + keyword;
        } else {
            mKeyword = keyword;
        }
    }

    public interface Listener {
        public void onResults(int skip, int limit, int actual, Exception e);
    }

    /**
     * Returns silently while a request is running or after a successful one. Skip is always 0, so
     * only the first maxResults media are ever examined.
     */
    public void query(final int maxResults) {
        final String TAG = CLASS_NAME + ".query()";
        Dlog.v(TAG, "query: count = " + maxResults + ", eos = " + mEOS + ", isBusy = " + mIsBusy, DEBUG_THIS);

        if (mIsBusy || mEOS) {
            return;
        } else {
            mIsBusy = true;
        }

        final int resultsRetreived = 0;
        query(resultsRetreived, maxResults, new FindCallback<Media>() {
            @Override
            public void done(List<Media> result, ParseException e) {
                // Stays -1 on a Parse error so the listener can tell failure from an empty result.
                int resultsReturned = -1;
                if (e == null) {
                    // The set removes duplicates within this batch, and its order is lost when it
                    // is added to the list. The test is a substring match, so "#cat" also picks up
                    // "#category".
                    final HashSet<String> hashtagSet = new HashSet<>();
                    for (final Media media : result) {
                        List<String> hashtags = media.getHashtags();
                        for (String hashtag : hashtags) {
                            if (hashtag.contains(mKeyword)) {
                                hashtagSet.add(hashtag);
                            }
                        }
                    }

                    mHashtagList.addAll(hashtagSet);

                    resultsReturned = mHashtagList.size();
                    // Set only on success, so a failed query leaves the provider able to retry.
                    mEOS = true;
                }

                // Cleared before the listener runs.
                mIsBusy = false;
                if (mListener != null) {
                    mListener.onResults(resultsRetreived, maxResults, resultsReturned, e);
                }
            }
        });
    }

    /**
     * Matches media that have a hashtags field and whose caption contains the keyword, paged by
     * skip and limit.
     */
    private void query(final int skip, final int limit, final FindCallback<Media> callback) {
        final String TAG = CLASS_NAME + ".query()";
        Dlog.v(TAG, "query: " + mKeyword + ", skip = " + skip + ", limit = " + limit, DEBUG_THIS);

        final ParseQuery<Media> query = ParseQuery.getQuery(Media.class);
        query.whereExists("hashtags");
        query.whereContains("caption", mKeyword);
        query.setSkip(skip);
        query.setLimit(limit);

        query.findInBackground(new FindCallback<Media>() {
            @Override
            public void done(List<Media> list, ParseException e) {
                if (e == null) {
                    Dlog.v(TAG, "query: items = " + list.size(), DEBUG_THIS);
                } else {
                    Dlog.e(TAG, "query: " + e.getMessage(), DEBUG_THIS);
                }

                if (callback != null) {
                    callback.done(list, e);
                }
            }
        });
    }

    /**
     * Indexes the accumulated list, so valid values of i run from 0 to size() - 1.
     */
    public String get(int i) {
        return mHashtagList.get(i);
    }

    public int size() {
        return mHashtagList.size();
    }

    public boolean eos() {
        return mEOS;
    }

    public boolean busy() {
        return mIsBusy;
    }

    public String getKeyword() {
        return mKeyword;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }
}
