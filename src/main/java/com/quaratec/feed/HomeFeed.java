/*
 * Holds a paged home feed of ParseObjects, such as Media and ForumThread items, in one list and
 * reports loads and changes to a FeedChangeListener. getFirstSet, getNextSet and getPrevSet each
 * announce loading and call CloudManager.getHomeFeed with the stored date bounds and a page size
 * of 25. The result is appended by addMoreToFeed or prepended by addToStartOfFeed. After each
 * merge the newest and oldest dates are read again from the first and last items, and these become
 * the bounds for the next query.
 */
package com.quaratec.feed;

import com.quaratec.adapters.HomeFeedAdapter;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeFeed {
    public static final String CLASS_NAME = HomeFeed.class.getSimpleName();
    public static final boolean DEBUG_CLASS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;
    /**
     * Page size asked of the server, and also the starting capacity of the list.
     */
    private static final int MIN_SET_SIZE = 25;

    /**
     * createdAt of the first and last items; null until something is loaded, and passed to
     * getHomeFeed as query bounds.
     */
    private Date mNewestDate = null;
    private Date mOldestDate = null;

    private ArrayList<Object> mFeed = new ArrayList<>(MIN_SET_SIZE);
    /**
     * Cached mFeed.size(); getMedia, getForumThread and the date helpers check bounds against it,
     * so it must be refreshed after each change to mFeed.
     */
    private int mFeedSize = 0;

    // listeners for feed load
    private FeedChangeListener mFeedChangeListener = null;

    private void addMoreToFeed(Object parseList) {
        // A result counts only if it is a non-empty List whose first element is a ParseObject;
        // only that first element is type-checked. Anything else, including an empty list, is
        // reported as no items found.
        if (parseList instanceof List && ((List) parseList).size() > 0 && ((List) parseList).get(0) instanceof ParseObject) {
            // Taken before appending so the listener learns where the new items start. Example: 25
            // items held and 10 fetched give onMoreLoaded(25, 10).
            int oldFeedSize = getFeedSize();

            if (mFeed.size() > 0) {
                mFeed.addAll((List<?>) parseList);
            } else {
                // When the feed is empty, mFeed is replaced by a new list, so a list obtained
                // earlier from getFeed is no longer the one being filled.
                mFeed = new ArrayList<Object>(((List) parseList).size());
                mFeed.addAll((List<?>) parseList);
            }

            mFeedSize = mFeed.size(); // don't use the parameter value! this is the number of items fetched from the query. mFeedSize is the calculated feed size
            // The first item's createdAt is taken as newest and the last item's as oldest, so the
            // list is treated as newest first.
            mNewestDate = getNewestDateFromFeed();
            mOldestDate = getOldestDateFromFeed();

            if (mFeedChangeListener != null) {
                mFeedChangeListener.onMoreLoaded(oldFeedSize, ((List) parseList).size());
            }

        } else {
            if (mFeedChangeListener != null) {
                mFeedChangeListener.onNoItemsFound();
            }
        }
    }

    private void addToStartOfFeed(Object parseList) {
        if (parseList instanceof List && ((List) parseList).size() > 0 && ((List) parseList).get(0) instanceof ParseObject) {
            // Newer items go in at index 0, so the listener is told of a block starting at 0.
            // Example: 3 newer items give onMoreLoaded(0, 3), and the earlier items shift to
            // positions 3 onward.
            int previousFirstItemPosition = 0;
            int positionsToUpdate = ((List) parseList).size();

            if (mFeed.size() > 0) {
                mFeed.addAll(previousFirstItemPosition, (List<?>) parseList);
            } else {
                mFeed = new ArrayList<Object>(((List) parseList).size());
                mFeed.addAll((List<?>) parseList);
            }

            mFeedSize = mFeed.size(); // don't use the parameter value! this is the number of items fetched from the query. mFeedSize is the calculated feed size
            mNewestDate = getNewestDateFromFeed();
            mOldestDate = getOldestDateFromFeed();

            if (mFeedChangeListener != null) {
                mFeedChangeListener.onMoreLoaded(previousFirstItemPosition, positionsToUpdate);
            }
        } else {
            if (mFeedChangeListener != null) {
                mFeedChangeListener.onNoItemsFound();
            }
        }
    }

    public void getNextSet() {
        // announce that more is loading
        if (mFeedChangeListener != null) {
            mFeedChangeListener.onMoreLoading();
        }

        // query home feed from server
        CloudManager.getHomeFeed(mOldestDate, null, MIN_SET_SIZE, new FunctionCallback<Object>() {
            @Override
            public void done(Object feed, ParseException e) {
                if (e == null) {
                    if (feed != null) {
                        addMoreToFeed(feed);
                    } else {
                        // A null result is an error only while the feed is still empty; with items
                        // already present no listener call is made.
                        if (mFeedSize < 1) {
                            if (mFeedChangeListener != null) {
                                mFeedChangeListener.onLoadException();
                            }
                        }
                    }
                } else {
                    if (mFeedChangeListener != null) {
                        mFeedChangeListener.onLoadException();
                    }
                }
            }
        });
    }

    public void getPrevSet() {
        // announce that more is loading
        if (mFeedChangeListener != null) {
            mFeedChangeListener.onMoreLoading();
        }

        // query home feed from server
        CloudManager.getHomeFeed(null, mNewestDate, MIN_SET_SIZE, new FunctionCallback<Object>() {
            @Override
            public void done(Object feed, ParseException e) {
                if (e == null) {
                    if (feed != null) {
                        addToStartOfFeed(feed);
                    } else { // 0 results found
                        if (mFeedChangeListener != null) {
                            // Unlike getNextSet, an empty answer when items are already held is
                            // reported as onNoItemsFound.
                            if (mFeedSize < 1) {
                                mFeedChangeListener.onLoadException();
                            } else {
                                mFeedChangeListener.onNoItemsFound();
                            }
                        }
                    }
                } else {
                    if (mFeedChangeListener != null) {
                        mFeedChangeListener.onLoadException();
                    }
                }
            }
        });
    }

    public void getFirstSet(final boolean forceShowSuggestedUsers) {
        // announce that more is loading
        if (mFeedChangeListener != null) {
            mFeedChangeListener.onMoreLoading();
        }

        // query home feed from server
        CloudManager.getHomeFeed(null, null, forceShowSuggestedUsers, MIN_SET_SIZE, new FunctionCallback<Object>() {
            @Override
            public void done(Object feed, ParseException e) {
                if (e == null) {
                    if (feed != null) {
                        addMoreToFeed(feed);
                        if (mFeedChangeListener != null) {
                            // Comes after addMoreToFeed has already sent onMoreLoaded or
                            // onNoItemsFound, so the listener sees that callback first.
                            mFeedChangeListener.onFirstItemsLoaded();
                        }
                    } else {
                        if (mFeedChangeListener != null) {
                            mFeedChangeListener.onLoadException();
                        }
                    }
                } else {
                    if (mFeedChangeListener != null) {
                        mFeedChangeListener.onLoadException();
                    }
                }
            }
        });
    }

    private Date getOldestDateFromFeed() {
        if (mFeedSize > 0) {
            // Relies on mFeedSize having just been refreshed by the caller; if the last item is
            // not a ParseObject the result is null.
            Object o = mFeed.get(mFeedSize-1);
            if (o != null && o instanceof ParseObject) {
                return ((ParseObject) o).getCreatedAt();
            }
        }
        return null;
    }

    private Date getNewestDateFromFeed() {
        if (mFeedSize > 0) {
            Object o = mFeed.get(0);
            if (o != null && o instanceof ParseObject) {
                return ((ParseObject) o).getCreatedAt();
            }
        }
        return null;
    }

    /*
    Modifies on add
     */
    public Date getMostRecentDate() {
        return mNewestDate;
    }

    /*
    Modifies on add
     */
    public Date getOldestDate() {
        return mOldestDate;
    }

    public ArrayList<Object> getFeed() {
        return mFeed;
    }

    public int getFeedSize() {
        // Also brings the cached mFeedSize back in step, which is why removeItem(int) calls this
        // before checking its index.
        mFeedSize = mFeed.size();
        return mFeedSize;
    }

    public Media getMedia(int position) {
        // Returns null for a position at or past the cached size, or when the item there is not a
        // Media.
        if (position >= mFeedSize) {
            return null;
        }
        Object o = mFeed.get(position);
        if (o != null && o instanceof Media) {
            return (Media) o;
        } else {
            return null;
        }
    }

    public ForumThread getForumThread(int position) {
        if (position >= mFeedSize) {
            return null;
        }
        Object o = mFeed.get(position);
        if (o != null && o instanceof ForumThread) {
            return (ForumThread) o;
        } else {
            return null;
        }
    }


    public void removeItem(int positionOfMedia) {
        // An index at or past the current size is ignored without any listener call.
        if (mFeed == null || getFeedSize() <= positionOfMedia) {
            return;
        }
        mFeed.remove(positionOfMedia);
        mFeedSize = mFeed.size();
        if (mFeedChangeListener != null) {
            mFeedChangeListener.onItemRemoved(positionOfMedia);
        }
    }

    public void removeItem(ParseObject parseObject) {
        if (mFeed == null || parseObject == null) {
            return;
        }

        // indexOf finds the first match only, so if the list holds duplicates just one of them is
        // removed.
        int positionOfItem = mFeed.indexOf(parseObject);
        // object is not part of the feed
        if (positionOfItem < 0) {
            return;
        }
        mFeed.remove(positionOfItem);
        mFeedSize = mFeed.size();
        if (mFeedChangeListener != null) {
            mFeedChangeListener.onItemRemoved(positionOfItem);
        }
    }

    public void itemChanged(ParseObject parseObject) {
        if (mFeed == null || parseObject == null) {
            return;
        }

        int positionOfItem = mFeed.indexOf(parseObject);
        // object is not part of the feed
        if (positionOfItem < 0) {
            return;
        }
        // The found element is replaced by the given instance so later reads see it, and its
        // position is then reported for redrawing.
        mFeed.set(positionOfItem, parseObject);
        if (mFeedChangeListener != null) {
            mFeedChangeListener.onItemChanged(positionOfItem);
        }
    }


    /**
     * Returns -1 for a position past the end, or for an item that is neither Media nor
     * ForumThread.
     */
    public int getViewTypeForPosition(int position) {
        if (mFeed != null && mFeed.size() > position) {
            Object o = mFeed.get(position);
            if (o instanceof Media) {
                return HomeFeedAdapter.VIEW_TYPE_MEDIA;
            } else if (o instanceof ForumThread) {
                return HomeFeedAdapter.VIEW_TYPE_FORUM_THREAD;
            }
        }

        return -1;
    }

    public void removeAll() {
        if (mFeed != null) {
            // The same list object is kept, so a list obtained from getFeed is emptied too;
            // mNewestDate and mOldestDate are left as they were.
            mFeed.clear();
            mFeedSize = 0;
            if (mFeedChangeListener != null) {
                mFeedChangeListener.onItemsRemoved();
            }
        }
    }

    public FeedChangeListener getFeedChangeListener() {
        return mFeedChangeListener;
    }

    public void setFeedChangeListener(FeedChangeListener feedChangeListener) {
        mFeedChangeListener = feedChangeListener;
    }

    /**
     * onMoreLoaded gives the start index and the count of inserted items; onItemRemoved and
     * onItemChanged give a single position.
     */
    public interface FeedChangeListener {
        void onFirstItemsLoaded();
        void onNoItemsFound();
        void onLoadException();
        void onMoreLoading();
        void onMoreLoaded(int startPosition, int numberOfChanges);
        void onItemRemoved(int positionOfMedia);
        void onItemsRemoved();
        void onItemChanged(int positionOfNewMedia);
    }

}
