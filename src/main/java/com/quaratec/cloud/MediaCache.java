/*
 * Keeps per-media client-side state in an LRU cache keyed by the media's object id: tag
 * activities, the id of the user's like activity, and like and comment counts not yet reflected in
 * the server copy. Each entry records the media's updatedAt, and every public accessor goes
 * through get, which checks that timestamp, so entries are discarded once the media has been
 * updated on the server. All public methods are synchronized on the cache instance.
 */
package com.quaratec.cloud;

import android.util.LruCache;

import com.quaratec.utility.Dlog;

import java.util.Date;
import java.util.List;

public class MediaCache {

    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final boolean DEBUG_THIS = false;
    public static final String CLASS_NAME = MediaCache.class.getName();

    /**
     * With the default LruCache sizing each entry counts as one, so the constructor's size is the
     * number of media items kept.
     */
    private final LruCache<String, Data> mCache;

    public MediaCache(int size) {
        mCache = new LruCache<String, Data>(size);
    }

    /**
     * Looks up the entry, and as a side effect may create or replace it, even when called by a
     * getter. Same updatedAt returns the cached entry. An older cached timestamp means the media
     * changed, so a fresh empty entry replaces it and pending increments drop to 0. A newer cached
     * timestamp means this Media object is stale, so null is returned and puts are ignored.
     */
    private Data get(Media media) {
        Data obj = mCache.get(media.getObjectId());
        if (obj != null) {
            int check = obj.mUpdatedAt.compareTo(media.getUpdatedAt());
            if (check == 0) {
                Dlog.v(CLASS_NAME + ".get()", "get: " + media + " = current", DEBUG_THIS);
            } else if (check < 0) {
                Dlog.v(CLASS_NAME + ".get()", "get: " + media + " = recent", DEBUG_THIS);
                obj = new Data();
                obj.mUpdatedAt = media.getUpdatedAt();
                mCache.put(media.getObjectId(), obj);
            } else {
                Dlog.v(CLASS_NAME + ".get()", "get: " + media + " = outdated", DEBUG_THIS);
                obj = null;
            }
        } else {
            Dlog.v(CLASS_NAME + ".get()", "get: " + media + " = new", DEBUG_THIS);
            obj = new Data();
            obj.mUpdatedAt = media.getUpdatedAt();
            mCache.put(media.getObjectId(), obj);
        }
        return obj;
    }

    public synchronized void putTagActivities(Media media, List<UserActivity> activities) {
        Data obj = get(media);
        if (obj != null) {
            obj.mTagActivities = activities;
        }
    }

    public synchronized List<UserActivity> getTagActivities(Media media) {
        Data obj = get(media);
        return obj != null ? obj.mTagActivities : null;
    }

    public synchronized void putLikeActivityId(Media media, String id) {
        Data obj = get(media);
        if (obj != null) {
            obj.mLikeActivityId = id;
        }
    }

    public synchronized String getLikeActivityId(Media media) {
        // A null media yields null instead of being looked up; get runs twice here, which is
        // harmless because the second call finds the entry the first one stored.
        return media != null && get(media) != null ? get(media).mLikeActivityId : null;
    }

    public synchronized int getLikeIncrement(Media media) {
        Data obj = get(media);
        return obj != null ? obj.mLikeIncrement : 0;
    }

    public synchronized void putLikeIncrement(Media media, int increment) {
        Data obj = get(media);
        if (obj != null) {
            // Increments add up: two calls with +1 give 2, until a newer updatedAt replaces the
            // entry.
            obj.mLikeIncrement = obj.mLikeIncrement + increment;
        }
    }

    public synchronized int getCommentIncrement(Media media) {
        Data obj = get(media);
        return obj != null ? obj.mCommentIncrement : 0;
    }

    public synchronized void putCommentIncrement(Media media, int increment) {
        Data obj = get(media);
        if (obj != null) {
            obj.mCommentIncrement = obj.mCommentIncrement + increment;
        }
    }

    public synchronized void clear(Media media) {
        mCache.remove(media.getObjectId());
    }

    private static class Data {
        Date mUpdatedAt;
        List<UserActivity> mTagActivities;
        String mLikeActivityId;
        int mLikeIncrement = 0;
        int mCommentIncrement = 0;
    }

}
