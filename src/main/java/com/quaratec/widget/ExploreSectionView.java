/*
 * A vertical section view made of a header (title and arrow) above a media gallery, inflated from
 * one layout in every constructor. Media, item-click listeners and gallery listeners are passed
 * through to the gallery. A tap on the header is forwarded, through a weak reference, as
 * onClickFooter to the most recent non-null gallery listener. setHighlighted restyles the header,
 * and setFadeInAnimation must be called before fadeInView has any effect.
 */
package com.quaratec.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaratec.R;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.MediaGalleryView;
import com.quaratec.cloud.MediaItemView;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;

public class ExploreSectionView extends LinearLayout {

    // debugging
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final boolean DEBUG_THIS = false;
    public static final String CLASS_NAME = ExploreSectionView.class.getName();

    // class variables
    private AlphaAnimation mExploreSectionViewFadeInAnimation;
    // views
    private WeakReference<MediaGalleryView.Listener> mFooterClickListener;
    private MediaGalleryView mMediaGalleryView;
    private TextView mTitleTextView;
    private LinearLayout mHeaderLinearLayout;
    private ImageView mArrowImageView;

    /**
     * Each of the three constructors ends in initialize, so the child views exist whatever way the
     * view is created.
     */
    public ExploreSectionView(Context context) {
        super(context);
        initialize(context);
    }

    public ExploreSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ExploreSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    // private
    private void initialize(@NonNull Context context) {
        Dlog.d(CLASS_NAME + " .initialize()", "initialize", DEBUG_METHOD_CALLS);

        // With attachToRoot set to true, the layout is added to this view and the returned view is
        // this one, so the lookups below search its new children.
        View inflatedView = LayoutInflater.from(context).inflate(R.layout.view_scout_section, this, true);
        setOrientation(VERTICAL);

        // get views
        mMediaGalleryView = (MediaGalleryView) inflatedView.findViewById(R.id.view_scout_section_media_gallery);
        mTitleTextView = (TextView) inflatedView.findViewById(R.id.view_scout_section_title);
        mHeaderLinearLayout = (LinearLayout) inflatedView.findViewById(R.id.view_scout_section_header);
        mArrowImageView = (ImageView) inflatedView.findViewById(R.id.view_scout_section_arrow);

        // set listeners
        // handle scout header clicks
        mHeaderLinearLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Header clicks are dropped if no listener was ever set or if it has been
                // collected.
                if (mFooterClickListener != null) {
                    MediaGalleryView.Listener listener = mFooterClickListener.get();
                    if (listener != null) {
                        listener.onClickFooter();
                    }
                }
            }
        });
    }

    /**
     * set media to the media gallery view
     *
     * @param media list of {@link Media}
     */
    public void setMedia(List<Media> media) {
        mMediaGalleryView.setMedia(media);
    }

    /**
     * set the top title to the view
     *
     * @param title string title
     */
    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    public String getTitle() {
        // Returns the displayed text as a String, which is an empty string if no title has been
        // set.
        return mTitleTextView.getText().toString();
    }

    /**
     * Set media click listener to get clicks on media gallery
     *
     * @param listener the listener interface
     */
    public void setMediaClickListener(MediaItemView.Listener listener) {
        mMediaGalleryView.setMediaListener(listener);
    }

    public void setListener(MediaGalleryView.Listener listener) {
        // set click listener on footer to scout section
        if (listener != null) {
            mFooterClickListener = new WeakReference<>(listener);
        }
        // set the listener to the media gallery
        mMediaGalleryView.setListener(listener);
    }

    public void setHighlighted() {
        mHeaderLinearLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary));
        // Loads the white arrow through Picasso using the application context, so the load is not
        // tied to this view's context.
        Picasso.with(getContext().getApplicationContext()).load(R.drawable.scout_arrow_icon_white).into(mArrowImageView);
        mTitleTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    public void setFadeInAnimation() {
        // Stores the animation that Utils builds for this view. Until this is called, fadeInView
        // does nothing.
        mExploreSectionViewFadeInAnimation = Utils.setupFadeAnimation(800, 0.0f, 1.0f, this);
    }

    public void fadeInView() {
        if (mExploreSectionViewFadeInAnimation != null) {
            startAnimation(mExploreSectionViewFadeInAnimation);
        }
    }

    public void clearListener() {
        // Clears only the gallery's listener; mFooterClickListener still holds the weak reference
        // used for header clicks.
        if (mMediaGalleryView != null) {
            mMediaGalleryView.setListener(null);
        }
    }
}
