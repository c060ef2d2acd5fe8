/*
 * Binds one Media post to an inflated post layout: a header with sender name, avatar, date and
 * locality, the media in a SocialMediaView, a caption, and like, comment and tag counts with their
 * buttons. setMedia fills the views, registers this holder as the Media's listener and calls
 * sync(); onActionCompleted then redraws the counts and the like icon from the model. Liking goes
 * through toggleLike, which updates the icon and count before calling like() or unlike(). The like
 * button and double-tap handler are detached while a request or the overlay fade runs, and
 * re-attached when it ends. Comment and options clicks go to the Listener set by setListener, and
 * clearView releases the Media, the listener and the activity.
 */
package com.quaratec.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.activities.CommentActivity;
import com.quaratec.activities.ViewLikesActivity;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.UserActivity;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.FontUtil;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.GlideCircleTransform;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.List;

@SuppressWarnings({"unused", "UnusedParameters"})
public class MediaViewHolder extends LinearLayout implements Media.Listener, SocialMediaView.OnDoubleTapListener {

    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final boolean DEBUG_THIS = false;
    public static final String CLASS_NAME = MediaViewHolder.class.getName();

    // Receives the clicks this holder does not handle itself; the handlers that call it check for
    // null, so nothing happens while no listener is set.
    public interface Listener {
        void onClickViewComments();
        void onClickMoreOptions();
        void onClickCommentCount();
    }

    // Held weakly so the holder does not keep the activity alive, but every use calls get() and
    // dereferences the result directly, and clearView sets the field itself to null.
    private WeakReference<Activity> mActivity = null;
    private Listener mListener = null;

    // The post currently bound; only setMedia sets it, with a non-null value, and clearView clears
    // it. The click handlers read it, so they expect a post to have been bound.
    private Media mMedia = null;

    private SocialMediaView mSocialMediaView;
    private ImageView mIvUserProfileImage;
    private ImageView mIvLikeMediaOverlay;

    private TextView mTvMediaCaption;
    private TextView mTvUsername;
    private TextView mTvDate;
    private TextView mTvLocation;
    private TextView mTvTotalLikes;
    private TextView mTvTotalComments;
    private TextView mTvTotalTags;

    private ImageButton mIbTotalLikesDrawable;
    private ImageButton mIbLikeToggle;
    private ImageButton mIbTotalCommentsDrawable;
    private ImageButton mIbCreateComment;
    private ImageButton mIbTagMedia;
    private ImageButton mIbTotalTagsDrawable;
    private ImageButton mIbAdditionalAction;

    private View mViewDivider;
    public View mViewBottomDivider;

    // Inflation happens in the constructor, so every view field is set before setMedia or any
    // click can run.
    public MediaViewHolder(Activity activity) {
        super(activity);
        mActivity = new WeakReference<>(activity);
        initialize();
    }

