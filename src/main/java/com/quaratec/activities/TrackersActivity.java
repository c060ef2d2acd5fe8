/*
 * Shows a paged list of the users who follow, or are followed by, a user passed in through
 * SharedState, with a follow button on each row. onCreate reads the mode flag and the shared-state
 * key from the intent. fetchTrackers builds a TrackersStream and its adapter, and update runs the
 * first sync of up to 100 entries. The adapter adds a loading row while mTotalCount is larger than
 * the loaded size, and binding that row asks the stream for the next batch. A tap on a follow
 * button either unfollows directly or runs a TrackTask, whose listener writes the new status back
 * to the button and the stream; an unfollow in following mode makes back navigation return
 * RESULT_OK.
 */
package com.quaratec.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.Stream;
import com.quaratec.cloud.TrackersStream;
import com.quaratec.cloud.User;
import com.quaratec.cloud.UserActivity;
import com.quaratec.listeners.FollowListener;
import com.quaratec.parse.ParseDao;
import com.quaratec.utility.CamoPhotoException;
import com.quaratec.utility.ConnectionUtils;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.quaratec.views.DividerItemDecoration;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;

public class TrackersActivity extends BaseActivity {
	// /////////////////////////////////////////////////////////////////////////
	// Special debug constants go in this section
	public static final boolean DEBUG_METHOD_CALLS = false;
	public static final boolean DEBUG_THIS = false;

	// /////////////////////////////////////////////////////////////////////////
	// Constants
	public static final String CLASS_NAME = TrackersActivity.class
			.getSimpleName();
	/**
	 * Intent extra key, read as a boolean: true lists the user's followers and false lists the
	 * users they follow. A missing extra reads as false.
	 */
	public static final String PARAM_TRACKERS = "trackers";

	/**
	 * View types returned by getItemViewType. The loading type is used only for the row at
	 * position mTrackersStream.size().
	 */
	private static final int ROW_TYPE_TRACKER = 0;
	private static final int ROW_TYPE_LOADING = 1;

	public static final int REQUEST_TRACKING = 333;

	// /////////////////////////////////////////////////////////////////////////
	// Member Variables (Transient)
	private TrackersStream mTrackersStream;

	// List Widget
	private RecyclerView mTrackersList;
	private TrackersStreamAdapter mTrackersStreamAdapter;

	/**
	 * Expected number of entries, taken from the user's follower or following count. getItemCount
	 * shows a loading row while this is larger than the loaded size, and the value is lowered to
	 * the loaded size once the stream reports that there is no more data.
	 */
	private int mTotalCount;

	// Progress Spinner
	private View mProgress;

	// An asynchronous task that handles tracking users
	private TrackTask mTrackTask;

	private User mUser;
	/**
	 * Mode flag copied from PARAM_TRACKERS. It chooses the title, which side of each UserActivity
	 * is shown and the analytics category.
	 */
	private boolean mTrackers;
	/**
	 * Set when a user is unfollowed in following mode, so that onBackPressed returns RESULT_OK
	 * instead of a plain back.
	 */
	private boolean mRefreshOnBack = false;

	// /////////////////////////////////////////////////////////////////////////
	// LIFECYCLE
	// /////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.trackThisActivityWithGA(this);

