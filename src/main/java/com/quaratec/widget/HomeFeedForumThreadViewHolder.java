/*
 * Binds one forum thread to a home-feed card and routes its taps. The profile picture and username
 * open the creator's profile. The attachment, title overlay, text and response count open the
 * thread screen, and the favourite button toggles the current user's vote. setForumThread stores
 * the thread and registers this holder as its listener, so the vote callbacks repaint the
 * favourite icon and total only while that thread is still the one bound here. The activity and
 * fragment are held weakly; the open-thread and profile handlers check the activity before using
 * it.
 */
package com.quaratec.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.activities.ForumThreadActivity;
import com.quaratec.cloud.ForumThread;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;

/**
 * Binds one forum thread in the home feed: its attachment, favourite state and response count.
 * HomeFeedAdapter fills the header, title and text. The holder is the thread's listener, so the
 * vote query started at bind time and favourite toggles refresh the card.
 */
public class HomeFeedForumThreadViewHolder extends RecyclerView.ViewHolder implements
        ForumThread.ForumThreadListener {

    /**
     * Prefix for the Dlog tag in setForumThread.
     */
    public static final String CLASS_NAME = HomeFeedForumThreadViewHolder.class.getName();
    /**
     * Passed as the last argument of the Dlog call in setForumThread.
     */
    public static final boolean DEBUG_METHOD_CALLS = false;

    public ImageView mIvProfilePicture;
    public TextView mTvUsername;
    public TextView mTvLocation;
    public TextView mTvDate;
    public SocialMediaView mSocialMediaView;
    public TextView mTvTitleOverlay;
    public TextView mTvThreadText;
    public TextView mTvResponseCount;
    public TextView mTvTotalFavorites;
    public ImageButton mIbFavorite;
    public ImageButton mIbAction;

    /**
     * Null until the first setForumThread; each click handler below returns or does nothing while
     * it is null.
     */
    public ForumThread mForumThread;
    /**
     * Weak so a card kept by the RecyclerView does not keep a finished activity alive; get() can
     * then return null.
     */
    public WeakReference<Activity> mActivity;
    public WeakReference<Fragment> mFragment;

    public HomeFeedForumThreadViewHolder(Activity activity, Fragment fragment, View itemView) {
        super(itemView);
        mActivity = new WeakReference<>(activity);
        mFragment = new WeakReference<>(fragment);

        // The four header views are searched only inside this container's subtree.
        View header = itemView.findViewById(R.id.view_media_header_container);
        mIvProfilePicture = (ImageView) header.findViewById(R.id.view_media_header_iv_user_profile_image);
        mTvUsername = (TextView) header.findViewById(R.id.view_media_header_tv_username);
        mTvLocation = (TextView) header.findViewById(R.id.view_media_header_tv_location);
        mTvDate = (TextView) header.findViewById(R.id.view_media_header_tv_date);

        mSocialMediaView = (SocialMediaView) itemView.findViewById(R.id.forum_thread_post_smv_attachment);
        mTvTitleOverlay = (TextView) itemView.findViewById(R.id.forum_thread_post_tv_title_overlay);
        mTvThreadText = (TextView) itemView.findViewById(R.id.forum_thread_post_tv_text);
        mTvResponseCount = (TextView) itemView.findViewById(R.id.forum_thread_post_tv_response_count);
        mTvTotalFavorites = (TextView) itemView.findViewById(R.id.forum_thread_post_tv_total_favorites);
        mIbFavorite = (ImageButton) itemView.findViewById(R.id.forum_thread_post_ib_favorite);
        mIbAction = (ImageButton) itemView.findViewById(R.id.forum_thread_post_ib_additional_actions);

        // The attachment, title, text and response count share one open-thread listener, and the
        // picture and username share the profile listener.
        mIvProfilePicture.setOnClickListener(profileClickListener);
        mTvUsername.setOnClickListener(profileClickListener);
        mSocialMediaView.setOnClickListener(openThreadClickListener);
        mTvTitleOverlay.setOnClickListener(openThreadClickListener);
        mTvThreadText.setOnClickListener(openThreadClickListener);
        mTvResponseCount.setOnClickListener(openThreadClickListener);
        mIbFavorite.setOnClickListener(favoriteClickListener);
    }

    /**
     * Shows the thread's first attachment (a video when the thread has a video thumbnail), or
     * hides the media view when there is none.
     */
    public void setForumThread(ForumThread thread) {
        Dlog.d(CLASS_NAME + " .setForumThread()", "setForumThread: " + thread, DEBUG_METHOD_CALLS);
        mForumThread = thread;
        // A recycled holder can be rebound to another thread while callbacks for the old one are
        // still pending, which is why each callback compares its thread with mForumThread.
        thread.setForumThreadListener(this);
        // Re-enabled here because a favourite tap on the thread previously bound to this view may
        // have left the button disabled with its save unfinished.
        mIbFavorite.setEnabled(true);

        // Clears what the previously bound thread left in this recycled media view before the new
        // one is applied.
        mSocialMediaView.reset();
        mSocialMediaView.setForumThread(thread);
        ParseFile file = thread.getFile();
        if (file == null) {
            mSocialMediaView.setVisibility(View.GONE);
        } else {
            mSocialMediaView.setVisibility(View.VISIBLE);
            // A video thumbnail marks the file as a video: the file URL is played and the
            // thumbnail URL is passed with it; without one the file URL is shown as an image.
            if (thread.getVideoThumbnail() != null) {
                mSocialMediaView.shouldAutoPlay();
                mSocialMediaView.setVideoUri(Uri.parse(file.getUrl()), thread.getVideoThumbnail().getUrl());
            } else {
                mSocialMediaView.setImagePath(file.getUrl());
            }
        }
    }

    public void setResponseCount(int count) {
        // getQuantityString uses count both to pick the plural form and as the format argument, so
        // it is passed twice; for example, 1 picks the singular form in English.
        mTvResponseCount.setText(itemView.getResources().getQuantityString(
                R.plurals.plurals_display_response_count, count, count));
    }

    /**
     * The selected icon shows that the current user voted; totalVotes is passed twice for the same
     * reason as in setResponseCount.
     */
    public void updateFavorites(boolean currentUserVoted, int totalVotes) {
        mIbFavorite.setImageResource(currentUserVoted ? R.drawable.ic_vector_vote_up_selected
                : R.drawable.ic_vector_vote_up);
        mTvTotalFavorites.setText(itemView.getResources().getQuantityString(
                R.plurals.plurals_display_favorite_count, totalVotes, totalVotes));
    }

    @Override
    public void voteStatusQueryDone(ForumThread thread, boolean selfVoted, Exception e) {
        // "not voted" arrives as an object-not-found error with selfVoted false
        if (thread == mForumThread) {
            // e is not inspected, so on an error the card shows selfVoted as given together with
            // the thread's stored total.
            updateFavorites(selfVoted, thread.getTotalVotes());
        }
    }

    @Override
    public void voteSaveDone(ForumThread thread, Exception e) {
        // A callback for a thread no longer bound is ignored; setForumThread has already
        // re-enabled the button for the new one.
        if (thread == mForumThread) {
            updateFavorites(thread.hasCurrentUserVoted(), thread.getTotalVotes());
            // Pairs with the disable in favoriteClickListener, so the button comes back only once
            // the save has finished.
            mIbFavorite.setEnabled(true);
        }
    }

    @Override
    public void topResponseRemoved(ForumThread thread, Exception e) {
        // the card shows no top response
    }

    public View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mForumThread == null) {
                return;
            }
            // A current user linked to anonymous login is a guest and is offered sign-up instead
            // of voting.
            if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                Utils.promptGuestForSignUp(mActivity.get(), "Favorite Thread");
                return;
            }
            // disabled until voteSaveDone, so only one request runs at a time
            mIbFavorite.setEnabled(false);
            // The thread's own vote state picks the direction; the result comes back through
            // voteSaveDone, which repaints the card.
            if (mForumThread.hasCurrentUserVoted()) {
                mForumThread.unfavorite();
            } else {
                mForumThread.favorite();
            }
        }
    };

    public View.OnClickListener openThreadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = mActivity.get();
            if (activity != null && mForumThread != null) {
                Intent intent = new Intent(activity, ForumThreadActivity.class);
                // The thread object itself is not put into the intent; it goes into SharedState,
                // and only the key that put returns travels as the sharedStateKey extra.
                intent.putExtra("sharedStateKey", SharedState.put(mForumThread));
                activity.startActivity(intent);
            }
        }
    };

    public View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The creator is checked as well, because a thread without one has no profile to open.
            if (mActivity.get() != null && mForumThread != null && mForumThread.getCreator() != null) {
                CoPhotoApplication.startViewProfileActivity(mActivity.get(), mForumThread.getCreator(), false);
            }
        }
    };
}