    //region INITIALIZE
    private void initialize() {
        Dlog.d(CLASS_NAME + " .initialize()", "initialize", DEBUG_THIS);

        // attachToRoot is true, so the layout's views become children of this LinearLayout, which
        // is why findViewById on this finds the header container below.
        View view = FontUtil.inflate(LayoutInflater.from(mActivity.get()), R.layout.media_post_non_card, this, true);

        this.setOrientation(VERTICAL);

        View header = findViewById(R.id.view_media_header_container);
        mIvUserProfileImage = (ImageView) header.findViewById(R.id.view_media_header_iv_user_profile_image);
        mTvUsername = (TextView) header.findViewById(R.id.view_media_header_tv_username);
        mTvLocation = (TextView) header.findViewById(R.id.view_media_header_tv_location);
        mTvDate = (TextView) header.findViewById(R.id.view_media_header_tv_date);

        mSocialMediaView = (SocialMediaView) view.findViewById(R.id.media_post_item_smv_shared_media_item);
        mTvMediaCaption = (TextView) view.findViewById(R.id.media_post_item_tv_caption);
        mTvTotalLikes = (TextView) view.findViewById(R.id.media_post_item_tv_total_likes);
        mIbTotalLikesDrawable = (ImageButton) view.findViewById(R.id.media_post_item_ib_total_likes_drawable);
        mIbLikeToggle = (ImageButton) view.findViewById(R.id.media_post_item_ib_like_toggle);
        mIbCreateComment = (ImageButton) view.findViewById(R.id.media_post_item_ib_create_comment);
        mTvTotalComments = (TextView) view.findViewById(R.id.media_post_item_tv_total_comments);
        mIbTotalCommentsDrawable = (ImageButton) view.findViewById(R.id.media_post_item_ib_total_comments_drawable);
        mIbTagMedia = (ImageButton) view.findViewById(R.id.media_post_item_ib_tag_media);
        mTvTotalTags = (TextView) view.findViewById(R.id.media_post_item_tv_total_tags);
        mIbTotalTagsDrawable = (ImageButton) view.findViewById(R.id.media_post_item_ib_total_tags_drawable);
        mIvLikeMediaOverlay = (ImageView) view.findViewById(R.id.media_post_item_iv_like_unlike_media_item_overlay);
        mIbAdditionalAction = (ImageButton) view.findViewById(R.id.media_post_item_ib_additional_actions);
        mViewDivider = view.findViewById(R.id.media_post_item_view_divider);
        mViewBottomDivider = view.findViewById(R.id.media_post_item_view_bottom_divider);
        // The cast to LinearLayout.LayoutParams requires the divider's parent in the layout to be
        // a LinearLayout; the 6 dp margins are applied on the left and right only.
        LayoutParams params = (LayoutParams) mViewDivider.getLayoutParams();
        params.setMargins(Utils.dpToPx(6), 0, Utils.dpToPx(6), 0);
        mViewDivider.setLayoutParams(params);

        // Lifts any line limit from the layout so long captions show in full.
        mTvMediaCaption.setMaxLines(Integer.MAX_VALUE);

        // The overlay stays hidden until a double tap starts the fade built in setupFadeAnimation.
        mIvLikeMediaOverlay.setVisibility(View.GONE);
        mTvUsername.setOnClickListener(setOnClickViewProfile);
        mIvUserProfileImage.setOnClickListener(setOnClickViewProfile);
        mSocialMediaView.setOnDoubleTapListener(this);
        mTvTotalLikes.setOnClickListener(setOnClickViewLikes);
        mIbTotalLikesDrawable.setOnClickListener(setOnClickViewLikes);
        mIbTagMedia.setOnClickListener(setOnClickGoToTagPeople);
        mIbLikeToggle.setOnClickListener(setOnClickToggleLike);
        mIbTotalCommentsDrawable.setOnClickListener(setOnClickCommentCount);
        mTvTotalComments.setOnClickListener(setOnClickCommentCount);
        mIbCreateComment.setOnClickListener(setOnClickViewComments);
        // This replaces the comment-count listener given to the same drawable a few lines up, so
        // tapping the drawable opens comments while tapping the count text still reports
        // onClickCommentCount.
        mIbTotalCommentsDrawable.setOnClickListener(setOnClickViewComments);
        mIbTotalTagsDrawable.setOnClickListener(setOnClickToggleTags);
        mTvTotalTags.setOnClickListener(setOnClickToggleTags);
        mIbAdditionalAction.setOnClickListener(setOnClickMoreOptions);
    }
    //endregion

    private void toggleLikeImage(int selfLikeStatus) {
        // Only LIKE_STATUS_YES shows the selected icon; LIKE_STATUS_NO and LIKE_STATUS_UNKNOWN
        // both show the unselected one.
        if (isLiked(selfLikeStatus)) {
            mIbLikeToggle.setImageResource(R.drawable.ic_vector_like_selected);
        } else {
            mIbLikeToggle.setImageResource(R.drawable.ic_vector_like_unselected);
        }
    }

