package com.quaratec.cloud;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of Parse objects loaded page by page from the query a subclass gives. sync loads the first
 * page in place of what was held, more appends the next one.
 */
public abstract class Stream<T extends ParseObject> {

    public interface Callback {
        /**
         * @param count  the number of rows asked for
         * @param actual the rows this call added: after sync the size, after more the new rows, or
         *               -1 on an error or an empty further page
         */
        void done(int count, int actual, Exception e);
    }

    private final List<T> mItems = new ArrayList<>();
    private boolean mAscending;
    private boolean mLoadingMore;

    protected abstract ParseQuery<T> getQuery();

    private ParseQuery<T> orderedQuery() {
        ParseQuery<T> query = getQuery();
        if (mAscending) {
            query.orderByAscending("createdAt");
        } else {
            query.orderByDescending("createdAt");
        }
        return query;
    }

    public void sync(final int count, boolean ascending, final Callback callback) {
        mAscending = ascending;
        ParseQuery<T> query = orderedQuery();
        query.setLimit(count);
        query.findInBackground(new FindCallback<T>() {
            @Override
            public void done(List<T> rows, ParseException e) {
                mItems.clear();
                if (e == null && rows != null) mItems.addAll(rows);
                if (callback != null) callback.done(count, e == null ? mItems.size() : -1, e);
            }
        });
    }

    /**
     * A call made while the previous page is still loading is dropped (its callback never runs):
     * it would skip the same rows and add that page twice.
     */
    public void more(final int count, final Callback callback) {
        if (mLoadingMore) return;
        mLoadingMore = true;
        ParseQuery<T> query = orderedQuery();
        query.setSkip(mItems.size());
        query.setLimit(count);
        query.findInBackground(new FindCallback<T>() {
            @Override
            public void done(List<T> rows, ParseException e) {
                mLoadingMore = false;
                int added = 0;
                if (e == null && rows != null) {
                    mItems.addAll(rows);
                    added = rows.size();
                }
                if (callback != null) callback.done(count, added > 0 ? added : -1, e);
            }
        });
    }

    public int size() {
        return mItems.size();
    }

    public T get(int index) {
        return mItems.get(index);
    }

    public void add(T item) {
        mItems.add(item);
    }

    public boolean remove(T item) {
        return mItems.remove(item);
    }

    /** The index of the row with the item's objectId, or -1. */
    public int findPosition(T item) {
        for (int i = 0; i < mItems.size(); i++) {
            String id = mItems.get(i).getObjectId();
            if (id != null && id.equals(item.getObjectId())) return i;
        }
        return -1;
    }
}
