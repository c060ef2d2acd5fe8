/*
 * Fetches three kinds of explore data through CloudManager cloud functions and keeps the last
 * answers in fields, so a later sync can hand them out again without a fetch. A sync starts the
 * scout and latest calls side by side, and the scout answer then starts one hashtag call per
 * returned term. A SyncState shared by these callbacks counts the open calls and reports the first
 * error to onCompleted when the count reaches zero. toMediaList turns each raw answer into a list
 * holding only its Media items.
 */
package com.quaratec.cloud;

import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.quaratec.utility.Dlog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the explore page: trending media and terms ("scout"), the latest media ("latest"), and
 * the media of each trending hashtag ("hashtags"). Results go to the listener on the main thread;
 * onCompleted follows once every call of a sync has answered.
 */
public class MediaTrendProvider {

    public static final String CLASS_NAME = MediaTrendProvider.class.getSimpleName();
    public static final boolean DEBUG_THIS = false;

    public static final String KEY_TRENDING = "trending";
    public static final String KEY_TERMS = "terms";
    /**
     * Row limit passed with each hashtag query.
     */
    public static final int QUERY_SIZE_FOR_HASHTAGS = 10;

    public interface Listener {
        void onTrend(List<Media> media, List<String> terms);

        void onLatest(List<Media> media);

        void onHashtag(String tag, List<Media> media);

        /**
         * @param e the first error of the sync, or null
         */
        void onCompleted(Exception e);
    }

    private Listener mListener;
    private List<Media> mTrending;
    private List<String> mTerms;
    private List<Media> mLatest;
    /**
     * Keeps insertion order, so a replay reports the hashtags in the order their answers came in.
     */
    private Map<String, List<Media>> mHashtagMedia = new LinkedHashMap<>();

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * @return the last trending media, or null before the first answer
     */
    public List<Media> getTrending() {
        return mTrending;
    }

    /**
     * Without forceRefresh, data already loaded is handed to the listener again and nothing is
     * fetched.
     */
    public void sync(boolean forceRefresh) {
        // A replay needs both trending and latest. mTerms is set together with mTrending, so it is
        // non-null here too. The hashtag media is whatever the last sync stored, which can be
        // fewer tags than terms if some hashtag calls failed.
        if (!forceRefresh && mTrending != null && mLatest != null) {
            if (mListener != null) {
                mListener.onTrend(mTrending, mTerms);
                mListener.onLatest(mLatest);
                for (Map.Entry<String, List<Media>> entry : mHashtagMedia.entrySet()) {
                    mListener.onHashtag(entry.getKey(), entry.getValue());
                }
                mListener.onCompleted(null);
            }
            return;
        }

        // Each sync gets its own counter, so callbacks of an earlier sync count down their own
        // state and not this one.
        final SyncState state = new SyncState();
        CloudManager.invokeScout(new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                // On an error or a non-map answer, the old trending, terms and hashtag media stay,
                // and no hashtag call starts.
                if (e == null && o instanceof Map) {
                    Map<?, ?> result = (Map<?, ?>) o;
                    mTrending = toMediaList(result.get(KEY_TRENDING));
                    mTerms = new ArrayList<>();
                    // A missing or non-list terms value leaves an empty term list, so no hashtag
                    // call is made.
                    if (result.get(KEY_TERMS) instanceof List) {
                        for (Object term : (List<?>) result.get(KEY_TERMS)) {
                            mTerms.add(String.valueOf(term));
                        }
                    }
                    if (mListener != null) {
                        mListener.onTrend(mTrending, mTerms);
                    }
                    // The map is cleared only when a new scout answer has arrived, just before its
                    // terms are queried again.
                    mHashtagMedia.clear();
                    for (String term : mTerms) {
                        // Each syncHashtag raises pending before the scout's own finish below
                        // lowers it, so the count cannot reach zero while hashtag calls are open.
                        // Example with three terms and latest already done: pending is 1, rises to
                        // 4, the scout's finish makes it 3, and the third hashtag answer brings it
                        // to 0.
                        syncHashtag(term, state);
                    }
                }
                state.finish(e);
            }
        });
        CloudManager.invokeLatest(new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (e == null) {
                    // An error keeps the previous latest list; a non-list answer gives an empty
                    // one.
                    mLatest = toMediaList(o);
                    if (mListener != null) {
                        mListener.onLatest(mLatest);
                    }
                }
                state.finish(e);
            }
        });
    }

    private void syncHashtag(final String hashtag, final SyncState state) {
        // The call is counted before it is made, while the scout callback is still open, so
        // onCompleted waits for its answer.
        state.pending++;
        CloudManager.invokeHashtags(hashtag, QUERY_SIZE_FOR_HASHTAGS, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                // A failed tag is not put in the map and gets no onHashtag call; its error may
                // become the one that onCompleted reports.
                if (e == null) {
                    List<Media> media = toMediaList(o);
                    mHashtagMedia.put(hashtag, media);
                    if (mListener != null) {
                        mListener.onHashtag(hashtag, media);
                    }
                }
                state.finish(e);
            }
        });
    }

    /**
     * A null value, a non-list or a list without Media all give an empty list, never null; items
     * of other types are skipped.
     */
    private static List<Media> toMediaList(Object o) {
        List<Media> media = new ArrayList<>();
        if (o instanceof List) {
            for (Object item : (List<?>) o) {
                if (item instanceof Media) {
                    media.add((Media) item);
                }
            }
        }
        return media;
    }

    /**
     * Counts the calls of one sync still running (scout and latest, then one per hashtag).
     */
    private class SyncState {
        /**
         * Starts at 2 for the scout and latest calls.
         */
        int pending = 2;
        Exception error;

        void finish(Exception e) {
            Dlog.d(CLASS_NAME + " .finish()", "pending = " + pending + ", e = " + e, DEBUG_THIS);
            // Only the first error is kept; later ones are dropped.
            if (error == null) {
                error = e;
            }
            pending--;
            // With no listener set, the sync still counts down but reports nothing.
            if (pending == 0 && mListener != null) {
                mListener.onCompleted(error);
            }
        }
    }
}