    // A null media leaves the view and its current binding untouched. hiResPreferred is only
    // passed on to SocialMediaView.
    public void setMedia(Media media, boolean hiResPreferred) {
        Dlog.d(CLASS_NAME + " .setMedia()", "setMedia: " + media, DEBUG_THIS);
        if (media != null) {
            // The media bound before no longer reports to this view, unless another view shows
            // it now and is its listener.
            if (mMedia != null && mMedia.getListener() == this) {
                mMedia.setListener(null);
            }
            mMedia = media;
            ParseUser fromUser = mMedia.getFromUser();
            // The tag button is hidden first and shown again only for an image whose sender is the
            // signed-in user, so a reused holder never keeps it from an earlier post.
            mIbTagMedia.setVisibility(View.GONE);
            // With no sender, the username, date and avatar are not rewritten and keep whatever an
            // earlier binding put there.
            if (fromUser != null) {
                if (mMedia.getType().equals("image") && TextUtils.equals(fromUser.getObjectId(), ParseUser.getCurrentUser().getObjectId())) {
                    mIbTagMedia.setVisibility(View.VISIBLE);
                }
                mTvUsername.setText(fromUser.getUsername());
                mTvDate.setText(Utils.formatDate(mMedia.getCreatedAt()));

                // Without a picture file or URL, the default avatar is loaded through Glide so it
                // still replaces any earlier image in the reused view; both paths apply the circle
                // transform.
                if (fromUser.getParseFile("picture") != null && fromUser.getParseFile("picture").getUrl() != null) {
                    Glide.with(mActivity.get())
                            .load(fromUser.getParseFile("picture").getUrl())
                            .placeholder(R.drawable.default_profile_pic_small)
                            .transform(new GlideCircleTransform(mActivity.get()))
                            .into(mIvUserProfileImage);
                } else {
                    Glide.with(mActivity.get())
                            .load(R.drawable.default_profile_pic_small)
                            .transform(new GlideCircleTransform(mActivity.get()))
                            .into(mIvUserProfileImage);
                }
            }

            // Visibility is set on both branches so a reused holder does not keep a locality line
            // from the previous post.
            if (!TextUtils.isEmpty(mMedia.getLocality())) {
                mTvLocation.setVisibility(View.VISIBLE);
                mTvLocation.setText(mMedia.getLocality());
            } else {
                mTvLocation.setVisibility(View.GONE);
            }

            mSocialMediaView.setMedia(mMedia, hiResPreferred);
            mSocialMediaView.setTagEditing(false);
            mSocialMediaView.shouldAutoPlay();
            mSocialMediaView.tapToControlVideo();

            // LinkMovementMethod lets clickable spans in the caption text respond to taps.
            mTvMediaCaption.setMovementMethod(LinkMovementMethod.getInstance());

            if (!Utils.isNullOrEmpty(mMedia.getCaption())) {
                mTvMediaCaption.setText(Utils.highlightTags(mMedia.getCaption(), mActivity.get()));
                mTvMediaCaption.setVisibility(View.VISIBLE);
            } else {
                mTvMediaCaption.setVisibility(View.GONE);
            }

            // Counts are drawn first from the values the Media already holds. Tags start at zero,
            // which hides the tag count until onActionCompleted reports the real list.
            setCommentCountString();
            // updateLikes uses the status only in its debug line, so UNKNOWN here changes nothing
            // on screen.
            updateLikes(Media.LIKE_STATUS_UNKNOWN, mMedia.getTotalLikes());
            updateTags(0);

            // The like icon is read through SocialMediaView's media, the same object that
            // toggleLike and onDoubleTap consult.
            toggleLikeImage(mSocialMediaView.getMedia().getLikeStatus());

            // Registering before sync() means any onActionCompleted call that the sync triggers
            // finds this holder as listener.
            mMedia.setListener(this);
            mMedia.sync();
        }
    }

