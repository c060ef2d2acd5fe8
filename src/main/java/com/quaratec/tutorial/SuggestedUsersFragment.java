/*
 * Lets a new user pick from a list of suggested accounts to follow. When the view is created, the
 * ids are read from the Parse remote config key "suggestedUserIds" and the matching users are
 * fetched. The user list and a per-position opt-out map are then stored together so the adapter
 * can draw them. The adapter's toggles only write to that map. The follows themselves happen when
 * trackSelectedUsers gathers every position not opted out and hands those users to a background
 * task, whose completion callback runs on the main thread. The finish button, made visible here
 * only when the tutorial flag is off, ties these steps together and then opens home.
 */
package com.quaratec.tutorial;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.navigation.Navigator;
import com.quaratec.parse.ParseDao;
import com.quaratec.utility.CamoPhotoException;
import com.quaratec.utility.ConnectionUtils;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.FlavorConstants;
import com.quaratec.utility.Utils;
import com.parse.ConfigCallback;
import com.parse.FindCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SuggestedUsersFragment extends Fragment {
    public static final boolean DEBUG_THIS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;
    /**
     * Used as the prefix of the tags passed to Dlog, with DEBUG_THIS passed as its flag.
     */
    public static final String CLASS_NAME = SuggestedUsersFragment.class.getName();
    public static final String TAG = "SuggestedUsersFragment";

    private RecyclerView mTrackersList;
    private View mProgress;
    /**
     * Null until the user query succeeds; the finish button, getItemCount and trackSelectedUsers
     * all treat null as nothing loaded.
     */
    private List<ParseUser> mSuggestedUsers;
    /**
     * Keyed by adapter position: true means the user at that position will not be followed, and a
     * missing entry counts as followed. It is replaced with an empty map whenever mSuggestedUsers
     * is set, so both refer to the same positions.
     */
    private SparseArray<Boolean> mDontTrack;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Utils.trackThisFragmentWithGA(getActivity(), this);
        View v = inflater.inflate(R.layout.fragment_trackers, container, false);
        final AppCompatActivity act = (AppCompatActivity) getActivity();
        Toolbar t = (Toolbar) v.findViewById(R.id.toolbar);

        // The toolbar becomes the action bar only while the fragment has a host activity.
        if(act != null) {
            act.setSupportActionBar(t);
            Utils.initActionBar(act, false, "Suggested Users", false);
        }

        mTrackersList = (RecyclerView) v.findViewById(R.id.lvTrackersList);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mTrackersList.setLayoutManager(llm);
        mTrackersList.setHasFixedSize(true);
        mProgress = v.findViewById(R.id.flProgress);
        // Swallow clicks while the progress overlay is shown
        mProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Initialize the finish button. This is visible only if the tutorial is not enabled.
        if (FlavorConstants.TUTORIAL_ENABLED == false) {
            View finishBtn = v.findViewById(R.id.suggested_finish);
            finishBtn.setVisibility(View.VISIBLE);

            finishBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.trackThisEventWithGA(getActivity(),
                            getString(R.string.ga_category_suggested_users),
                            getString(R.string.ga_action_click),
                            getString(R.string.ga_label_finish));
                    final Navigator navigator = new Navigator();
                    // Follows the users left selected, then opens a fresh home in place of the
                    // one hosting this list.
                    if (mSuggestedUsers == null) {
                        // No list is loaded yet, because it is still loading or the fetch failed,
                        // so there is nothing to follow.
                        navigator.navigateToHome(getActivity(), true);
                    } else {
                        // Navigation waits for the follow task, because the callback is only run
                        // from its onPostExecute.
                        trackSelectedUsers(new Runnable() {
                            @Override
                            public void run() {
                                navigator.navigateToHome(getActivity(), true);
                            }
                        });
                    }
                }
            });
        }

        // The adapter is attached while empty; getItemCount returns 0 until the query callback
        // fills mSuggestedUsers and calls notifyDataSetChanged.
        mTrackersList.setAdapter(new SimpleTrackerAdapter());
        // The overlay stays up until one of the callbacks below hides it.
        mProgress.setVisibility(View.VISIBLE);

        // Access internet to retrieve the suggested user list from Parse.
        if(ConnectionUtils.isConnectedToInternet(getActivity().getApplicationContext())) {
            ParseConfig.getInBackground(new ConfigCallback() {
                @Override
                public void done(ParseConfig parseConfig, ParseException e) {
                    // The fragment may be detached by the time the config arrives; getActivity()
                    // is then null and the result is dropped.
                    if(getActivity() != null && e == null) {
                        // A missing key yields an empty array and so an empty id list.
                        JSONArray suggestedIds = parseConfig.getJSONArray("suggestedUserIds", new JSONArray());
                        List<String> querySuggestedIds = new ArrayList<>();
                        for(int i = 0; i < suggestedIds.length(); i++) {
                            try {
                                querySuggestedIds.add(suggestedIds.getString(i));
                            } catch (JSONException e1) {
                                Dlog.e(CLASS_NAME + ".getInBackground()",
                                        "Exception: " + e1.getMessage(), DEBUG_THIS);
                            }
                        }

                        ParseQuery<ParseUser> listQuery = ParseUser.getQuery();
                        // One query covers all ids, and ids with no matching user are simply
                        // absent, so row positions follow the result list rather than the config
                        // array.
                        listQuery.whereContainedIn("objectId", querySuggestedIds);
                        listQuery.findInBackground(new FindCallback<ParseUser>() {
                            @Override
                            public void done(List<ParseUser> objects, ParseException e) {
                                if(getActivity() != null && e == null && objects != null) {
                                    mSuggestedUsers = objects;
                                    // A fresh empty map means every user starts out selected for
                                    // following.
                                    mDontTrack = new SparseArray<>(objects.size());
                                    mTrackersList.getAdapter().notifyDataSetChanged();
                                    mProgress.setVisibility(View.INVISIBLE);
                                } else if (getActivity() != null && e != null) {
                                    mProgress.setVisibility(View.INVISIBLE);
                                    Utils.showErrorMsgDialog(getActivity(), e.getMessage());
                                }
                            }
                        });

                    } else if (getActivity() != null) {
                        mProgress.setVisibility(View.INVISIBLE);
                        Utils.showErrorMsgDialog(getActivity(), e.getMessage());
                    }
                }
            });
        }
        else {
            mProgress.setVisibility(View.INVISIBLE);
            Utils.showNoInternetDialog(getActivity());
        }

        return v;
    }

    /**
     * Shows mSuggestedUsers with a per-row toggle that writes to mDontTrack. The tracking itself
     * is left to trackSelectedUsers.
     */
    private class SimpleTrackerAdapter extends RecyclerView.Adapter<SimpleTrackerAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView mAvatarImageView;
            public TextView mUserNameTextView;
            public TextView mFullNameTextView;
            public ImageView mTrackButton;

            public ViewHolder(View itemView) {
                super(itemView);
                mAvatarImageView = (ImageView) itemView.findViewById(R.id.ivProfilePhoto);
                mUserNameTextView = (TextView) itemView.findViewById(R.id.tvUserName);
                mFullNameTextView = (TextView) itemView.findViewById(R.id.tvFullName);
                mTrackButton = (ImageView) itemView.findViewById(R.id.ivTrackButton);
            }
        }

        private final String mUserObjectID;

        public SimpleTrackerAdapter() {
            // Read once when the adapter is built in onCreateView, so a logged-in Parse user must
            // exist by then, since getCurrentUser returns null otherwise.
            mUserObjectID = ParseUser.getCurrentUser().getObjectId();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = null;

            v = getActivity().getLayoutInflater().inflate(R.layout.follower_row_item, null);

            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        /**
         * Draws the toggle for one row and installs a listener that flips mDontTrack at that
         * position and calls this method again, so the icon and the listener always match the
         * stored state. Example: position 2 with no entry is active and shows the accept icon; a
         * click stores true and redraws with the request icon, and the next click stores false and
         * restores the accept icon.
         */
        private void updateTrackButton(final ImageView track, final int position) {
            track.getContext().getApplicationContext();
            // A missing or false entry means the user will be followed.
            Boolean active = mDontTrack.get(position) == null || !mDontTrack.get(position);
            if(active) {
                CloudManager.setCircularImageWithGlide(getActivity(),
                        null,
                        R.drawable.notif_follow_accept,
                        track);
                track.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.trackThisEventWithGA(getActivity(),
                                getString(R.string.ga_category_suggested_users),
                                getString(R.string.ga_action_click),
                                getString(R.string.ga_label_untrack));
                        mDontTrack.put(position, true);
                        SimpleTrackerAdapter.this.updateTrackButton(track, position);
                    }
                });
            } else {
                CloudManager.setCircularImageWithGlide(getActivity(),
                        null,
                        R.drawable.notif_follow_request,
                        track);
                track.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.trackThisEventWithGA(getActivity(),
                                getString(R.string.ga_category_suggested_users),
                                getString(R.string.ga_action_click),
                                getString(R.string.ga_label_track));
                        mDontTrack.put(position, false);
                        SimpleTrackerAdapter.this.updateTrackButton(track, position);
                    }
                });
            }
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            final ParseUser user = mSuggestedUsers.get(position);
            if(user != null) {
                final ParseFile profilePic = user.getParseFile("picture");
                String name = user.getUsername();
                holder.mUserNameTextView.setText(name);
                // Only the username is shown; the full-name view is hidden on every row.
                holder.mFullNameTextView.setVisibility(View.GONE);

                if (profilePic != null) {
                    CloudManager.setCircularImageWithGlide(getActivity(),
                            profilePic.getUrl(),
                            R.drawable.default_profile_pic_small,
                            holder.mAvatarImageView);
                } else {
                    // Without a picture file, a null URL is passed so that the default drawable is
                    // shown.
                    CloudManager.setCircularImageWithGlide(getActivity().getApplicationContext(),
                            null,
                            R.drawable.default_profile_pic_small,
                            holder.mAvatarImageView);
                }

                // The toggle is recomputed from mDontTrack on every bind, so a recycled view shows
                // the state of its new position.
                updateTrackButton(holder.mTrackButton, position);
            }
            else {
                holder.mTrackButton.setImageDrawable(null);
            }

        }

        @Override
        public int getItemCount() {
            // Zero rows are shown before the query has succeeded.
            return mSuggestedUsers == null ? 0 : mSuggestedUsers.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

    }

    /**
     * Follows each user in the given list off the main thread, then runs the callback. Being
     * static, it reaches the fragment only through the Runnable it is given.
     */
    private static class TrackTask extends AsyncTask<List<ParseUser>, Void, Void> {
        /**
         * Holds the failure that ended the loop; users after the failing one are not followed, yet
         * onComplete still runs.
         */
        private Exception e;
        private final Runnable mOnComplete;

        public TrackTask(Runnable onComplete) {
            mOnComplete = onComplete;
        }

        @Override
        protected Void doInBackground(final List<ParseUser>... args) {
            // Called with no list at all, the task records an error instead of following anyone.
            if(args.length < 1) {
                this.e = new Exception("follow task: incomplete argument list");
            } else {
                try {
                    for(ParseUser u : args[0]) {
                        ParseDao.followUser(u);
                    }
                } catch (final ParseException | CamoPhotoException e) {
                    this.e = e;
                    Dlog.e(CLASS_NAME + ".TrackTask()",
                            "follow user e=" + e.getMessage(), DEBUG_THIS);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            // onPostExecute runs on the main thread, so the callback may navigate.
            if(mOnComplete != null) {
                mOnComplete.run();
            }
        }

    }

    /**
     * Collects every position not opted out: with 3 users and mDontTrack holding {1: true}, users
     * 0 and 2 are followed. An empty selection still runs the task and the callback. If nothing
     * has loaded, the method returns without running onComplete.
     */
    public void trackSelectedUsers(Runnable onComplete) {
        List<ParseUser> toTrack = new ArrayList<>();
        if(mSuggestedUsers != null) {
            for (int i = 0; i < mSuggestedUsers.size(); i++) {
                // The default of false treats positions that were never toggled as selected.
                if (!mDontTrack.get(i, false)) {
                    toTrack.add(mSuggestedUsers.get(i));
                }
            }
            // The overlay swallows clicks, so the list can't be changed while the task runs.
            mProgress.setVisibility(View.VISIBLE);
            new TrackTask(onComplete).execute(toTrack);
        }
    }

    @Override
    public void onDestroy() {
        Dlog.d(CLASS_NAME + " .onDestroy()", "onDestroy", DEBUG_THIS);

        super.onDestroy();
    }

}
