/*
 * Parse subclass for the "Forum" class that names its columns and state values, reads a few
 * fields, and compares two forums by a date column. Both comparison methods treat a missing date
 * as older than any present one.
 */
package com.quaratec.cloud;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.Date;

@ParseClassName("Forum")
public class Forum extends ParseObject {
    // column names
    public static final String KEY_TITLE             = "title";
    public static final String KEY_PICTURE           = "picture";
    public static final String KEY_BANNER            = "banner";
    public static final String KEY_STATE             = "state";
    public static final String KEY_PARENT_FORUM      = "parentForum";
    public static final String KEY_SORT_ORDER        = "sortOrder";
    public static final String KEY_LAST_POST_AT      = "lastPostAt";
    public static final String KEY_LAST_THREAD_AT    = "lastThreadAt";
    public static final String KEY_AUTO_APPROVE      = "autoApprove";
    public static final String KEY_POPULAR_AT        = "popularAt";
    public static final String KEY_TOTAL_THREADS     = "totalThreads";

    // values the 'column state' may take on
    public static final String STATE_CLOSED    = "closed";
    public static final String STATE_APPROVED  = "approved";
    public static final String STATE_DELETED   = "deleted";
    public static final String STATE_SUBMITTED = "submitted";


    /**
     * Empty parameter constructor for the ParseSubclassing to work
     */
    public Forum() {
    }

    /**
     * Constructor taking the Parse class name
     *
     * @param theClassName the Parse class name
     */
    public Forum(String theClassName) {
        super(theClassName);
    }

    public String getTitle() {
        return getString(KEY_TITLE);
    }

    /**
     * Compares the popularAt dates. A forum with a date beats one without. Two missing dates give
     * false, and so do equal dates, because Date.after is strict. For example, ours at 10:00 and
     * theirs at 09:00 gives true, while ours null and theirs 09:00 gives false.
     */
    public boolean isMorePopularThan(final Forum otherForum) {
        boolean isTrue = false;

        final Date ourDate   = getDate(Forum.KEY_POPULAR_AT);
        final Date otherDate = otherForum.getDate(Forum.KEY_POPULAR_AT);
        if (otherDate == null) {
            if (ourDate != null) {
                isTrue = true;
            }
        } else {
            if (ourDate != null) {
                isTrue = getDate(Forum.KEY_POPULAR_AT).after(otherForum.getDate(Forum.KEY_POPULAR_AT));
            }
        }

        return isTrue;
    }


    /**
     * Works like isMorePopularThan but on any date column the caller names, for example
     * KEY_LAST_POST_AT or KEY_LAST_THREAD_AT. If the column holds no date, getDate yields null and
     * that forum counts as the older one.
     */
    public boolean isMoreRecentThan(final Forum otherForum, final String column) {
        boolean isTrue = false;

        final Date ourDate   = getDate(column);
        final Date otherDate = otherForum.getDate(column);
        if (otherDate == null) {
            if (ourDate != null) {
                isTrue = true;
            }
        } else {
            if (ourDate != null) {
                isTrue = ourDate.after(otherDate);
            }
        }

        return isTrue;
    }


    /**
     * Casts whatever is stored under "picture". The result is null when the column is absent, and
     * a ClassCastException is thrown if it holds something other than a ParseFile.
     */
    public ParseFile getPicture() {
        return (ParseFile) get(KEY_PICTURE);
    }

    public ParseFile getBanner() {
        return (ParseFile) get(KEY_BANNER);
    }
}