    // Picks one of three plurals resources by magnitude and passes the raw count as both quantity
    // and format argument. For 2500 comments the over-one-thousand resource is chosen with 2500;
    // for 999 the plain one. updateLikes and updateTags repeat the same three bands.
    private void setCommentCountString() {
        String commentCount = "";
        int totalComments = mMedia.getTotalComments();

        if (totalComments < 1000) {
            commentCount = getResources().getQuantityString(R.plurals.plurals_display_comment_count, totalComments, totalComments);
        } else if (totalComments < 1000000) {
            commentCount = getResources().getQuantityString(R.plurals.plurals_display_comment_count_over_one_thousand, totalComments, totalComments);
        } else {
            commentCount = getResources().getQuantityString(R.plurals.plurals_display_comment_count_over_one_million, totalComments, totalComments);
        }
        mTvTotalComments.setText(commentCount);
    }

    // Called with the Media's new state after an action; a null tag list counts as zero tags.
    // Re-attaching the like button and double-tap handler here ends the lock placed when a like or
    // unlike request starts.
    @Override
    public void onActionCompleted(Media media, int action, Exception e) {
        //we get the new model data here
        List<UserActivity> tags = media.getTags();
        if (tags != null) {
            updateTags(tags.size());
        } else {
            updateTags(0);
        }
        updateLikes(media.getLikeStatus(), media.getTotalLikes());
        toggleLikeImage(media.getLikeStatus());
        setCommentCountString();
        mIbLikeToggle.setOnClickListener(setOnClickToggleLike);
        mSocialMediaView.setOnDoubleTapListener(this);
        // The result is forwarded to the hosting activity only when it is a CommentActivity; in
        // any other activity the cast throws, and the exception is swallowed and printed only in
        // debug builds.
        try {
            ((CommentActivity) mActivity.get()).onActionCompleted(media, action, e);
        } catch (Exception exception) {
            if (BuildConfig.DEBUG_MODE) {
                exception.printStackTrace();
            }
        }
    }

    // selfLikeStatus only appears in the debug log; the text depends on totalLikes alone, banded
    // as in setCommentCountString.
    private void updateLikes(int selfLikeStatus, int totalLikes) {
        Dlog.d(CLASS_NAME + " .updateLikes()", "updateLikes: totalLikes = " + totalLikes + ", selfLikeStatus = " + selfLikeStatus, DEBUG_THIS);

        String likeCount = "";

        if (totalLikes < 1000) {
            likeCount = getResources().getQuantityString(R.plurals.plurals_display_like_count, totalLikes, totalLikes);
        } else if (totalLikes < 1000000) {
            likeCount = getResources().getQuantityString(R.plurals.plurals_display_like_count_over_one_thousand, totalLikes, totalLikes);
        } else {
            likeCount = getResources().getQuantityString(R.plurals.plurals_display_like_count_over_one_million, totalLikes, totalLikes);
        }
        mTvTotalLikes.setText(likeCount);
    }

    private void updateTags(int tagsCount) {
        Dlog.d(CLASS_NAME + " .updateTags()", "updateTagsCount: " + tagsCount, DEBUG_THIS);

        String tagCountText = "";

        if (tagsCount < 1000) {
            tagCountText = getResources().getQuantityString(R.plurals.plurals_display_tag_count, tagsCount, tagsCount);
        } else if (tagsCount < 1000000) {
            tagCountText = getResources().getQuantityString(R.plurals.plurals_display_tag_count_over_one_thousand, tagsCount, tagsCount);
        } else {
            tagCountText = getResources().getQuantityString(R.plurals.plurals_display_tag_count_over_one_million, tagsCount, tagsCount);
        }

        // Only a positive count shows the tag drawable and the count text. Zero or a negative
        // value hides both and leaves the old text in place.
        if (tagsCount > 0) {
            mIbTotalTagsDrawable.setVisibility(View.VISIBLE);
            mTvTotalTags.setVisibility((tagsCount > 0) ? View.VISIBLE : View.GONE);
            mTvTotalTags.setText(tagCountText);
        } else {
            mIbTotalTagsDrawable.setVisibility((tagsCount > 0) ? View.VISIBLE : View.GONE);
            mTvTotalTags.setVisibility((tagsCount > 0) ? View.VISIBLE : View.GONE);
        }


    }

