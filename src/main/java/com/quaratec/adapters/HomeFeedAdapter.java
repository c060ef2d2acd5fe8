/*
 * Shows the items of a HomeFeed in a RecyclerView as media cards or forum-thread cards, choosing
 * each card by the view type the feed reports for its position. The adapter builds its own
 * HomeFeed and registers as its change listener. Feed events become notify calls to the
 * RecyclerView and are then passed on to an optional HomeFeedListener. Binding a row close to the
 * end of the list asks the feed for its next page. The mIsLoadingMore flag keeps that request to
 * one at a time, and the feed's loaded or failed callback clears it.
 */
package com.quaratec.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.quaratec.BuildConfig;
import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.feed.HomeFeed;
import com.quaratec.utility.FeedActionPicker;
import com.quaratec.utility.FontUtil;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.GlideCircleTransform;
import com.quaratec.widget.HomeFeedForumThreadViewHolder;
import com.quaratec.widget.HomeFeedViewHolder;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;

public class HomeFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        HomeFeed.FeedChangeListener {

	public static final String CLASS_NAME = HomeFeedAdapter.class.getSimpleName();
	public static final boolean DEBUG_METHOD_CALLS = false;
	public static final boolean DEBUG_THIS = false;
	/**
	 * Source of every count, view type and item shown; created in the constructor and never
	 * replaced.
	 */
	private HomeFeed mHomeFeedData = null;
	/**
	 * The activity and fragment are held weakly so the adapter does not keep them alive; get()
	 * yields null once they are collected.
	 */
	private WeakReference<Activity> mActivity;
	private WeakReference<Fragment> mFragment;

	/**
	 * True from a bind-triggered page request until onMoreLoaded or onLoadException.
	 */
	private boolean mIsLoadingMore = false;

	/**
	 * Matched in onCreateViewHolder against HomeFeed.getViewTypeForPosition; any value other than
	 * forum thread or ad gets a media card.
	 */
	public static final int VIEW_TYPE_MEDIA = 0;
	public static final int VIEW_TYPE_FORUM_THREAD = 1;
	public static final int VIEW_TYPE_AD = 2;

	/**
	 * How many rows from the end a bound position may be before the next page is requested.
	 */
	public static final int LOAD_MORE_THRESHOLD = 6;


	/**
	 * Set by setLoadListener and cleared by clearAdapter, so every forward checks it for null
	 * first.
	 */
	private HomeFeedListener mHomeFeedListener = null;

	/**
	 * Handed to each FeedActionPicker built when a card's action button is clicked; clearAdapter
	 * sets it to null.
	 */
	private FeedActionPicker.MediaActionProvider mMediaActionProvider;


	/**
	 * Receives the feed events after the adapter has already notified the RecyclerView.
	 */
	public interface HomeFeedListener {


		public void onMoreLoading();

		public void onMoreLoaded();

		public void onLoadException();

		public void onNoItemsFound();

		public void onItemsRemoved();

		public void onFirstItemsLoaded();
	}


	/**
	 * Starts with an empty feed; nothing loads until initItems is called.
	 */
	public HomeFeedAdapter(Activity activity, Fragment fragment,
			FeedActionPicker.MediaActionProvider mediaActionProvider) {
		mActivity = new WeakReference<>(activity);
		mFragment = new WeakReference<>(fragment);
		mHomeFeedData = new HomeFeed();
		mMediaActionProvider = mediaActionProvider;
		// From here on, HomeFeed callbacks drive the adapter's notify calls.
		mHomeFeedData.setFeedChangeListener(this);
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
		RecyclerView.ViewHolder viewHolder;
		View view;
		LayoutInflater inflater = LayoutInflater.from(mActivity.get());
		switch (viewType) {

			case VIEW_TYPE_FORUM_THREAD:

				view = FontUtil.inflate(inflater, R.layout.forum_thread_post_card, parent, false);
				viewHolder = new HomeFeedForumThreadViewHolder(mActivity.get(), mFragment.get(), view);
				break;
			case VIEW_TYPE_AD:


				// No card is built for ads; onBindViewHolder skips null holders, so nothing is
				// bound for them.
				viewHolder = null;
				break;
			default:

				view = FontUtil.inflate(inflater, R.layout.media_post_card, parent, false);
				viewHolder = new HomeFeedViewHolder(mActivity.get(), mFragment.get(), view);
				break;
		}


		return viewHolder;
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

		if (holder != null) {
			if (holder instanceof HomeFeedViewHolder) {

				setupMediaViewHolder(holder, position);

			} else if (holder instanceof HomeFeedForumThreadViewHolder) {
				setupForumThreadViewHolder(holder, position);

			}

			// Load more if we're at the threshold amount away since the end
			if (position + LOAD_MORE_THRESHOLD >= getItemCount() && !mIsLoadingMore && getItemCount() > LOAD_MORE_THRESHOLD) {
				// The flag stops every later bind from requesting another page while one is in
				// flight; onMoreLoaded and onLoadException clear it. With 20 items, binding position 14 or later
				// triggers (14 + 6 >= 20), and a feed of 6 or fewer items never triggers here.
				mIsLoadingMore = true;
				// The outcome comes back through onMoreLoaded or onLoadException.
				mHomeFeedData.getNextSet();
			}
		}

	}