		// Extras may be null. In that case mTrackers stays false and fetchTrackers is never
		// called, so the list gets no adapter.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			mTrackers = extras.getBoolean(PARAM_TRACKERS);
		}

		setContentView(R.layout.activity_trackers);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(mTrackers ? getString(R.string.followers_label) : getString(R.string.following_label));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.back_arrow);
		}

		mTrackersList = (RecyclerView) findViewById(R.id.lvTrackersList);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mTrackersList.setLayoutManager(mLayoutManager);
		mTrackersList.setHasFixedSize(true);
		RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		mTrackersList.addItemDecoration(itemDecoration);

		// Set the progress bar
		mProgress = findViewById(R.id.flProgress);
		// Giving the overlay a click listener makes it clickable, so while it is visible it
		// consumes taps instead of letting them reach the rows beneath.
		mProgress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Do nothing
			}
		});


		// Loading starts only when the device is online. Offline, a dialog is shown and the list
		// stays empty.
		if (ConnectionUtils.isConnectedToInternet(getApplicationContext())) {
			// if intent has extras begin fetching data and displaying results
			if (extras != null) {
				fetchTrackers(extras);
			}
		} else {
			Utils.showNoInternetDialog(this);
		}

	}

	@Override
	protected void onResume() {
		// The spinner is hidden on every resume, so one left visible when another screen opened
		// does not stay up on return.
		super.onResume();

		// Close progress spinner if open
		mProgress.setVisibility(View.INVISIBLE);
	}



	/**
	 * Takes the user whose followers or followed people are shown from shared
	 * state and starts loading the trackers stream for them.
	 * 
	 * @param extras the activity's extras
	 */
	private void fetchTrackers(Bundle extras) {
		Dlog.d(CLASS_NAME + " .fetchTrackers()", "fetchTrackers", false);

		// The user arrives through SharedState under this key rather than inside the Bundle. An
		// empty key or a missing entry leaves the screen unloaded.
		String sharedStateKey = extras.getString("sharedStateKey");

		if (!TextUtils.isEmpty(sharedStateKey)) {
			mUser = (User) SharedState.get(sharedStateKey);
			if (mUser != null) {
				mTotalCount = (mTrackers) ? mUser.getTotalFollowers() : mUser.getTotalFollowing();
				// SharedState.remove is called once the user has been read, so the key serves a
				// single fetch.
				SharedState.remove(sharedStateKey);
				mTrackersStream = new TrackersStream(mUser, mTrackers);

				mTrackersStreamAdapter = new TrackersStreamAdapter(mTrackersStream);
				mTrackersList.setAdapter(mTrackersStreamAdapter);
				update(false);
			}
		}
	}

	/**
	 * Syncs the first 100 entries when the stream is empty or force is true, and redraws the list
	 * when the sync callback fires. Otherwise it only redraws what is already loaded.
	 */
	private void update(boolean force) {
		Dlog.d(CLASS_NAME + " .update()", "update: syncStream = " + force, false);

		if ((mTrackersStream.size() == 0) || force) {
			mTrackersStream.sync(100, false, new Stream.Callback() {
				@Override
				public void done(int count, int howMany, Exception error) {
					// Runs even when error is set, so a failed sync just redraws the current
					// contents.
					mTrackersStreamAdapter.notifyDataSetChanged();
				}
			});
		} else {
			mTrackersStreamAdapter.notifyDataSetChanged();
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// TrackersStreamAdapter
	// Controls how items in the trackers stream are displayed
	private class TrackersStreamAdapter extends
			RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * The same stream the activity holds. The single row past its end is the loading row.
		 */
		private final TrackersStream mTrackersStream;
		private final LayoutInflater mInflater;
		private final String mUserObjectID;

		public TrackersStreamAdapter(TrackersStream trackersStream) {
			// The current user's id is captured once, and a row for that user gets no follow
			// button. getCurrentUser must be non-null when the adapter is built.
			mUserObjectID = ParseUser.getCurrentUser().getObjectId();

			mTrackersStream = trackersStream;
			mInflater = getLayoutInflater();
		}

		/**
		 * Caches the row's child views so that binding does not search the layout each time.
		 */
		private class ViewHolder extends RecyclerView.ViewHolder {
			public View view;
			public ImageView mAvatarImageView;
			public TextView mUserNameTextView;
			public TextView mFullNameTextView;
			public ImageView mTrackButton;

			public ViewHolder(View v) {
				super(v);
				view = v;
				mAvatarImageView = (ImageView)v.findViewById(R.id.ivProfilePhoto);
				mUserNameTextView = (TextView)v.findViewById(R.id.tvUserName);
				mFullNameTextView = (TextView)v.findViewById(R.id.tvFullName);
				mTrackButton = (ImageView)v.findViewById(R.id.ivTrackButton);
			}
		}

		/**
		 * Holds the loading row, which needs no data bound to it.
		 */
		private class ViewHolderLoading extends RecyclerView.ViewHolder {
			public ViewHolderLoading(View v) {
				super(v);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
															int viewType) {
			RecyclerView.ViewHolder holder;
			View v = null;
			if(viewType == ROW_TYPE_LOADING) {
				v = mInflater.inflate(R.layout.tracker_row_loading, null);
				holder = new ViewHolderLoading(v);
			}
			else {
				v = mInflater.inflate(R.layout.tracker_row_item, null);
				holder = new ViewHolder(v);
			}
			return holder;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Binding the row at position size(), which is the loading row, requests the next 100
		 * entries. For example, with 100 loaded and mTotalCount at 250, getItemCount is 101,
		 * binding position 100 calls more, and the callback redraws. The request fires each time
		 * that row is bound.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			// sync more...
			if (position == mTrackersStream.size()) {
				// load the next batch from parse
				mTrackersStream.more(100,
						new Stream.Callback() {
							@Override
							public void done(int count, int howMany, Exception error) {
								// Remove loading indicator on next pass
								if (howMany == -1) {
									// A howMany of -1 marks the end of the data. Clamping
									// mTotalCount to the loaded size makes getItemCount drop the
									// loading row; for example, 230 loaded against an expected 250
									// gives 230 rows.
									mTotalCount = mTrackersStream.size();
								}
								notifyDataSetChanged();
							}
						});
			}

			// The loading row stops here after issuing its request. Everything below assumes a
			// tracker row with a ViewHolder.
			if (viewHolder.getItemViewType() != ROW_TYPE_TRACKER) {
				return;
			}

			UserActivity userActivity = mTrackersStream.get(position);
			// Followers mode shows the activity's user, and following mode shows its person.
			ParseUser user = (mTrackers) ? userActivity.getUser() : userActivity.getPerson();
			// A row with no user clears the follow button and binds nothing else.
			if (user == null) {
				((ViewHolder)viewHolder).mTrackButton.setImageDrawable(null);
				return;
			}
			ParseFile pictureFile = user.getParseFile("picture");
			String username = user.getUsername();

			// Set the user name
			((ViewHolder)viewHolder).mUserNameTextView.setText(username);

			String fullUsername = user.getString("name");
			// The full-name line is hidden when the name is empty or missing.
			if (!TextUtils.isEmpty(fullUsername)) {
				((ViewHolder)viewHolder).mFullNameTextView.setText(fullUsername);
				((ViewHolder)viewHolder).mFullNameTextView.setVisibility(View.VISIBLE);
			} else {
				((ViewHolder)viewHolder).mFullNameTextView.setVisibility(View.GONE);
			}

			// Set the profile picture
			if (pictureFile != null) {
				// Both branches pass the default small profile image; without a picture file the
				// URL passed is null.
				CloudManager.setCircularImageWithGlide(TrackersActivity.this, pictureFile.getUrl(),
						R.drawable.default_profile_pic_small, ((ViewHolder)viewHolder).mAvatarImageView);
			} else {
				CloudManager.setCircularImageWithGlide(TrackersActivity.this, null,
						R.drawable.default_profile_pic_small, ((ViewHolder)viewHolder).mAvatarImageView);
			}

			((ViewHolder)viewHolder).view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.trackThisEventWithGA(TrackersActivity.this,
							mTrackers ? getString(R.string.ga_category_trackers) : getString(R.string.ga_category_tracking),
							getString(R.string.ga_action_click),
							getString(R.string.ga_label_list_item));

					// Tapping a row logs the tap and opens that user's profile.
					CoPhotoApplication.startViewProfileActivity(TrackersActivity.this, user, false);
				}
			});

			// Do not display the tracker button if it is your own activity
			if (user.getObjectId().equals(mUserObjectID)) {
				((ViewHolder) viewHolder).mTrackButton.setImageDrawable(null);
			} else {
				// The status is read from the stream by position, so a change stored through
				// setTrackerStatus survives rebinding.
				updateTrackButton(
						((ViewHolder) viewHolder).mTrackButton,
						mTrackersStream.getTrackerStatus(position), user, position);
			}
		}

		/**
		 * Sets the track button to display 1 of 3 different icons:
		 * "Tracking" (0), "Requesting" (-1) or "Track" (-2); any other status
		 * hides the button.
		 */
		private void updateTrackButton(final ImageView trackButton, int trackStatus,
									   final ParseUser user, final int position) {
			// Each of the three status branches sets both the image and the click listener, and
			// the final branch clears both. A recycled button therefore never keeps a listener
			// from another status.
			if (trackStatus == 0) {
				// Load the tracking button image
				if (!isFinishing()) {
					CloudManager.setCircularImageWithGlide(TrackersActivity.this, null,
							R.drawable.notif_follow_accept, trackButton);
				}

				// Set the tracking button click event
				trackButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Anonymous (guest) users are prompted to sign up instead of unfollowing.
						if (!ParseAnonymousUtils.isLinked(ParseUser
								.getCurrentUser())) {
							Utils.trackThisEventWithGA(TrackersActivity.this,
									mTrackers ? getString(R.string.ga_category_trackers) :
										getString(R.string.ga_category_tracking),
									getString(R.string.ga_action_click),
									getString(R.string.ga_label_untrack));

							// Only in following mode does an unfollow flag a refresh on back.
							if (!mTrackers) {
								mRefreshOnBack = true;
							}
							// unfollowUser runs inside the click handler itself. The button and
							// the stored status switch to -2 only if it returns without an
							// exception; otherwise the error is logged and the row stays at 0.
							try {
								// Set the button back to 'Track'
								ParseDao.unfollowUser(user);
								updateTrackButton(trackButton,
										-2, user, position);
								mTrackersStream.setTrackerStatus(position,
										-2);
							} catch (ParseException | CamoPhotoException e) {
								Dlog.e(CLASS_NAME + ".updateTrackButton()",
										"Exception: " + e.getMessage(), false);
							}
						} else {
							Utils.promptGuestForSignUp(TrackersActivity.this,
									"Follow/Unfollow Button");
						}
					}
				});
			} else if (trackStatus == -1) {
				// Load the requested track button image
				CloudManager.setCircularImageWithGlide(TrackersActivity.this, null,
						R.drawable.notif_requesting_track, trackButton);

				// Set the requested track button click event
				trackButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping a pending request only logs the tap.
						Utils.trackThisEventWithGA(TrackersActivity.this,
								mTrackers ? getString(R.string.ga_category_trackers) : getString(R.string.ga_category_tracking),
								getString(R.string.ga_action_click),
								getString(R.string.ga_label_track));
					}
				});
			} else if (trackStatus == -2) {
				// Load the request to track button image
				CloudManager.setCircularImageWithGlide(TrackersActivity.this, null,
						R.drawable.notif_follow_request, trackButton);

				// Set the request to track button click event
				trackButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!ParseAnonymousUtils.isLinked(ParseUser
								.getCurrentUser())) {
							Utils.trackThisEventWithGA(TrackersActivity.this,
									mTrackers ? getString(R.string.ga_category_trackers) :
											getString(R.string.ga_category_tracking),
									getString(R.string.ga_action_click),
									getString(R.string.ga_label_track));

							// The follow call runs off the UI thread through track.
							TrackersStreamAdapter.this.track(user, trackButton, position);
						} else {
							Utils.promptGuestForSignUp(TrackersActivity.this,
									"Follow/Unfollow Button");
						}
					}
				});
			} else {
				// Dont display the tracker button
				trackButton.setImageDrawable(null);
				trackButton.setOnClickListener(null);
			}
		}

		/**
		 * Begins a task that handles tracking a person
		 */
		private void track(final ParseUser user, final ImageView trackButton,
						   final int position) {
			// Only one TrackTask runs at a time. The previous one is cancelled, so AsyncTask does
			// not call its onPostExecute and its listener gets no result.
			if (mTrackTask != null) {
				mTrackTask.cancel(true);
				mTrackTask = null;
			}

			// Display loading spinner
			mProgress.setVisibility(View.VISIBLE);

			// Launch an asynchronous task to track a person
			mTrackTask = new TrackTask(new FollowListener() {
				@Override
				public void onFollowResult(ParseDao.FOLLOW_STATUS followStatus,
										   Exception error) {
					// Any other result than FOLLOWING marks the row as Requesting (-1); a failed
					// follow leaves the row as it was.
					if (followStatus == ParseDao.FOLLOW_STATUS.FOLLOWING) {
						// Status 0 is written to both the button and the stream, so the row shows
						// the same state when it is rebound.
						updateTrackButton(trackButton, 0,
								user, position);
						mTrackersStream.setTrackerStatus(position,
								0);
					} else if (error == null) {
						updateTrackButton(trackButton,
								-1, user, position);
						mTrackersStream.setTrackerStatus(position,
								-1);
					}

					// Close progress spinner if open
					mProgress.setVisibility(View.INVISIBLE);
				}
			});

			// Execute the asynchronous task if user is not a guest
			if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
				mTrackTask.execute(user);
			}
		}

		@Override
		public int getItemViewType(int position) {
			// The one position past the loaded entries is the loading row.
			return (position == mTrackersStream.size()) ? ROW_TYPE_LOADING : ROW_TYPE_TRACKER;
		}

		@Override
		public int getItemCount() {
			// An empty stream gives 0 rows, so no loading row appears before the first sync.
			// Otherwise there is one extra row while more entries are expected; for example, 100
			// loaded of 250 gives 101.
			return (mTrackersStream.size() == 0) ? 0 :
					mTrackersStream.size() +
							((mTotalCount > mTrackersStream.size()) ? 1 : 0);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// TrackTask
	// An asynchronous task that handles tracking a person
	private static class TrackTask extends
			AsyncTask<ParseUser, Void, ParseDao.FOLLOW_STATUS> {
		// Parent Listener
		private WeakReference<FollowListener> followListenerRef;
		private final FollowListener followListenerHold;

		// Data
		private Exception e;

		public TrackTask(FollowListener followListener) {
			super();

			// The listener is anonymous and nothing else refers to it, so the task also holds it
			// strongly until it finishes; a weak reference alone let it be collected mid-task.
			followListenerRef = new WeakReference<FollowListener>(
					followListener);
			followListenerHold = followListener;
		}

		@Override
		protected ParseDao.FOLLOW_STATUS doInBackground(ParseUser... params) {
			// Stays null when the argument is missing or the follow call throws. onPostExecute
			// then passes null along with e set.
			ParseDao.FOLLOW_STATUS trackingStatus = null;

			if ((params.length < 1)) {
				e = new Exception("follow task: incomplete argument list");
			} else {
				try {

					trackingStatus = ParseDao.followUser(params[0]);

				} catch (ParseException | CamoPhotoException pe) {
					e = pe;
					Dlog.e(CLASS_NAME + ".TrackTask()", "follow user e="
							+ pe.getMessage(), false);
				}
			}

			return trackingStatus;
		}

		@Override
		protected void onPostExecute(ParseDao.FOLLOW_STATUS result) {
			super.onPostExecute(result);

			// onPostExecute runs on the UI thread, so the listener can update views directly.
			FollowListener followListener = followListenerRef.get();
			if (followListener != null) {
				followListener.onFollowResult(result, e);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;

		// The toolbar's up arrow goes through onBackPressed, so it reports the same result as the
		// back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();

			retVal = true;
		} else {
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	@Override
	public void onBackPressed() {
		// RESULT_OK is set only after an unfollow in following mode. Otherwise back behaves
		// normally and no result is set here.
		if (mRefreshOnBack) {
			Utils.trackThisEventWithGA(TrackersActivity.this,
					mTrackers ? getString(R.string.ga_category_trackers) : getString(R.string.ga_category_tracking),
					getString(R.string.ga_action_click),
					getString(R.string.ga_label_back));

			setResult(RESULT_OK);
			finish();
		} else {
			super.onBackPressed();
		}
	}
}