    private void toggleTags() {
        // Flips the tag overlay on the SocialMediaView to the opposite of its current state.
        if (mSocialMediaView.getTagsVisible()) {
            mSocialMediaView.setTagsVisible(false);
        } else {
            mSocialMediaView.setTagsVisible(true);
        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Utils.trackThisEventWithGA(mActivity.get(),
                mActivity.get().getString(R.string.ga_category_single_post_view),
                mActivity.get().getString(R.string.ga_action_double_tap),
                mActivity.get().getString(R.string.ga_label_post));
        int selfLikeStatus = mSocialMediaView.getMedia().getLikeStatus();
        if (isLiked(selfLikeStatus)) {
           startLikeAnimation(false);
        } else if (selfLikeStatus == Media.LIKE_STATUS_NO) {
            startLikeAnimation(true);
           toggleLike();
        }
        return true;
    }

    //region Toggle Like
    private void toggleLike() {
        // Anonymous guest users are prompted to sign up instead of liking.
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            int selfLikeStatus = mSocialMediaView.getMedia().getLikeStatus();

            Dlog.d(CLASS_NAME + " .toggleLike()", "toggleLike: currentLikeStatus = " + selfLikeStatus, DEBUG_THIS);
            if (isLiked(selfLikeStatus)) {
                // The icon and count are updated before the request is sent. If the request fails,
                // only onActionCompleted puts the model's values back. Status 1 means liked and 0
                // means not liked. Other values leave the icon and count unchanged.
                toggleLikeImage(Media.LIKE_STATUS_NO);
                // Example: a liked post with 10 likes shows 9 at once. The count comes from the
                // Media's stored total, not from the text on screen.
                updateLikes(Media.LIKE_STATUS_UNKNOWN, mSocialMediaView.getMedia().getTotalLikes() - 1);
                mSocialMediaView.getMedia().unlike();
            } else if (selfLikeStatus == Media.LIKE_STATUS_NO) {
                toggleLikeImage(Media.LIKE_STATUS_YES);
                updateLikes(Media.LIKE_STATUS_UNKNOWN, mSocialMediaView.getMedia().getTotalLikes() + 1);
                mSocialMediaView.getMedia().like();
            } else {
                // No request is sent for an unknown like status, so the controls are re-attached here.
                mIbLikeToggle.setOnClickListener(setOnClickToggleLike);
                mSocialMediaView.setOnDoubleTapListener(this);
            }
        } else {
            Utils.promptGuestForSignUp(mActivity.get(), "Like Toggle");
            mIbLikeToggle.setOnClickListener(setOnClickToggleLike); // no action runs to re-attach it
            mSocialMediaView.setOnDoubleTapListener(this);
        }
    }
    //endregion

    //region Boolean Helpers
    private boolean isLiked(int selfLikeStatus) {
        return selfLikeStatus == Media.LIKE_STATUS_YES;
    }
    //endregion

    private void startLikeAnimation(boolean isLike) {
        // Starts a 300 ms fade from transparent to opaque; its end chains a 200 ms fade back out.
        if (mIvLikeMediaOverlay != null) {
            mIvLikeMediaOverlay.startAnimation(setupFadeAnimation(300, 0.f, 1.f, mIvLikeMediaOverlay));
        }
    }