	private void setupForumThreadViewHolder(final RecyclerView.ViewHolder holder, int position) {

		if (holder != null) {
			HomeFeedForumThreadViewHolder forumThreadHolder = ((HomeFeedForumThreadViewHolder) holder);
			final ForumThread thread = mHomeFeedData.getForumThread(position);
			thread.getSelfFavoriteStatus();
			forumThreadHolder.setForumThread(thread);
			forumThreadHolder.mSocialMediaView.setTagEditing(false);
			forumThreadHolder.mSocialMediaView.setupGestures(mActivity.get());
			forumThreadHolder.mTvLocation.setVisibility(View.GONE);

			// Replaced on every bind, so a recycled card acts on the thread last bound to it.
			forumThreadHolder.mIbAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FeedActionPicker actionPicker = new FeedActionPicker(mActivity.get(), mMediaActionProvider);
					actionPicker.launchThreadAction(thread, holder);
				}
			});

			final ParseUser fromUser = thread.getCreator();
			if (fromUser != null && !fromUser.isDataAvailable()) {
				// The creator is fetched off the UI thread; until it is in, the card shows the
				// default picture, and it is bound again once the fetch succeeds.
				fromUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
					@Override
					public void done(ParseUser user, ParseException e) {
						// The position is looked up again because the feed may have shifted since
						// binding; if the thread is gone, indexOf gives -1 and nothing is
						// refreshed. Errors are printed only in debug builds.
						int threadPosition = mHomeFeedData.getFeed().indexOf(thread);
						if (e == null && threadPosition >= 0) {
							notifyItemChanged(threadPosition);
						} else if (e != null && BuildConfig.DEBUG_MODE) {
							e.printStackTrace();
						}
					}
				});
			}
			// Checked again because a creator that still needs fetching falls to the default
			// picture below.
			if (fromUser != null && fromUser.isDataAvailable()) {
				forumThreadHolder.mTvUsername.setText(fromUser.getUsername());
				forumThreadHolder.mTvDate.setText(Utils.formatDate(thread.getCreatedAt()));


				if (fromUser.getParseFile("picture") != null && fromUser.getParseFile("picture").getUrl() != null) {
					Glide.with(mActivity.get()).load(fromUser.getParseFile("picture").getUrl())
							.placeholder(R.drawable.default_profile_pic_small)
							.transform(new GlideCircleTransform(mActivity.get())).into(forumThreadHolder.mIvProfilePicture);
				} else {
					Glide.with(mActivity.get()).load(R.drawable.default_profile_pic_small)
							.transform(new GlideCircleTransform(mActivity.get())).into(forumThreadHolder.mIvProfilePicture);
				}
			} else {
				Glide.with(mActivity.get()).load(R.drawable.default_profile_pic_small)
						.transform(new GlideCircleTransform(mActivity.get())).into(forumThreadHolder.mIvProfilePicture);
			}

			// Set the thread title, if we have one; otherwise hide the TextView

			if (!TextUtils.isEmpty(thread.getTitle())) {
				forumThreadHolder.mTvTitleOverlay.setEllipsize(TextUtils.TruncateAt.END);
				forumThreadHolder.mTvTitleOverlay.setMaxLines(3);
				forumThreadHolder.mTvTitleOverlay.setText(thread.getTitle());
				forumThreadHolder.mTvTitleOverlay.setVisibility(View.VISIBLE);
			} else {
				forumThreadHolder.mTvTitleOverlay.setVisibility(View.GONE);
			}

			// An empty text is cleared as well as hidden, so a recycled card keeps no earlier
			// thread's text.
			if (!TextUtils.isEmpty(thread.getPostText())) {
				forumThreadHolder.mTvThreadText.setEllipsize(TextUtils.TruncateAt.END);
				forumThreadHolder.mTvThreadText.setMaxLines(3);
				forumThreadHolder.mTvThreadText.setText(Utils.highlightTags(thread.getPostText(), mActivity.get()));
				forumThreadHolder.mTvThreadText.setVisibility(View.VISIBLE);
			} else {
				forumThreadHolder.mTvThreadText.setText("");
				forumThreadHolder.mTvThreadText.setVisibility(View.GONE);
			}

			// The response count and the vote state are set on every bind, since recycled cards
			// carry the last thread's values.
			forumThreadHolder.setResponseCount(thread.getTotalPosts());
			forumThreadHolder.updateFavorites(thread.hasCurrentUserVoted(), thread.getTotalVotes());
		}
	}

	private void setupMediaViewHolder(final RecyclerView.ViewHolder holder, int position) {
		if (holder != null) {
			HomeFeedViewHolder mediaHolder = ((HomeFeedViewHolder) holder);

			final Media media;

			media = mHomeFeedData.getMedia(position);
			mediaHolder.setMedia(media, false);
			mediaHolder.mSocialMediaView.setTagEditing(false);
			mediaHolder.mSocialMediaView.setupGestures(mActivity.get());
			mediaHolder.mTvTotalTags.setVisibility(View.GONE);
			mediaHolder.mIvLikeMediaOverlay.setVisibility(View.GONE);

			// Set default circular image while we load new one
			if (mActivity != null) {
				// The default avatar is set first so that a recycled card does not show the
				// previous user's picture while the new one loads.
				CloudManager.setCircularImageWithGlide(mActivity.get(), null,
						R.drawable.default_profile_pic_small, mediaHolder.mAvatarImageView);
			}

			if (media != null) {

				// Set the time text
				if (media.getCreatedAt() != null)
					mediaHolder.mDateTextView.setText(Utils.formatDate(media.getCreatedAt()));
				else
					mediaHolder.mDateTextView.setText("");

				// Set the username text and avatar picture
				if (media.getFromUser() != null) {

					// The avatar comes from the user's "picture" file when it has a URL; otherwise
					// the default picture is loaded.
					mediaHolder.mUsernameTextView.setText(media.getFromUser().getUsername());

					// Load avatar picture
					if (mActivity != null && media.getFromUser().getParseFile("picture") != null
							&& media.getFromUser().getParseFile("picture").getUrl() != null) {
						Glide.with(mActivity.get()).load(media.getFromUser().getParseFile("picture").getUrl())
								.placeholder(R.drawable.default_profile_pic_small)
								.transform(new GlideCircleTransform(mActivity.get())).into(mediaHolder.mAvatarImageView);
					} else {
						Glide.with(mActivity.get()).load(R.drawable.default_profile_pic_small)
								.transform(new GlideCircleTransform(mActivity.get())).into(mediaHolder.mAvatarImageView);
					}

				} else {
					// Media without a creator shows the placeholder name and the default avatar.
					mediaHolder.mUsernameTextView.setText(mActivity.get().getResources().getString(R.string.unknown_username));

					Glide.with(mActivity.get()).load(R.drawable.default_profile_pic_small).
							transform(new GlideCircleTransform(mActivity.get())).into(mediaHolder.mAvatarImageView);
				}

				// Show the location display if we have one

				if (!TextUtils.isEmpty(media.getLocality())) {
					mediaHolder.mLocationTextView.setText(media.getLocality());
					mediaHolder.mLocationTextView.setVisibility(View.VISIBLE);
				} else {
					mediaHolder.mLocationTextView.setVisibility(View.GONE);
				}

				// Pop up the action sheet for this media item
				mediaHolder.mIbAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A new picker is built per click, using the provider held at that moment.
						FeedActionPicker actionPicker = new FeedActionPicker(mActivity.get(), mMediaActionProvider);
						actionPicker.launchMediaAction(media, holder);
					}
				});
			}
		}
	}


	@Override
	public long getItemId(int position) {
		// The id is the position, so an item's id changes when items before it are added or
		// removed.
		return position;
	}

	@Override
	public int getItemCount() {
		return mHomeFeedData.getFeedSize();
	}


	@Override
	public int getItemViewType(int position) {
		// The feed decides each row's card type, and onCreateViewHolder acts on that result.
		return mHomeFeedData.getViewTypeForPosition(position);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		// For a video card the player is released and the first-tap flag reset before the view is
		// reset and destroyed. A NullPointerException anywhere in that chain, such as a card with
		// no media, is caught, and the reset and destroy calls after it are then skipped.
		super.onViewRecycled(holder);
		if (holder instanceof HomeFeedViewHolder) {
			try {
				if (((HomeFeedViewHolder) holder).mSocialMediaView.getMedia().getType().equals("video")) {
					if (((HomeFeedViewHolder) holder).mSocialMediaView.getVideoView() != null &&
							((HomeFeedViewHolder) holder).mSocialMediaView.getVideoView().getMediaPlayer() != null) {


						((HomeFeedViewHolder) holder).mSocialMediaView.mFirstTap = true; // Reset the first-tap flag
						// Release the media player!
						((HomeFeedViewHolder) holder).mSocialMediaView.getVideoView().getMediaPlayer().release();
					}
				}

				((HomeFeedViewHolder) holder).mSocialMediaView.reset();
				((HomeFeedViewHolder) holder).mSocialMediaView.destroy(false);
			} catch (NullPointerException e) {
				if (BuildConfig.DEBUG_MODE)
					e.printStackTrace();
			}
		}
	}

	/**
	 * Tries to load more items.
	 */
	public void loadMoreItems() {
		// Unlike the bind path, this neither checks nor sets mIsLoadingMore.
		mHomeFeedData.getNextSet();
	}


	public void initItems(boolean forceShowSuggestedUsers) {
		// Starts the first load; its result arrives through the feed callbacks handled below.
		mHomeFeedData.getFirstSet(forceShowSuggestedUsers);
	}

	public void loadMorePrevItems() {

		mHomeFeedData.getPrevSet();

	}


	// Any necessary cleanup needs to happen in here
	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		// Drops the provider and the listener; the feed still holds this adapter as its change
		// listener.
		clearAdapter();
	}

	public void clearAdapter() {
		mMediaActionProvider = null;
		mHomeFeedListener = null;
	}

	@Override
	public void onMoreLoading() {
		if (mHomeFeedListener != null)
			mHomeFeedListener.onMoreLoading();
	}

	@Override
	public void onMoreLoaded(final int start, final int numberAdded) {

		// Cleared first so the next bind near the end can request another page.
		mIsLoadingMore = false;

		// A single item added at position 0 refreshes the whole list. Otherwise each new row is
		// announced on its own: start 20 with numberAdded 10 inserts positions 20 to 29.
		if (start == 0 && numberAdded == 1) {
			notifyDataSetChanged();
		} else {
			// Let the adapter know our dataset has changed
			for (int i = 0; i < numberAdded; i++) {
				notifyItemInserted(start + i);
			}
		}

		if (mHomeFeedListener != null)
			mHomeFeedListener.onMoreLoaded();
	}

	@Override
	public void onItemRemoved(int position) {
		// The whole list is refreshed rather than only the removed position.
		notifyDataSetChanged();
	}

	@Override
	public void onItemChanged(int positionOfMedia) {
		// Only the row at that position is rebound.
		notifyItemChanged(positionOfMedia);
	}

	@Override
	public void onLoadException() {
		mIsLoadingMore = false; // a failed page may be retried by the next bind
		if (mHomeFeedListener != null)
			mHomeFeedListener.onLoadException();
	}

	@Override
	public void onNoItemsFound() {
		if (mHomeFeedListener != null)
			mHomeFeedListener.onNoItemsFound();
	}

	@Override
	public void onItemsRemoved() {
		// The RecyclerView is refreshed before the listener hears of the removal.
		notifyDataSetChanged();
		if (mHomeFeedListener != null)
			mHomeFeedListener.onItemsRemoved();
	}

	@Override
	public void onFirstItemsLoaded() {
		// A full refresh, since the first load replaces whatever the list showed before.
		notifyDataSetChanged();
		if (mHomeFeedListener != null)
			mHomeFeedListener.onFirstItemsLoaded();
	}

	public void setLoadListener(HomeFeedListener feedChangeListener) {
		// Passing null stops forwarding; the adapter still notifies the RecyclerView.
		mHomeFeedListener = feedChangeListener;
	}


	public void removeItem(int positionOfItem) {
		// The position must be below the feed size; with 5 items, position 5 is ignored.
		if (mHomeFeedData != null && mHomeFeedData.getFeedSize() > positionOfItem) {
			mHomeFeedData.removeItem(positionOfItem);
		}
	}

	public void removeItem(ParseObject object) {
		// The feed finds and removes the object; any change reaches the list through onItemRemoved
		// or onItemsRemoved.
		if (mHomeFeedData != null)
			mHomeFeedData.removeItem(object);
	}

	public void itemChanged(ParseObject object) {
		// The feed reports the change back through onItemChanged, which rebinds that row.
		if (mHomeFeedData != null)
			mHomeFeedData.itemChanged(object);
	}

	public void removeItems() {
		if (mHomeFeedData != null) {
			// Clears the feed; the refresh comes back through onItemsRemoved.
			mHomeFeedData.removeAll();
		}
	}
}
