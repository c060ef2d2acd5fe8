package com.quaratec.cloud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaratec.R;
import com.quaratec.utility.Utils;

import java.util.List;

/**
 * A horizontal strip of media thumbnails ending with a "see more" footer.
 */
public class MediaGalleryView extends HorizontalScrollView {

    public interface Listener {
        void onClickFooter();
    }

    private static final int ITEM_SIZE_DP = 100;

    private LinearLayout mItemsLayout;
    // Held strongly: ExploreSectionView keeps the same listener only in a WeakReference.
    private Listener mListener;
    private MediaItemView.Listener mMediaListener;

    public MediaGalleryView(Context context) {
        super(context);
        initialize(context);
    }

    public MediaGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        mItemsLayout = new LinearLayout(context);
        mItemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(mItemsLayout);
    }

    /**
     * Shows the media, replacing what was shown before. A click goes to the media listener set at
     * the time of the click.
     */
    public void setMedia(List<Media> media) {
        mItemsLayout.removeAllViews();
        if (media == null) {
            return;
        }
        int size = Utils.dpToPx(ITEM_SIZE_DP);
        for (final Media m : media) {
            MediaItemView item = new MediaItemView(getContext());
            item.setMedia(m);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMediaListener != null) {
                        mMediaListener.onClick(m);
                    }
                }
            });
            mItemsLayout.addView(item, new LinearLayout.LayoutParams(size, size));
        }

        TextView footer = new TextView(getContext());
        footer.setText(R.string.explore_see_more);
        footer.setGravity(android.view.Gravity.CENTER);
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickFooter();
                }
            }
        });
        mItemsLayout.addView(footer, new LinearLayout.LayoutParams(size, size));
    }

    public void setMediaListener(MediaItemView.Listener listener) {
        mMediaListener = listener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