    // Returns null when animatedView is null. A fade-in (start < end) detaches the double-tap and
    // like-button handlers when it starts, shows the view, and at its end starts a 200 ms reverse
    // fade. A fade-out hides the view and re-attaches both handlers at its end. With start equal
    // to end, nothing happens at the start and the end still chains the 1-to-0 fade.
    public AlphaAnimation setupFadeAnimation(final int duration, final float start, final float end, final View animatedView) {
        AlphaAnimation fadeAnimation = null;
        if (animatedView != null) {
            fadeAnimation = new AlphaAnimation(start, end);
            fadeAnimation.setDuration(duration);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (start < end) {
                        mSocialMediaView.setOnDoubleTapListener(null);
                        mIbLikeToggle.setOnClickListener(null);
                        animatedView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (end < start) {
                        animatedView.setVisibility(View.GONE);
                        mSocialMediaView.setOnDoubleTapListener(MediaViewHolder.this);
                        mIbLikeToggle.setOnClickListener(setOnClickToggleLike);
                    } else {
                        animatedView.startAnimation(setupFadeAnimation(200, 1.f, 0.f, animatedView));
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        return fadeAnimation;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    //region OnClicks
    public OnClickListener setOnClickToggleLike = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.trackThisEventWithGA(mActivity.get(),
                    mActivity.get().getString(R.string.ga_category_single_post_view),
                    mActivity.get().getString(R.string.ga_action_toggle),
                    mActivity.get().getString(R.string.ga_label_like_icon));
            // Both like entry points are detached before the request so repeated taps cannot send
            // a second like or unlike; toggleLike or onActionCompleted attaches them again.
            mIbLikeToggle.setOnClickListener(null);
            mSocialMediaView.setOnDoubleTapListener(null);
            toggleLike();
        }
    };

    public OnClickListener setOnClickToggleTags = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Utils.trackThisEventWithGA(mActivity.get(),
                    mActivity.get().getString(R.string.ga_category_single_post_view),
                    mActivity.get().getString(R.string.ga_action_click),
                    mActivity.get().getString(R.string.ga_label_tag_btn));
            toggleTags();
        }
    };

