package com.quaratec.scout;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.activities.SearchActivity;
import com.quaratec.activities.ViewMediaGridActivity;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.MediaGalleryView;
import com.quaratec.cloud.MediaItemView;
import com.quaratec.cloud.MediaTrendProvider;
import com.quaratec.utility.ConnectionUtils;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.quaratec.widget.ExploreSectionView;
import com.quaratec.widget.TestSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class FragmentExplore extends Fragment implements MediaTrendProvider.Listener, MediaItemView.Listener,
		SwipeRefreshLayout.OnRefreshListener {
	public static final boolean DEBUG_METHOD_CALLS = false;
	public static final boolean DEBUG_THIS = false;
	public static final String FRAGMENT_TAG = "FragmentExplore";

	public static final String CLASS_NAME = FragmentExplore.class.getSimpleName();

	public FragmentExplore() {
	}

	private AlphaAnimation mAaOverlayFadeInAnim;
	private AlphaAnimation mAaOverlayFadeOutAnim;

	// Views
	// Swipe Layout
	private TestSwipeRefreshLayout mSrlSwipeLayout;

	// SwipeSectionView's
	private ExploreSectionView mSsvTrendingSectionView;
	private ExploreSectionView mSsvLatestSectionView;
	/**
	 * Must stay in the same order as the hashtag sections in mllHashTagsContainer, because
	 * onHashtag removes and inserts at one shared index in both.
	 */
	private ArrayList<ExploreSectionView> mHashtagViews = new ArrayList<ExploreSectionView>();

	// LinearLayouts
	private LinearLayout mllHashTagsContainer;

	// RelativeLayouts
	private RelativeLayout mRlDimmerOverlay;

	// ProgressBars
	private ProgressBar mPbLoadingHashTags;

	// MediaTrendProvider
	private MediaTrendProvider mMediaTrendProvider = new MediaTrendProvider();

	// Flag used to determine if the dimmer overlay is shown
	private boolean mDimmerOverlayShown = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Dlog.d(CLASS_NAME + " .onCreate()", "onCreate", DEBUG_METHOD_CALLS);

		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);
		Utils.trackThisFragmentWithGA(getActivity(), this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Dlog.d(CLASS_NAME + " .onCreateView()", "onCreateView", DEBUG_METHOD_CALLS);

		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_explore, null);

		// RelativeLayouts
		mRlDimmerOverlay = (RelativeLayout)view.findViewById(R.id.fragment_explore_rl_dimmer_overlay);
		mAaOverlayFadeInAnim = Utils.setupFadeAnimation(400, 0, 1.0f, mRlDimmerOverlay);
		mAaOverlayFadeOutAnim = Utils.setupFadeAnimation(400, 1.0f, 0, mRlDimmerOverlay);

		// ProgressBars
		mPbLoadingHashTags = (ProgressBar)view.findViewById(R.id.fragment_explore_pb_loading_hashTag_sections);

		// Refresh
		mSrlSwipeLayout = (TestSwipeRefreshLayout)view.findViewById(R.id.fragment_explore_srl_swipe_container);
		mSrlSwipeLayout.setScrollView((ScrollView)view.findViewById(R.id.test_scroll_view));
		mSrlSwipeLayout.setOnRefreshListener(this);
		mSrlSwipeLayout.setColorSchemeResources(R.color.primary, R.color.gray, R.color.white, R.color.primary);

		// Trending
		mSsvTrendingSectionView = (ExploreSectionView)view.findViewById(R.id.fragment_explore_ssv_trending_section);
		mSsvTrendingSectionView.setTitle("Trending");
		mSsvTrendingSectionView.setMediaClickListener(this);
		mSsvTrendingSectionView.setListener(new MediaGalleryView.Listener() {
			@Override
			public void onClickFooter() {
				Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_trending), getString(R.string.ga_action_click), getString(R.string.ga_label_see_more));

				Intent intent = new Intent(getActivity(), ViewMediaGridActivity.class);
				intent.putExtra(ViewMediaGridActivity.PARAM_TYPE, ViewMediaGridActivity.TYPE_TRENDING);

				List<Media> trendList = mMediaTrendProvider.getTrending();
				// Before any trending data has arrived, the footer click does nothing. Otherwise
				// the list is stored in SharedState and only its key travels in the intent.
				if (trendList != null) {
					String key = SharedState.put(trendList);
					intent.putExtra("sharedStateKey", key);
					getActivity().startActivity(intent);
				}
			}
		});

		// Latest
		mSsvLatestSectionView = (ExploreSectionView)view.findViewById(R.id.fragment_explore_ssv_latest_section);
		mSsvLatestSectionView.setTitle("Latest");
		mSsvLatestSectionView.setMediaClickListener(this);
		mSsvLatestSectionView.setListener(new MediaGalleryView.Listener() {
			@Override
			public void onClickFooter() {
				Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_latest), getString(R.string.ga_action_click), getString(R.string.ga_label_see_more));
				// Unlike trending, no media is handed over; the grid is started with the type
				// alone.
				Intent intent = new Intent(getActivity(), ViewMediaGridActivity.class);
				intent.putExtra(ViewMediaGridActivity.PARAM_TYPE, ViewMediaGridActivity.TYPE_LATEST);
				getActivity().startActivity(intent);
			}
		});

		// LinearLayouts
		mllHashTagsContainer = (LinearLayout)view.findViewById(R.id.fragment_explore_ll_hashTags_section);
		// A new view starts with an empty container, so the sections of an earlier view are dropped.
		mHashtagViews.clear();

		return view;
	}

	@Override
	public void onResume() {
		Dlog.d(CLASS_NAME + " .onResume()", "onResume", DEBUG_METHOD_CALLS);

		super.onResume();
		
		// The options menu is rebuilt on every resume. The provider listener is set before
		// refresh, so results from this sync reach this fragment.
		getActivity().supportInvalidateOptionsMenu();

		// Attach this instance to MediaTrandProvider
		mMediaTrendProvider.setListener(this);

		// Set forceRefresh and run task
		refresh(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Any failure while wiring search is logged and swallowed, leaving the inflated menu
		// without searchable info.
		try {
			inflater.inflate(R.menu.scout, menu);
			MenuItem searchItem = menu.findItem(R.id.search);
			SearchView searchViewAndroidActionBar = (SearchView)searchItem.getActionView();
			SearchManager searchManager = (SearchManager)getActivity().getApplicationContext().getSystemService(Context.SEARCH_SERVICE);
			ComponentName cn = new ComponentName(getActivity(), SearchActivity.class);
			// The searchable configuration comes from SearchActivity, so queries from this view
			// are sent there.
			SearchableInfo searchableInfo = searchManager.getSearchableInfo(cn);
			if (searchViewAndroidActionBar != null) {
				searchViewAndroidActionBar.setSearchableInfo(searchableInfo);
			}
		} catch (Exception e) {
			Dlog.e(CLASS_NAME + ".onCreateOptionsMenu()", "Exception: " + e.getMessage(), false);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Refresh data
	 * 
	 * @param forceRefresh
	 *            passed on to the trend provider's sync
	 */
	private void refresh(boolean forceRefresh) {
		Dlog.d(CLASS_NAME + " .refresh()", "refresh: forceRefresh = " + forceRefresh, DEBUG_METHOD_CALLS);

		// Without a connection nothing is synced: the dialog is shown and the pull spinner stopped.
		if (ConnectionUtils.isConnectedToInternet(getActivity().getApplicationContext())) {
			mMediaTrendProvider.sync(forceRefresh);
			// Made visible here and hidden again in onCompleted, which also stops the swipe
			// spinner.
			mPbLoadingHashTags.setVisibility(View.VISIBLE);
		} else {
			Utils.showNoInternetDialog(getActivity());
			setInProgress(false);
		}
	}

	/**
	 * Hides the dimmer overlay
	 */
	private void hideDimmerOverlay() {
		Dlog.d(CLASS_NAME + ".hideDimmerOverlay()", "CALLED", DEBUG_THIS);

		// The flag starts true, so the first call fades the overlay out. Later calls set it GONE
		// directly. Before onCreateView the overlay is null and nothing happens.
		if (mDimmerOverlayShown && mAaOverlayFadeOutAnim != null && mRlDimmerOverlay != null) {
			// Set DimmerOverlayShown to false
			mDimmerOverlayShown = false;

			// Clear old animations
			mRlDimmerOverlay.clearAnimation();

			// Start fade out animation
			mRlDimmerOverlay.startAnimation(mAaOverlayFadeOutAnim);
		} else {
			if (mRlDimmerOverlay != null) {
				// Hide the dimmer overlay
				mRlDimmerOverlay.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the dimmer overlay
	 */
	private void showDimmerOverlay() {
		Dlog.d(CLASS_NAME + ".showDimmerOverlay()", "CALLED", DEBUG_THIS);

		// Mirrors hideDimmerOverlay: it fades in only when the overlay was hidden, and otherwise
		// it is made VISIBLE at once.
		if (!mDimmerOverlayShown && mAaOverlayFadeInAnim != null && mRlDimmerOverlay != null) {
			// Set DimmerOverlayShown to true
			mDimmerOverlayShown = true;

			// Clear old animations
			mRlDimmerOverlay.clearAnimation();

			// Start fade in animation
			mRlDimmerOverlay.startAnimation(mAaOverlayFadeInAnim);
		} else {
			if (mRlDimmerOverlay != null) {
				// Show the dimmer overlay
				mRlDimmerOverlay.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onTrend(List<Media> list, List<String> terms) {
		// Load trending media
		if (list != null && !list.isEmpty()) {
			mSsvTrendingSectionView.setMedia(list);
		}
	}

	@Override
	public void onLatest(List<Media> list) {
		// Load latest media
		mSsvLatestSectionView.setMedia(list);

		// Hide the dimmer overlay
		hideDimmerOverlay();
	}

	@Override
	public void onHashtag(final String hashtag, List<Media> list) {
		// Make sure ProgressBar is visible
		mPbLoadingHashTags.setVisibility(View.VISIBLE);

		// Setup a new hashTag view
		final ExploreSectionView hashtagView = new ExploreSectionView(getActivity().getApplicationContext());
		// The title is also the key used to replace this section when the same hashtag arrives
		// again.
		hashtagView.setTitle(hashtag);
		hashtagView.setMedia(list);
		hashtagView.setMediaClickListener(this);
		// Starts invisible and is shown only after it has been added to both the container and
		// mHashtagViews.
		hashtagView.setVisibility(View.INVISIBLE);

		// Check to see where this hashTags view goes; without a match it ends up at the end of the list
		int indexToAddAt = 0;
		// A matching title is removed from the container and from mHashtagViews at the same index,
		// so the new view takes the old one's place. With no match the loop reaches the list size,
		// sets up the fade-in and ends with indexToAddAt -1, so the view is appended and faded in.
		while (indexToAddAt <= mHashtagViews.size()) {
			// Check if the current index hashTag is the same
			if (indexToAddAt < mHashtagViews.size() && mHashtagViews.get(indexToAddAt).getTitle().equals(hashtag)) {
				// We found a matching hashTag view. Replace it at the same index and end the loop
				mllHashTagsContainer.removeViewAt(indexToAddAt);
				mHashtagViews.remove(indexToAddAt);
				break;
			}
			// If we have reached the end of the loop let's set up the fade in and mark indexToAddAt
			if (indexToAddAt == mHashtagViews.size()) {
				hashtagView.setFadeInAnimation();
				indexToAddAt = -1;
				break;
			}

			indexToAddAt++;
		}

		if (indexToAddAt == -1) {
			mllHashTagsContainer.addView(hashtagView);
			hashtagView.fadeInView();
		} else {
			mllHashTagsContainer.addView(hashtagView, indexToAddAt);
		}

		hashtagView.setListener(new MediaGalleryView.Listener() {
			@Override
			public void onClickFooter() {
				Utils.trackThisEventWithGA(getActivity(), hashtag, getString(R.string.ga_action_click), getString(R.string.ga_label_see_more));
				Intent intent = new Intent(getActivity(), ViewMediaGridActivity.class);
				intent.putExtra(ViewMediaGridActivity.PARAM_TYPE, ViewMediaGridActivity.TYPE_HASHTAG);
				intent.putExtra(ViewMediaGridActivity.PARAM_HASHTAG, hashtag);
				getActivity().startActivity(intent);
			}
		});

		if (indexToAddAt == -1) {
			mHashtagViews.add(hashtagView);
		} else {
			mHashtagViews.add(indexToAddAt, hashtagView);

			hashtagView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCompleted(Exception e) {
		// e is null when the sync finished without error; only its message is logged.
		Dlog.d(CLASS_NAME + " .onCompleted()", "onCompleted: exception = " + (e != null ? e.getMessage() : "null"), DEBUG_METHOD_CALLS);

		// Hide progress bar
		mPbLoadingHashTags.setVisibility(View.GONE);

		// Make sure to cancel refresh status
		setInProgress(false);
	}

	/**
	 * Sets the refresh progress bar visibility to inProgress
	 * 
	 * @param inProgress
	 *            sets the visibility of the refresh progress bar
	 */
	private void setInProgress(boolean inProgress) {
		// Passing false stops the pull-to-refresh spinner shown during a swipe.
		mSrlSwipeLayout.setRefreshing(inProgress);
	}

	@Override
	public void onClick(Media media) {
		Dlog.d(CLASS_NAME + " .onClick()", "onClick: " + media, DEBUG_METHOD_CALLS);

		// Send click event
		Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_explore), getString(R.string.ga_action_click), getString(R.string.ga_label_grid_item));
		CoPhotoApplication.gotoMediaComments(getActivity(), media, null, -1);
	}

	@Override
	public void onRefresh() {
		// A pull always forces a sync, the same as onResume.
		refresh(true);
	}

	@Override
	public void onDestroy() {
		Dlog.d(CLASS_NAME + " .onDestroy()", "onDestroy", DEBUG_METHOD_CALLS);

		super.onDestroy();

		// Listeners are dropped on destroy so view and provider callbacks no longer reach this
		// fragment.
		if (mSsvLatestSectionView != null) {
			mSsvLatestSectionView.clearListener();
			mSsvLatestSectionView.setMediaClickListener(null);
			mSsvLatestSectionView.setListener(null);
		}
		if (mSsvTrendingSectionView != null) {
			mSsvTrendingSectionView.clearListener();
			mSsvTrendingSectionView.setMediaClickListener(null);
			mSsvTrendingSectionView.setListener(null);
		}
		if (mHashtagViews.size() > 0) {
			int i = 0;
			while (i < mHashtagViews.size()) {
				mHashtagViews.get(i).clearListener();
				mHashtagViews.get(i).setMediaClickListener(null);
				mHashtagViews.get(i).setListener(null);

				i++;
			}
		}
		if (mMediaTrendProvider != null) {
			mMediaTrendProvider.setListener(null);
		}
		if (mSrlSwipeLayout != null) {
			mSrlSwipeLayout.setOnRefreshListener(null);
		}
	}

}
