package com.quaratec.views;

import android.content.Context;

/**
 * A thin divider between the rows of a RecyclerView; orientation 1 is vertical.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