    public OnClickListener setOnClickViewLikes = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Utils.trackThisEventWithGA(mActivity.get(),
                    mActivity.get().getString(R.string.ga_category_single_post_view),
                    mActivity.get().getString(R.string.ga_action_click),
                    mActivity.get().getString(R.string.ga_label_likes));
            Intent likesIntent = new Intent(mActivity.get(), ViewLikesActivity.class);
            // The Media is handed over through SharedState, and only the returned key travels in
            // the intent; the result comes back to the activity under request code 333.
            likesIntent.putExtra("sharedStateKey", SharedState.put(mMedia));
            mActivity.get().startActivityForResult(likesIntent, 333);
        }
    };

    public OnClickListener setOnClickGoToTagPeople = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Dlog.d(CLASS_NAME + " .tagPeople()", "MediaActionProvider.tagPeople: " + mMedia, DEBUG_THIS);
            Utils.trackThisEventWithGA(mActivity.get(),
                    mActivity.get().getString(R.string.ga_category_comments),
                    mActivity.get().getString(R.string.ga_action_click),
                    mActivity.get().getString(R.string.ga_label_tag_btn));
            // Opens tagging for the bound post, the same one for which setMedia showed this
            // button.
            CoPhotoApplication.gotoTagPeople(mActivity.get(), mMedia);
        }
    };

    public OnClickListener setOnClickViewComments = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The holder keeps no comment logic of its own; without a listener the tap does
            // nothing.
            if (mListener != null) {
                mListener.onClickViewComments();
            }
        }
    };

    public OnClickListener setOnClickMoreOptions = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onClickMoreOptions();
            }
        }
    };

    public OnClickListener setOnClickViewProfile = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.trackThisEventWithGA(mActivity.get(),
                    mActivity.get().getString(R.string.ga_category_single_post_view),
                    mActivity.get().getString(R.string.ga_action_click),
                    mActivity.get().getString(R.string.ga_label_profile_icon));
            // Reads the sender from mMedia directly, so a post must have been bound before the
            // header is tapped.
            CoPhotoApplication.startViewProfileActivity(mActivity.get(), mMedia.getFromUser(), false);
        }
    };

    public OnClickListener setOnClickCommentCount = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onClickCommentCount();
            }
        }
    };
    //endregion

    private class HeaderViewHolder {
        public ImageView mAvatarImageView;
        public TextView mUsernameTextView;
        public TextView mDateTextView;
        public TextView mLocationTextView;
    }
    // Fills only the header from the given media, without changing mMedia or registering a
    // listener. The looked-up views are cached in this view's tag under camo_photo_view_header, so
    // findViewById runs only on the first call. Unlike setMedia, the sender is read without a null
    // check, so media must have one.
    public void bindHeader(Media media) {
        HeaderViewHolder viewHolder = (HeaderViewHolder) getTag(R.id.camo_photo_view_header);
        if (viewHolder == null) {
            viewHolder = new HeaderViewHolder();
            viewHolder.mAvatarImageView = (ImageView) findViewById(R.id.view_media_header_iv_user_profile_image);
            viewHolder.mUsernameTextView = (TextView) findViewById(R.id.view_media_header_tv_username);
            viewHolder.mLocationTextView = (TextView) findViewById(R.id.view_media_header_tv_location);
            viewHolder.mDateTextView = (TextView) findViewById(R.id.view_media_header_tv_date);
            setTag(R.id.camo_photo_view_header, viewHolder);
        }

        viewHolder.mUsernameTextView.setText(media.getFromUser().getUsername());
        viewHolder.mDateTextView.setText(Utils.formatDate(media.getCreatedAt()));
        if (media.getFromUser().getParseFile("picture") != null && media.getFromUser().getParseFile("picture").getUrl() != null) {
            Glide.with(mActivity.get())
                    .load(media.getFromUser().getParseFile("picture").getUrl())
                    .placeholder(R.drawable.default_profile_pic_small)
                    .transform(new GlideCircleTransform(mActivity.get()))
                    .into(viewHolder.mAvatarImageView);
        } else {
            Glide.with(mActivity.get())
                    .load(R.drawable.default_profile_pic_small)
                    .transform(new GlideCircleTransform(mActivity.get()))
                    .into(viewHolder.mAvatarImageView);
        }

        if (!TextUtils.isEmpty(media.getLocality())) {
            viewHolder.mLocationTextView.setVisibility(View.VISIBLE);
            viewHolder.mLocationTextView.setText(media.getLocality());
        } else {
            viewHolder.mLocationTextView.setVisibility(View.GONE);
        }

        viewHolder.mAvatarImageView.setOnClickListener(setOnClickViewProfile);
        viewHolder.mUsernameTextView.setOnClickListener(setOnClickViewProfile);
    }

    // Returns false only when the ZoomableImageView is zoomed and the touch falls inside its
    // on-screen bounds, so a scrolling parent can leave the gesture to the image. Example: an
    // image at screen (0, 200) sized 1080 by 900 covers y from 200 up to, but not including, 1100.
    // A zoomed touch at raw y 500 returns false, and one at 1200 returns true.
    public boolean allowScroll(MotionEvent ev) {
        ZoomableImageView image = (ZoomableImageView)findViewById(R.id.tagImage);
        if(image!=null && image.isZoomed()) {
            int x = (int)ev.getRawX();
            int y = (int)ev.getRawY();
            int[] loc = new int[2];
            image.getLocationOnScreen(loc);
            Rect rect = new Rect();
            rect.left = loc[0];
            rect.top = loc[1];
            rect.right = rect.left + image.getWidth();
            rect.bottom = rect.top + image.getHeight();
            return !rect.contains(x, y);
        }
        return true;
    }

    public void reset() {
        // Delegates entirely to the SocialMediaView; the bound Media and listeners are kept.
        mSocialMediaView.reset();
    }

    // Unlike setMedia, the Media's listener is cleared without checking that it is still this
    // holder. After this call mActivity is null, and every method that reaches the activity calls
    // get() on it, so the holder should not be bound or clicked again.
    public void clearView() {
        if(mMedia != null) {
            mMedia.setListener(null);
            mMedia = null;
        }
        mListener = null;
        mActivity = null;
        mSocialMediaView.destroy(true);
    }
}
