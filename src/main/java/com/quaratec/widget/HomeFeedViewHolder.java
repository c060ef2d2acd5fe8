/*
 * Binds one feed post (a Media) to the views of a RecyclerView row: the header, the photo or video
 * view, the caption, and the like, comment and tag counts. setMedia fills the row from the media's
 * current values, registers this holder as the media's listener and then asks it to sync.
 * onActionCompleted repaints counts and the like icon whenever the media reports back. A like tap
 * detaches the like button and double-tap listeners before it shows the new state at once, and
 * they are attached again either when the media reports back or when the like overlay fade ends.
 * Click listeners start the likes, comments, profile and tag screens, handing the media over
 * through a SharedState key.
 */
package com.quaratec.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.activities.CommentActivity;
import com.quaratec.activities.ViewLikesActivity;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.UserActivity;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Acts as the row's Media.Listener and as its SocialMediaView's double-tap and two-finger
 * triple-tap listener, so every like gesture and sync result for the row arrives at this one
 * object.
 */
public class HomeFeedViewHolder extends RecyclerView.ViewHolder implements Media.Listener,
        SocialMediaView.OnDoubleTapListener, SocialMediaView.TwoFingerTripleTapListener {

    /**
     * Used as the prefix of every tag passed to Dlog.d in this class.
     */
    public static final String CLASS_NAME = HomeFeedViewHolder.class.getName();
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final boolean DEBUG_THIS = false;
    //
    public View mHeaderView = null;
    public ImageView mAvatarImageView = null;
    public TextView mUsernameTextView = null;
    public TextView mLocationTextView = null;
    public TextView mDateTextView = null;
    //
    public SocialMediaView mSocialMediaView = null;
    public TextView mTvMediaCaption = null;
    public TextView mTvTotalLikes = null;
    public ImageButton mIbLikeToggle = null;
    public ImageButton mIbCreateComment = null;
    public TextView mTvTotalComments = null;
    public TextView mTvTotalTags = null;
    public ImageView mIvLikeMediaOverlay = null;
    public ImageButton mIbAction = null;
    /**
     * The final view fields are assigned exactly once in the constructor, from the item view's
     * layout.
     */
    public final ImageButton mIbTotalTagsDrawable;
    public final ImageButton mIbTagMedia;
    public final ImageButton mIbTotalLikesDrawable;
    public final ImageButton mIbTotalCommentsDrawable;
    public final FrameLayout mFlMediaActionContainer;
    public final LinearLayout mLlMediaStatsContainer;
    /**
     * Looked up in the constructor but not otherwise used by this class.
     */
    public View mPinchToZoomShowcase;
    //
    public Media mMedia;
    //
    public WeakReference<Activity> mActivity;
    /**
     * Both references are weak, so a recycled holder does not keep the Activity or Fragment from
     * being garbage collected. commentsClickListener is the only code here that checks either one
     * for null.
     */
    public WeakReference<Fragment> mFragment;

    /**
     * Looks up every child view from itemView and then wires all listeners. This is the only place
     * listeners are set before any media is bound, so the click handlers can fire only for views
     * found here.
     */
    public HomeFeedViewHolder(Activity activity, Fragment fragment, View itemView) {
        super(itemView);

        this.mActivity = new WeakReference<>(activity);
        this.mFragment = new WeakReference<>(fragment);

        if (mHeaderView == null) {
            mHeaderView = itemView.findViewById(R.id.view_media_header_container);
        }

        // The four header views are searched within the header container rather than the whole
        // row.
        mAvatarImageView = (ImageView) mHeaderView.findViewById(R.id.view_media_header_iv_user_profile_image);
        mUsernameTextView = (TextView) mHeaderView.findViewById(R.id.view_media_header_tv_username);
        mLocationTextView = (TextView) mHeaderView.findViewById(R.id.view_media_header_tv_location);
        mDateTextView = (TextView) mHeaderView.findViewById(R.id.view_media_header_tv_date);
        //
        mSocialMediaView = (SocialMediaView) itemView.findViewById(R.id.media_post_item_smv_shared_media_item);

        mTvMediaCaption = (TextView) itemView.findViewById(R.id.media_post_item_tv_caption);

        mTvTotalLikes = (TextView) itemView.findViewById(R.id.media_post_item_tv_total_likes);
        mIbTotalLikesDrawable = (ImageButton) itemView.findViewById(R.id.media_post_item_ib_total_likes_drawable);

        mIbLikeToggle = (ImageButton) itemView.findViewById(R.id.media_post_item_ib_like_toggle);

        mIbCreateComment = (ImageButton) itemView.findViewById(R.id.media_post_item_ib_create_comment);

        mTvTotalComments = (TextView) itemView.findViewById(R.id.media_post_item_tv_total_comments);
        mIbTotalCommentsDrawable = (ImageButton) itemView.findViewById(R.id.media_post_item_ib_total_comments_drawable);

        mTvTotalTags = (TextView) itemView.findViewById(R.id.media_post_item_tv_total_tags);
        mIbTotalTagsDrawable = (ImageButton) itemView.findViewById(R.id.media_post_item_ib_total_tags_drawable);

        mIbTagMedia = (ImageButton) itemView.findViewById(R.id.media_post_item_ib_tag_media);

        mIvLikeMediaOverlay = (ImageView) itemView.findViewById(R.id
                .media_post_item_iv_like_unlike_media_item_overlay);

        mIbAction = (ImageButton) itemView.findViewById(R.id.media_post_item_ib_additional_actions);

        mPinchToZoomShowcase = itemView.findViewById(R.id.media_post_item_layout_pinch_zoom_showcase);

        mFlMediaActionContainer = (FrameLayout) itemView.findViewById(R.id
                .media_post_item_fl_action_items_container);
        mLlMediaStatsContainer = (LinearLayout) itemView.findViewById(R.id.media_post_item_ll_media_stat_details);

        // This holder receives double taps (like) and two-finger triple taps (post dialog) from
        // the media view.
        mSocialMediaView.setOnDoubleTapListener(this);
        mSocialMediaView.setOnTwoFingerTripleTapListener(this);

        // Tapping the avatar or the username opens the poster's profile.
        mAvatarImageView.setOnClickListener(profileClickListener);
        mUsernameTextView.setOnClickListener(profileClickListener);

        // A single tap on the media opens comments, which is a separate listener from the
        // double-tap like.
        mSocialMediaView.setOnClickListener(commentsClickListener);

        // The likes count text and its icon both open the likes list. The comment count, comment
        // icon, create-comment button and caption share commentsClickListener, which tells them
        // apart by view id.
        mTvTotalLikes.setOnClickListener(viewLikesClickListener);
        mIbTotalLikesDrawable.setOnClickListener(viewLikesClickListener);
        mTvTotalComments.setOnClickListener(commentsClickListener);
        mIbTotalCommentsDrawable.setOnClickListener(commentsClickListener);
        mIbCreateComment.setOnClickListener(commentsClickListener);
        mTvMediaCaption.setOnClickListener(commentsClickListener);

        mIbLikeToggle.setOnClickListener(toggleLikesClickListener);

        mIbTotalTagsDrawable.setOnClickListener(toggleTagsClickListener);
        mTvTotalTags.setOnClickListener(toggleTagsClickListener);

        mIbTagMedia.setOnClickListener(goToTagMedia);
    }

    /**
     * Only LIKE_STATUS_YES shows the selected icon. Both NO and UNKNOWN show the unselected one.
     */
    private void setLikeDrawable(int selfLikeStatus) {
        if (isLiked(selfLikeStatus)) {
            mIbLikeToggle.setImageResource(R.drawable.ic_vector_like_selected);

        } else {
            mIbLikeToggle.setImageResource(R.drawable.ic_vector_like_unselected);
        }
    }

    /**
     * A null media is ignored, and the row keeps showing whatever was bound before. Otherwise
     * every view is reset from the new media, so a recycled row never shows values from its
     * previous post.
     */
    public void setMedia(Media media, boolean hiResPreferred) {

        Dlog.d(CLASS_NAME + " .setMedia()", "setMedia: " + media, DEBUG_THIS);

        if (media != null) {
            // The media bound before no longer reports to this holder, unless another holder
            // shows it now and is its listener.
            if (this.mMedia != null && this.mMedia.getListener() == this) {
                this.mMedia.setListener(null);
            }
            this.mMedia = media;
            //
            mSocialMediaView.shouldAutoPlay();
            // The autoplay and tap-to-control settings are applied before the media is handed to
            // the view.
            mSocialMediaView.tapToControlVideo();

            mSocialMediaView.setMedia(media, hiResPreferred);

            // Needed so clickable spans in the caption respond to taps; a plain TextView ignores
            // them.
            mTvMediaCaption.setMovementMethod(LinkMovementMethod.getInstance());
            /*
            set the media caption
             */
            String caption = media.getCaption();
            // A null or empty caption hides the caption view entirely rather than leaving an empty
            // line. A caption with text is cut to three lines with an ellipsis at the end.
            if (!TextUtils.isEmpty(caption)) {
                mTvMediaCaption.setEllipsize(TextUtils.TruncateAt.END);
                mTvMediaCaption.setMaxLines(3);
                mTvMediaCaption.setText(Utils.highlightTags(caption, mActivity.get()));
                mTvMediaCaption.setVisibility(View.VISIBLE);

            } else {
                mTvMediaCaption.setText("");
                mTvMediaCaption.setVisibility(View.GONE);
            }
            /*
            set total comments and update the ui
             */
            int totalComments = media.getTotalComments();
            final String commentCountText;
            // Picks one of three plural resources by size, passing the count as both quantity and
            // format argument. For example 999 uses the plain one, 1500 the thousand one and
            // 2000000 the million one.
            if (totalComments < 1000) {
                commentCountText = mActivity.get().getResources().getQuantityString(R.plurals
                                .plurals_display_comment_count,
                        totalComments, totalComments);
            } else if (totalComments < 1000000) {
                commentCountText = mActivity.get().getResources().getQuantityString(R.plurals
                                .plurals_display_comment_count_over_one_thousand,
                        totalComments, totalComments);
            } else {
                commentCountText = mActivity.get().getResources().getQuantityString(R.plurals
                                .plurals_display_comment_count_over_one_million,
                        totalComments, totalComments);
            }
            // Likes are then shown from the media's stored total, tags are reset to zero (which
            // hides the tag controls until sync reports them), and the icon follows the media's
            // cached like status.
            mTvTotalComments.setText(commentCountText);
            /*
            set total likes
             */
            setLikesText(Media.LIKE_STATUS_UNKNOWN, media.getTotalLikes());
            /*
            reset the tag count until the media is synced
             */
            updateTags(0);
            /*
            set the like drawable
             */
            setLikeDrawable(media.getLikeStatus());
            // The listener is set before sync() so that the sync result is delivered to this
            // holder's onActionCompleted.
            media.setListener(this);
            /*
            request actual media data
             */
            media.sync();

        }
    }

    /**
     * The likeStatus argument only reaches the debug log; the text depends on totalLikes alone.
     */
    private void setLikesText(int likeStatus, int totalLikes) {

        Dlog.d(CLASS_NAME + " .setLikesText()", "setLikesText: totalLikes = " +
                totalLikes + ", selfLikeStatus = " + likeStatus, DEBUG_METHOD_CALLS);

        final String likesCountText;
        /* Now update the likes text */
        if (totalLikes < 1000) {
            // Same three-range choice as for comments. For example 10 likes uses the plain plural,
            // and 25000 uses the over-one-thousand plural.
            likesCountText = mActivity.get().getResources().getQuantityString(R.plurals
                            .plurals_display_like_count,
                    totalLikes, totalLikes);
        } else if (totalLikes < 1000000) {
            likesCountText = mActivity.get().getResources().getQuantityString(R.plurals
                            .plurals_display_like_count_over_one_thousand,
                    totalLikes, totalLikes);
        } else {
            likesCountText = mActivity.get().getResources().getQuantityString(R.plurals
                            .plurals_display_like_count_over_one_million,
                    totalLikes, totalLikes);
        }
        mTvTotalLikes.setText(likesCountText);
    }

    /**
     * The text is built for any count, but the tag icon and count are shown only when tagCount is
     * above zero. Zero or a negative count hides both.
     */
    private void updateTags(int tagCount) {
        final String tagCountText;

        Dlog.d(CLASS_NAME + " .updateTags()", "updateTagsCount: " + tagCount, DEBUG_METHOD_CALLS);

        // Ranges match the likes and comments counts: below 1000, below 1000000, and the rest.
        if (tagCount < 1000) {
            tagCountText = mActivity.get().getResources().getQuantityString(R.plurals
                            .plurals_display_tag_count,
                    tagCount, tagCount);
        } else if (tagCount < 1000000) {
            tagCountText = mActivity.get().getResources().getQuantityString(R.plurals
                            .plurals_display_tag_count_over_one_thousand,
                    tagCount, tagCount);
        } else {
            tagCountText = mActivity.get().getResources().getQuantityString(R.plurals
                            .plurals_display_tag_count_over_one_million,
                    tagCount, tagCount);
        }
        if (tagCount > 0) {
            mIbTotalTagsDrawable.setVisibility(View.VISIBLE);
            mTvTotalTags.setVisibility(View.VISIBLE);
            //
            mTvTotalTags.setText(tagCountText);
        } else {
            mIbTotalTagsDrawable.setVisibility(View.GONE);
            mTvTotalTags.setVisibility(View.GONE);
        }
    }

    /**
     * Flips the tag overlay on the media view between shown and hidden.
     */
    public void toggleTags() {
        if (mSocialMediaView.getTagsVisible()) {
            mSocialMediaView.setTagsVisible(false);
        } else {
            mSocialMediaView.setTagsVisible(true);
        }
    }

    /**
     * Callers detach the like button and double-tap listeners first, and every branch here either
     * sends a request whose completion re-attaches them or re-attaches them directly.
     */
    public void toggleLike() {
        // Only non-anonymous users may like; anonymous users go to the sign-up prompt in the else
        // branch.
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            /*
            toggle the like as described from the click event
             */
            int currentLikeStatus = mSocialMediaView.getMedia().getLikeStatus();

            Dlog.d(CLASS_NAME + " .toggleLike()", "toggleLike: currentLikeStatus = " + currentLikeStatus, DEBUG_METHOD_CALLS);

            // The UI is updated before the request, so the new count appears without waiting. For
            // example, a liked post with a total of 10 shows 9 and the unselected icon, then
            // unlike() is sent.
            if (isLiked(currentLikeStatus)) {
                int totalLikes;
                /*
                decrement like count
                 */
                setLikeDrawable(Media.LIKE_STATUS_NO);
                // The count is read from the media's stored total, so it is that value minus one,
                // not the text on screen.
                totalLikes = mSocialMediaView.getMedia().getTotalLikes();
                // Passing UNKNOWN has no effect on the text, because setLikesText uses the status
                // only for logging.
                setLikesText(Media.LIKE_STATUS_UNKNOWN, totalLikes - 1);
                //
                mSocialMediaView.getMedia().unlike();

            } else {
                /*
                increment like count but animate
                 */
                if (currentLikeStatus == Media.LIKE_STATUS_NO) {
                    // Only a known NO status is liked. For example, a total of 4 shows 5 with the
                    // selected icon after the fade animation starts. The animation's start also
                    // detaches the like controls again until its fade-out ends.
                    startLikeAnimation();
                    setLikeDrawable(Media.LIKE_STATUS_YES);
                    int totalLikes;
                    totalLikes = mSocialMediaView.getMedia().getTotalLikes();
                    setLikesText(Media.LIKE_STATUS_UNKNOWN, totalLikes + 1);

                    // like() is called after the UI update, and onActionCompleted later replaces
                    // the guessed count with the media's own values.
                    mSocialMediaView.getMedia().like();
                } else {
                    // No request is sent for an unknown like status, so the controls are re-attached here.
                    mIbLikeToggle.setOnClickListener(toggleLikesClickListener);
                    // The double-tap listener is restored together with the button, because the
                    // click handler removed both.
                    mSocialMediaView.setOnDoubleTapListener(this);
                }
            }
        } else {
            // The prompt is given a label naming the action that triggered it.
            Utils.promptGuestForSignUp(mActivity.get(), "Like Toggle");
            mIbLikeToggle.setOnClickListener(toggleLikesClickListener); // no action runs to re-attach it
            mSocialMediaView.setOnDoubleTapListener(this);
        }
    }

    /**
     * Only LIKE_STATUS_YES counts as liked, so UNKNOWN is handled like neither liked nor unliked.
     */
    private boolean isLiked(int likeStatus) {
        return likeStatus == Media.LIKE_STATUS_YES;
    }

    /**
     * Runs a 300 ms fade-in of the overlay, and setupFadeAnimation chains a 200 ms fade-out after
     * it, so the overlay flashes for about half a second.
     */
    private void startLikeAnimation() {
        if (mIvLikeMediaOverlay != null) {
            mIvLikeMediaOverlay.startAnimation(setupFadeAnimation(300, 0.0f, 1.0f,
                    mIvLikeMediaOverlay));
        }
    }

    /**
     * Returns null when animatedView is null, and callers must not start a null animation. The
     * direction of the fade (start below end, or end below start) decides what the listener does
     * at each end.
     */
    public AlphaAnimation setupFadeAnimation(int animationDuration, float start, final float end, final View
            animatedView) {

        AlphaAnimation fadeAnimation = null;

        // The duration is in milliseconds and is passed straight to Animation.setDuration.
        if (animatedView != null) {
            fadeAnimation = new AlphaAnimation(start, end);

            fadeAnimation.setDuration(animationDuration);

            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // A fade-in detaches the double-tap and like button listeners and makes the
                    // overlay visible, so no second like can start during the animation.
                    if (start < end) {
                        mSocialMediaView.setOnDoubleTapListener(null);
                        mIbLikeToggle.setOnClickListener(null);
                        animatedView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation theAnimation) {
                    // A fade-out hides the overlay and re-attaches both like controls. A fade-in
                    // instead schedules the 200 ms fade-out, so the listeners are restored only
                    // when the whole in-and-out sequence ends.
                    if (end < start) {
                        animatedView.setVisibility(View.GONE);
                        mSocialMediaView.setOnDoubleTapListener(HomeFeedViewHolder.this);
                        mIbLikeToggle.setOnClickListener(toggleLikesClickListener);
                    } else {
                        // fade back out once the fade in has finished
                        AlphaAnimation fade = setupFadeAnimation(200, 1.0f, 0.0f,
                                animatedView);
                        // The fade-out is started from within onAnimationEnd of the fade-in, on
                        // the same view.
                        animatedView.startAnimation(fade);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        return fadeAnimation;
    }

    /**
     * Called when the media reports a finished action, and it refreshes the row the same way
     * whatever the action or exception. This also replaces the guessed count that toggleLike
     * showed.
     */
    @Override
    public void onActionCompleted(Media aMedia, int action, Exception e) {
        // A media with no tag list is shown as zero tags, which hides the tag controls.
        List<UserActivity> tags = aMedia.getTags();
        if (tags != null) {
            updateTags(tags.size());
        } else {
            updateTags(0);
        }
        // Both the count and the icon come from the media's own state here, unlike toggleLike,
        // which guesses them.
        setLikesText(aMedia.getLikeStatus(), aMedia.getTotalLikes());
        setLikeDrawable(aMedia.getLikeStatus());
        // Re-attaches the like controls that toggleLikesClickListener detached, ending the lock
        // started by a like or unlike request.
        mIbLikeToggle.setOnClickListener(toggleLikesClickListener);
        mSocialMediaView.setOnDoubleTapListener(this);
    }

    /**
     * Returns false only when the row has a zoomed ZoomableImageView with id tagImage and the
     * touch lies on it. It returns true when the view is missing, not zoomed, or not under the
     * touch.
     */
    public boolean allowScroll(View item, MotionEvent ev) {
        /*
        disallow scrolling while the touch is inside a zoomed photo
         */
        ZoomableImageView photoView = (ZoomableImageView) item.findViewById(R.id.tagImage);
        // Raw coordinates are screen coordinates, so the view's bounds are built from
        // getLocationOnScreen to compare in the same space.
        if (photoView != null && photoView.isZoomed()) {
            int x_intercept = (int) ev.getRawX();
            int y_intercept = (int) ev.getRawY();

            // For example, a 1080x1080 view placed at (0, 200) gives the rect 0,200,1080,1280. A
            // touch at (500, 700) is inside, so scrolling is refused.
            int[] coordinates = new int[2];
            photoView.getLocationOnScreen(coordinates);
            final Rect hitRect = new Rect();
            hitRect.left = coordinates[0];
            hitRect.top = coordinates[1];
            hitRect.right = hitRect.left + photoView.getWidth();
            hitRect.bottom = hitRect.top + photoView.getHeight();
            // Rect.contains counts the left and top edges as inside and the right and bottom edges
            // as outside.
            if (hitRect.contains(x_intercept, y_intercept)) {
                return false;
            }
        }
        return true;
    }

    /* Click Event Handlers */
    public View.OnClickListener viewLikesClickListener = new View.OnClickListener() {
        // Logs the tap as an analytics event, then opens the likes list for the media currently in
        // the view.
        @Override
        public void onClick(View v) {
            Utils.trackThisEventWithGA(mActivity.get(),
                    mActivity.get().getString(R.string.ga_category_home_activity),
                    mActivity.get().getString(R.string.ga_action_click),
                    mActivity.get().getString(R.string.ga_label_likes));
            Intent intent = new Intent(mActivity.get(), ViewLikesActivity.class);
            // The Media object is not put into the Intent. SharedState.put returns a key, and the
            // key is passed under "sharedStateKey" for the started activity to read.
            intent.putExtra("sharedStateKey", SharedState.put(mSocialMediaView.getMedia()));
            // The activity, not the fragment, receives the result of this screen.
            mActivity.get().startActivityForResult(intent, 333);
        }
    };
    /**
     * Every comment-related control leads here. The view id chooses where CommentActivity starts,
     * but only when both the fragment and the activity are still alive.
     */
    public View.OnClickListener commentsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.trackThisEventWithGA(mActivity.get(),
                    mActivity.get().getString(R.string.ga_category_home_activity),
                    mActivity.get().getString(R.string.ga_action_click),
                    mActivity.get().getString(R.string.ga_label_comment));
            /*
            present the comment activity when a user clicks on the media, caption or a comment control
             */
            if (mFragment != null && mFragment.get() != null && mActivity.get() != null) {
                // This path starts the screen from the fragment, so the fragment's
                // onActivityResult gets REQUEST_COMMENTS.
                Media mediaObj = mSocialMediaView.getMedia();
                Intent intent = new Intent(mActivity.get(), CommentActivity.class);
                // The create-comment button opens at the last comment, the count text or icon
                // opens at the first comment, and the media or caption opens at the top.
                if (v.getId() == mIbCreateComment.getId()) {
                    intent.putExtra("CLICKED_ON_COMMENT", CommentActivity.POSITION_LAST_COMMENT);
                } else if (v.getId() == mTvTotalComments.getId() || v.getId() == mIbTotalCommentsDrawable.getId()) {
                    intent.putExtra("CLICKED_ON_COMMENT", CommentActivity.POSITION_FIRST_COMMENT);
                } else {
                    intent.putExtra("CLICKED_ON_COMMENT", CommentActivity.POSITION_TOP);
                }
                intent.putExtra("sharedStateKey", SharedState.put(mediaObj));
                mFragment.get().startActivityForResult(intent, CoPhotoApplication.REQUEST_COMMENTS);
            } else if (mActivity.get() != null) {
                Media mediaObj = mSocialMediaView.getMedia();
                Intent intent = new Intent(mActivity.get(), CommentActivity.class);
                intent.putExtra("sharedStateKey", SharedState.put(mediaObj));
                mActivity.get().startActivityForResult(intent, CoPhotoApplication.REQUEST_COMMENTS);
            }
        }
    };
    /**
     * Opens the profile of the media's poster; the false argument is passed through to
     * startViewProfileActivity as given.
     */
    public View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.trackThisEventWithGA(mActivity.get(),
                    mActivity.get().getString(R.string.ga_category_home_activity),
                    mActivity.get().getString(R.string.ga_action_click),
                    mActivity.get().getString(R.string.ga_label_profile_icon));

            Media mediaObj = mSocialMediaView.getMedia();

            // Reads the media from the media view, which setMedia filled with the same object as
            // mMedia.
            CoPhotoApplication.startViewProfileActivity(mActivity.get(), mediaObj.getFromUser(), false);
        }
    };
    /**
     * Opens the tag-people flow for the media currently shown in the row.
     */
    public View.OnClickListener goToTagMedia = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Media mediaObj = mSocialMediaView.getMedia();

            Dlog.d(CLASS_NAME + " .tagPeople()", "MediaActionProvider.tagPeople: " + mediaObj, DEBUG_METHOD_CALLS);

            Utils.trackThisEventWithGA(mActivity.get(),
                    mActivity.get().getString(R.string.ga_category_home_activity),
                    mActivity.get().getString(R.string.ga_action_click),
                    mActivity.get().getString(R.string.ga_label_tag_btn));

            CoPhotoApplication.gotoTagPeople(mActivity.get(), mediaObj);
        }
    };
    /**
     * Detaches the like button and double-tap listeners before toggling, so repeated taps cannot
     * send overlapping like or unlike requests. toggleLike and the fade animation re-attach them.
     */
    public View.OnClickListener toggleLikesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Utils.trackThisEventWithGA(mActivity.get(),
                    mActivity.get().getString(R.string.ga_category_home_activity),
                    mActivity.get().getString(R.string.ga_action_toggle),
                    mActivity.get().getString(R.string.ga_label_like_icon));
            //
            mIbLikeToggle.setOnClickListener(null);
            mSocialMediaView.setOnDoubleTapListener(null);

            // Runs only after both listeners are removed, because every branch of toggleLike
            // relies on re-attaching them.
            toggleLike();
        }
    };
    /**
     * Logs the tap, then shows or hides the tag overlay without any server request.
     */
    public View.OnClickListener toggleTagsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Utils.trackThisEventWithGA(mActivity.get(),
                    mActivity.get().getString(R.string.ga_category_home_activity),
                    mActivity.get().getString(R.string.ga_action_toggle),
                    mActivity.get().getString(R.string.ga_label_tag_btn));
            toggleTags();
        }
    };
    /* End Click Event Handlers */

    /* SocialMediaView.OnDoubleTapListener */
    @Override
    public boolean onTwoFingerTripleTap(MotionEvent e) {
        // Returning true marks the gesture as handled after the post dialog is shown.
        Utils.showFeedPostPhotoOrVideoDialog(mActivity.get());
        return true;
    }

    /**
     * A double tap only ever likes: a liked post just replays the overlay animation, an unliked
     * post is liked, and an UNKNOWN status does nothing.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        /*
        track double taps in GA
         */
        Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getString(R.string
                        .ga_category_home_activity),
                mActivity.get().getString(R.string.ga_action_double_tap),
                mActivity.get().getString(R.string.ga_label_post));
        //
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            /*
            set like on double tap
             */
            int currentLikeStatus = mSocialMediaView.getMedia().getLikeStatus();
            // The like controls are not detached here as in the click handler, because the
            // animation's onAnimationStart detaches them.
            if (isLiked(currentLikeStatus)) {
                /*
                start the like animation
                 */
                startLikeAnimation();
                /*
                do nothing else since this is a double tap to like only
                 */
            } else if (currentLikeStatus == Media.LIKE_STATUS_NO) {
                /*
                start the like animation
                 */
                startLikeAnimation();
                // toggleLike sees status NO here and takes its like branch, updating the icon and
                // count and sending the like request.
                toggleLike();
            }
        } else {
            //
            Utils.promptGuestForSignUp(mActivity.get(), "Like Toggle");
        }
        // The double tap is always reported as handled, including for anonymous users, who get the
        // sign-up prompt instead.
        return true;
    }
}
