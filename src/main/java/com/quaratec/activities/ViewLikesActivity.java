/*
 * Shows the users who liked one media item, each with a follow button. The media arrives through
 * SharedState under a key in the intent extras. fetchLikes builds a LikedStream and adapter from
 * it, and update fills the stream with its first 100 likers. The adapter adds a loading row after
 * the loaded likers, and binding that row asks the stream for 100 more. Follow state is kept per
 * position in the stream. A follow runs in TrackTask off the main thread, and the progress overlay
 * stays up until the task reports back.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import com.quaratec.cloud.LikedStream;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.Stream;
import com.quaratec.cloud.UserActivity;
import com.quaratec.listeners.FollowListener;
import com.quaratec.parse.ParseDao;
import com.quaratec.parse.ParseDao.FOLLOW_STATUS;
import com.quaratec.utility.CamoPhotoException;
import com.quaratec.utility.ConnectionUtils;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.Date;

public class ViewLikesActivity extends AppCompatActivity {
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final boolean DEBUG_THIS = false;

	/**
	 * View type for a row that shows one liker.
	 */
	private final static int ROW_TYPE_TRACKER = 0;
	/**
	 * View type for the footer row at position mLikedStream.size(), shown while more likers may
	 * exist.
	 */
	private final static int ROW_TYPE_LOADING = 1;

    public final static String CLASS_NAME = ViewLikesActivity.class
            .getSimpleName();

    private Media mMedia;
    private ParseUser mUser;
    private View mProgress;
    private RecyclerView mLikersList;
    /**
     * Starts as the media's like total and is lowered to the loaded size once the stream reports
     * its end; getItemCount compares it with the stream size to decide whether a footer row
     * exists.
     */
    private int mTotalCount;
    private LikedStream mLikedStream;
    /**
     * When true, back sets RESULT_OK before finishing so the caller can tell it returned from this
     * screen.
     */
    private boolean mRefreshOnBack = false;
    private LikedStreamAdapter mLikedStreamAdapter;
    /**
     * The single pending follow task; track cancels it before starting another.
     */
    private TrackTask mTrackTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.trackThisActivityWithGA(this);

        Bundle bundle = getIntent().getExtras();
        setContentView(R.layout.activity_tagged_people);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Likers");
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mLikersList = (RecyclerView) findViewById(R.id.lvTaggedPeopleList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mLikersList.setLayoutManager(mLayoutManager);
        mLikersList.setHasFixedSize(true);

        mProgress = findViewById(R.id.flProgress);
        // The empty click listener makes the overlay consume taps, so rows beneath it can't be
        // clicked while a follow is running.
        mProgress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        // With no extras nothing is loaded and the list stays empty.
        if (bundle != null) {
            if (ConnectionUtils.isConnectedToInternet(getApplicationContext())) {
                fetchLikes(bundle);
            } else {
                Utils.showNoInternetDialog(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the overlay on each resume, including a return from a profile opened from a row.
        mProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Loads the media only when the key names a stored Media whose owner is set; otherwise no
     * stream or adapter is made. This is the only caller of update, so update can rely on
     * mLikedStream being set.
     */
    private void fetchLikes(Bundle bundle) {
        Dlog.d(CLASS_NAME + " .fetchlikes()",
                ("fetchlikes"), DEBUG_THIS);

        String sharedStateKey = bundle
                .getString("sharedStateKey");

        if (!TextUtils.isEmpty(sharedStateKey)) {
            mMedia = (Media) SharedState.get(sharedStateKey);
            if(mMedia != null) {
                mUser = mMedia.getFromUser();
                if (mUser != null) {
                    mTotalCount = mMedia.getTotalLikes();
                    // The entry is removed once read, so a second lookup with the same key finds
                    // nothing.
                    SharedState.remove(sharedStateKey);

                    mLikedStream = new LikedStream(mUser, mMedia);
                    mLikedStreamAdapter = new LikedStreamAdapter(mLikedStream);
                    mLikersList.setAdapter(mLikedStreamAdapter);
                    update(false);
                }
            }
        }
    }
    
    /**
     * Redraws from memory when the stream already holds likers and no sync is asked for; otherwise
     * syncs the first 100 and redraws in the callback.
     */
    private void update(boolean syncStream) {
        Dlog.d(CLASS_NAME + " .update()",
                ("update: syncStream = " + syncStream), DEBUG_THIS);
        if (mLikedStream.size() != 0 && !syncStream) {
            mLikedStreamAdapter.notifyDataSetChanged();
        } else {
            mLikedStream.sync(100, false, new Stream.Callback() {

                @Override
                public void done(int num, int actual, Exception e) {
                    // The callback ignores e and redraws with whatever the stream now holds.
                    mLikedStreamAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home logs an analytics event and then acts exactly like the back key.
        boolean retValue = false;
        if (item.getItemId() == android.R.id.home) {
            Utils.trackThisEventWithGA(this, getString(R.string.ga_category_view_likers),
                    getString(R.string.ga_action_click),
                    getString(R.string.ga_label_back));
            onBackPressed();
            retValue = true;
        } else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    @Override
    public void onBackPressed() {
        if (mRefreshOnBack) {
            setResult(Activity.RESULT_OK);
            finish();
        } else
            super.onBackPressed();
    }

    /**
    *  Follow users.
    */
   private static class TrackTask extends AsyncTask<ParseUser, Void, FOLLOW_STATUS> {

       /**
        * Holds the failure from doInBackground so that onPostExecute, on the main thread, can pass
        * it to the listener.
        */
       private final String TAG = "FollowTask";
       private Exception e;
       /**
        * The listener is anonymous and nothing else refers to it, so the task also holds it
        * strongly until it finishes; a weak reference alone let it be collected mid-task.
        */
       private WeakReference<FollowListener> followListenerRef;
       private final FollowListener followListenerHold;

       public TrackTask(FollowListener followListener) {
           super();
           followListenerRef = new WeakReference<FollowListener>(followListener);
           followListenerHold = followListener;
       }

       /**
        * Returns null with e set when no user is passed or followUser throws; otherwise it returns
        * the status from ParseDao.followUser.
        */
       protected FOLLOW_STATUS doInBackground(ParseUser... params) {
           FOLLOW_STATUS followStatus = null;
           if (params.length < 1) {
               e = new Exception("follow task: incomplete argument list");
           } else {
               try{
                   followStatus = ParseDao.followUser(params[0]);
               } catch (ParseException e1) {
                   this.e = e1;
                   Dlog.e(CLASS_NAME + ".doInBackground()", "follow user e="
                           + e1.getMessage(), false);
               } catch (CamoPhotoException e1) {
                   this.e = e1;
                   Dlog.e(CLASS_NAME + ".doInBackground()", "follow user e="
                           + e1.getMessage(), false);
               }
           }
           return followStatus;
       }

       /**
        * A cancelled AsyncTask gets onCancelled instead of this method, so a task replaced by
        * track never calls its listener.
        */
       protected void onPostExecute(FOLLOW_STATUS result) {
           super.onPostExecute(result);
           FollowListener cb = followListenerRef.get();
           if (cb != null) {
               cb.onFollowResult(result, e);
           }
       }
   }

	private class LikedStreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The signed-in user's id is read once, when the adapter is built; rows for that user get
         * no follow button.
         */
        private final String mUserObjectID = ParseUser.getCurrentUser().getObjectId();
		private final LikedStream mLikedStream;
		private final LayoutInflater mInflater;

		public LikedStreamAdapter(LikedStream likedStream) {
			mLikedStream = likedStream;
			mInflater = getLayoutInflater();
		}

        /**
         * Returns null for any type other than the two that getItemViewType produces.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = null;
            RecyclerView.ViewHolder retValue = null;
            switch (viewType) {
                case ROW_TYPE_TRACKER:
                    view = mInflater.inflate(R.layout.liker_row_item, null);
                    retValue = new ViewHolder(view);
                    break;
                case ROW_TYPE_LOADING:
                    view = mInflater.inflate(R.layout.tracker_row_loading, null);
                    retValue = new ViewHolderLoading(view);
                    break;
            }
            return retValue;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // bottom
            if (position == mLikedStream.size()) {
                // Binding the footer row fetches the next 100 likers. If the callback reports
                // actual == -1, the total drops to the loaded size and the footer disappears. For
                // example, with a total of 250 and 200 loaded there are 201 items; if the stream
                // ends at 230, mTotalCount becomes 230 and the count becomes 230. Every rebind of
                // the footer issues another more call.
                mLikedStream.more(100, new Stream.Callback() {
                    @Override
                    public void done(int count, int actual, Exception e) {
                        if (actual == -1) {
                            mTotalCount = mLikedStream.size();
                        }
                        notifyDataSetChanged();
                    }
                });
            }

            final int type = holder.getItemViewType();

            switch(type) {
                case ROW_TYPE_TRACKER:
                    // Position is below mLikedStream.size() here, because only the footer position
                    // has the loading type.
                    final UserActivity userActivity = mLikedStream.get(position);
                    final ParseUser userObj = userActivity.getUser();

                    if(userObj != null) {
                        ParseFile picture = userObj.getParseFile("picture");
                        String userName = userObj.getUsername();
                        ((ViewHolder) holder).mUserNameTextView.setText(userName);

                        Date time = userActivity.getUpdatedAt();
                        if (time != null) {
                            ((ViewHolder) holder).mTimeStampTextView
                                    .setText(Utils.formatTimeAgo(time));
                        }

                        // With no picture a null URL is passed, so the default small profile
                        // drawable is shown.
                        if (picture != null) {
                            CloudManager.setCircularImageWithGlide(ViewLikesActivity.this
                                    , picture.getUrl()
                                    , R.drawable.default_profile_pic_small
                                    , ((ViewHolder) holder).mAvatarImageView);
                        } else {
                            CloudManager.setCircularImageWithGlide(ViewLikesActivity.this
                                    , null
                                    , R.drawable.default_profile_pic_small
                                    , ((ViewHolder) holder).mAvatarImageView);
                        }

                        ((ViewHolder) holder).view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utils.trackThisEventWithGA(ViewLikesActivity.this, getString(R.string.ga_category_view_likers),
                                        getString(R.string.ga_action_click),
                                        getString(R.string.ga_label_list_item));
                                CoPhotoApplication.startViewProfileActivity(ViewLikesActivity.this, userObj, false);
                            }
                        });

                        // The user's own row gets an empty button with no click action.
                        if (userObj.getObjectId().equals(mUserObjectID)) {
                            ((ViewHolder) holder).mTrackButton.setImageDrawable(null);
                            ((ViewHolder) holder).mTrackButton.setOnClickListener(null);
                        } else {
                            // The button state comes from the status stored for this position in
                            // the stream, so it survives view recycling.
                            updateTrackButton( ((ViewHolder) holder).mTrackButton
                                    , mLikedStream.getTrackerStatus(position), userObj, position );
                        }
                    } else {
                        ((ViewHolder) holder).mTrackButton.setImageDrawable(null);
                        ((ViewHolder) holder).mTrackButton.setOnClickListener(null);
                    }

                    break;
                case ROW_TYPE_LOADING:
                    break;
            }
        }

        // status: 0 = following, -1 = follow requested, -2 = not following
        private void updateTrackButton(final ImageView trackButton, final int status, final ParseUser user, final int position) {

            // Status 0 is following. A tap unfollows right away on the calling thread, redraws the
            // button as not following, and stores -2 so a later rebind shows the same state. An
            // exception leaves the row as it was.
            if (status == 0) {
                CloudManager.setCircularImageWithGlide(ViewLikesActivity.this
                        ,null
                        ,R.drawable.notif_follow_accept
                        ,trackButton);
                trackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.trackThisEventWithGA(ViewLikesActivity.this, getString(R.string.ga_category_view_likers),
                                getString(R.string.ga_action_click),
                                getString(R.string.ga_label_untrack));
                        try {
                            ParseDao.unfollowUser(user);
                            updateTrackButton(trackButton, -2, user, position);
                            mLikedStream.setTrackerStatus(position, -2);
                        } catch (ParseException | CamoPhotoException e) {
                            Dlog.e(CLASS_NAME + ".updateTrackButton()", "Exception: " + e.getMessage(), DEBUG_THIS);
                        }
                    }
                });
            } else if (status == -1) {
                // Status -1 is follow requested. A tap only logs the event and changes no state.
                CloudManager.setCircularImageWithGlide(ViewLikesActivity.this
                        ,null
                        ,R.drawable.notif_requesting_track
                        ,trackButton);
                trackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.trackThisEventWithGA(ViewLikesActivity.this, getString(R.string.ga_category_view_likers),
                                getString(R.string.ga_action_click),
                                getString(R.string.ga_label_track));
                    }
                });
            } else if (status == -2) {
                // Status -2 is not following. Signed-in accounts start a follow task, and
                // anonymous guest users are prompted to sign up instead.
                CloudManager.setCircularImageWithGlide(ViewLikesActivity.this
                        ,null
                        ,R.drawable.notif_follow_request
                        ,trackButton);
                trackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                            track(user, trackButton, position);
                        } else {
                            Utils.promptGuestForSignUp(ViewLikesActivity.this, "View Likes Follow User");
                        }
                    }
                });
            } else {
                // Any other status leaves the button empty and without a click action.
                trackButton.setImageDrawable(null);
                trackButton.setOnClickListener(null);
            }
        }
        
        /**
         * Cancels any pending follow, shows the blocking overlay, and runs a new TrackTask for
         * this user. The listener updates both the button and the stream at the position captured
         * when the row was bound.
         */
        private void track(final ParseUser user,final ImageView trackButton, final int position) {
            if (mTrackTask != null) {
                mTrackTask.cancel(true);
                mTrackTask = null;
            }
            mProgress.setVisibility(View.VISIBLE);
            mTrackTask = new TrackTask(new FollowListener() {
                @Override
                public void onFollowResult(FOLLOW_STATUS result, Exception exception) {
                    // Any other result than FOLLOWING shows the row as requested (-1); a failed
                    // task leaves the row as it was.
                    if (result == FOLLOW_STATUS.FOLLOWING) {
                        updateTrackButton(trackButton, 0, user, position);
                        mLikedStream.setTrackerStatus(position, 0);
                    } else if (exception == null) {
                        updateTrackButton(trackButton, -1, user, position);
                        mLikedStream.setTrackerStatus(position, -1);
				    }
                    mProgress.setVisibility(View.INVISIBLE);
                }
            });
            // The overlay is hidden only in the listener, so it stays up until this task posts its
            // result.
            mTrackTask.execute(user);
        }

        /**
         * Adds one footer slot while fewer likers are loaded than mTotalCount. For example, total
         * 250 with 100 loaded gives 101; total 100 with 100 loaded gives 100. An empty stream
         * gives 0 whatever the total, so no footer shows before the first sync.
         */
        @Override
        public int getItemCount() {
            if (mLikedStream.size() == 0) {
                return 0;
            } else {
                return mLikedStream.size() + ((mTotalCount > mLikedStream.size()) ? 1 : 0);
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position){
            // Only the slot just past the loaded likers is the loading row.
            return position == mLikedStream.size() ? ROW_TYPE_LOADING : ROW_TYPE_TRACKER;
        }

        public class ViewHolderLoading extends RecyclerView.ViewHolder {

            public ViewHolderLoading(View v) {
                super(v);
            }
        }

        /**
         * Caches the row's views once so binding needs no lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public View view;
            public ImageView mAvatarImageView;
            public TextView mUserNameTextView;
            public TextView mTimeStampTextView;
            public ImageView mTrackButton;

            public ViewHolder(View itemView) {
                super(itemView);

                view = itemView;
                mAvatarImageView = (ImageView) itemView.findViewById(R.id.ivProfilePhoto);
                mUserNameTextView = (TextView) itemView.findViewById(R.id.tvUserName);
                mTimeStampTextView = (TextView) itemView.findViewById(R.id.tvTime);
                mTrackButton = (ImageView) itemView.findViewById(R.id.ivTrackButton);
            }
        }
    }
}
