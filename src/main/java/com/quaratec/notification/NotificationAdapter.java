/*
 * Feeds a RecyclerView with notification rows built from a Parse-backed news stream, either social
 * or forum notifications depending on a constructor flag. setStream clears the list and splits the
 * stream into invite rows and all other rows, with a placeholder separator object between the two
 * groups. It sorts each group newest first and starts a background query of the current user's
 * track and invite rows to fill a map of follow states. Binding fetches each row's object, and the
 * inner view holder picks text, photos and buttons by the row's "type" field, wiring click spans
 * and buttons that open profiles, media comments or forum threads. Follow buttons start a
 * background task whose result updates the shared state map, and also the holder if it still shows
 * the same user. Binding the second-to-last row asks the fragment for more rows when the last
 * setStream received a full page.
 */
package com.quaratec.notification;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.activities.ForumThreadActivity;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.NewsStream;
import com.quaratec.cloud.User;
import com.quaratec.cloud.UserActivity;
import com.quaratec.listeners.FollowListener;
import com.quaratec.parse.ParseDao;
import com.quaratec.utility.CamoPhotoException;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.FontUtil;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.GlideCircleTransform;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a single list, mNotificationList, that mixes real notification objects with a placeholder
 * separator object; indices in that list are the adapter positions.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
    public static String CLASS_NAME = NotificationAdapter.class.getSimpleName();
    public static boolean DEBUG_THIS = false, DEBUG_METHOD_CALLS = false;
    private NewsStream mNewsStream;
    /**
     * Switches the wording, the profile opened from the name ("creator" instead of "user") and the
     * target of media taps, which opens a forum thread instead of media comments.
     */
    private boolean mForumNotifications = false;
    /**
     * True when the last setStream call received at least a full query page; onBindViewHolder
     * reads it to decide whether to request the next page.
     */
    private boolean mHasMore = false;
    /**
     * Returned by getItemViewType for the separator row; onCreateViewHolder ignores the type, so
     * the separator is inflated from the same row layout as the items.
     */
    final int TYPE_SEPARATOR = -1;
    final int TYPE_ITEM = -2;
    /**
     * Also used as an offset: with 30 rows and mHasMore set, binding position 28 (30 - 2) triggers
     * loading more.
     */
    final int VIEW_COUNT = 2;
    /**
     * Follow states stored in mTrackStatus and in the holder's mCurrentFolowStatus; TrackTask
     * reads them as the state a tap changes from.
     */
    private final int STATUS_FOLLOWING = 0;
    private final int STATUS_REQUEST = -1;
    private final int STATUS_NOT_FOLLOWING = -2;
    /**
     * Index of the separator placeholder in mNotificationList. The starting value matches no real
     * position, so no row is a separator until addSeparator runs; accepting or rejecting an invite
     * moves it up by one.
     */
    int separatorPosition = -10;
    /**
     * Maps a user's objectId to a follow state. It is filled by getTrackingStatusForUsers and by
     * each follow result and is only ever put into, so entries persist across setStream calls and
     * are read by every bind of a track row.
     */
    private Map<String, Integer> mTrackStatus = new HashMap<>();
    List<ParseObject> mNotificationList;
    /**
     * Held weakly so the adapter does not keep the fragment alive; every use calls get() to reach
     * the activity, strings or the next-page request.
     */
    private WeakReference<FragmentNews> mFragment;
    LayoutInflater mInflater;


    /**
     * Takes the inflater from the fragment's activity, so the fragment must be attached when the
     * adapter is built.
     */
    public NotificationAdapter(FragmentNews fragment, boolean forumNotifications) {
        mFragment = new WeakReference<FragmentNews>(fragment);
        mNotificationList = new ArrayList<>();

        mInflater = LayoutInflater.from(fragment.getActivity());
        mForumNotifications = forumNotifications;
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Every view type, the separator included, uses the same row layout; the inflater comes
        // from the fragment's current context.
        View view = FontUtil.inflate(LayoutInflater.from(mFragment.get().getContext()), R.layout.my_notification_row_item, parent, false);
        NotificationViewHolder holder = new NotificationViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        // Fires each time that row is bound while mHasMore is true, so scrolling back and forth
        // over it can request the next page again.
        if (mHasMore && position == getItemCount() - VIEW_COUNT) {
            // load more
            mFragment.get().getMoreNotifications();
        }

        ParseObject item;
        try {
            // Loads the row's data from Parse if it is not yet loaded; on failure the holder is
            // not rebound and the error is printed only in debug builds.
            item = mNotificationList.get(position).fetchIfNeeded();
        } catch (Exception e) {
            if (BuildConfig.DEBUG_MODE) e.printStackTrace();
            return;
        }
        holder.setUpNotificationViewHolder(item);
    }

    /**
     * Replaces the whole list with the rows of the stream and refreshes the view. A null stream
     * keeps the current rows but still updates mHasMore and refreshes. Exceptions while building
     * the list are logged, and the rows added before the failure stay.
     */
    public void setStream(NewsStream stream, int added, int total) {
        // A full page of 30 or more means another page may exist. For example, 30 rows added sets
        // this true and 29 sets it false.
        mHasMore = added >= FragmentNews.QUERY_ROW_LIMIT;
        mNewsStream = stream;
        if (stream != null) {
            clearData();
            try {
                addStreamToList(stream);
            } catch (IllegalArgumentException e) {
                Dlog.e(CLASS_NAME + ".setStream()", "IllegalArgumentException: " + e.getMessage(), DEBUG_THIS);
            } catch (Exception e) {
                Dlog.e(CLASS_NAME + ".setStream()", "Exception: " + e.getMessage(), DEBUG_THIS);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Builds mNotificationList in up to three blocks: invites, then the separator if any invite
     * exists, then all other types, each block sorted newest first. For a stream [track, invite,
     * like, invite] the list becomes [invite, invite, separator, track, like] before sorting, with
     * separatorPosition 2. The follow-state query is started first and fills mTrackStatus later.
     */
    private int addStreamToList(NewsStream stream) {
        int streamSize = stream.size();
        List<ParseObject> follows = new ArrayList<ParseObject>();
        List<ParseObject> notifications = new ArrayList<ParseObject>();
        List<ParseUser> users = new ArrayList<ParseUser>();
        // Rows already in the list are skipped; after clearData in setStream this is 0, so the
        // whole stream is read.
        int startPos = mNotificationList.size();
        for (int i = startPos; i < streamSize; i++) {
            ParseObject feedItem = stream.get(i);
            // Every row that is not an invite goes to the notification block, track rows included;
            // track rows are also collected below for the follow-state query.
            if (feedItem.getString("type").equals("invite")) {
                follows.add(feedItem);
            } else {
                notifications.add(feedItem);
            }
            // check following status for track notifications
            if (feedItem.getString("type").equals("track")) {
                ParseUser u = feedItem.getParseUser("user");
                users.add(u);
            }
        }

        // Runs in the background; its callback rebinds all rows when the states arrive, so until
        // then track buttons show the map's older state or "not following".
        getTrackingStatusForUsers(users);
        // The separator is added only when invites exist, so a stream without invites has no
        // separator row from this call.
        if (follows.size() > 0) {
            addFollowRequests(follows);
            addSeparator();
        }
        if (notifications.size() > 0) {
            addNotificationRequests(notifications);
        }

        // The invites and the other notifications are each sorted on their own side of the
        // separator, so separatorPosition still points at it after the sort.
        Comparator<ParseObject> newestFirst = new Comparator<ParseObject>() {
            @Override
            public int compare(ParseObject lhs, ParseObject rhs) {
                try {
                    // Sorts newest first by updatedAt. If lhs was updated at 1000 ms and rhs at
                    // 2000 ms, the result is 1, so lhs goes after rhs. Equal times give 0.
                    return rhs.fetchIfNeeded().getUpdatedAt().compareTo(lhs.fetchIfNeeded().getUpdatedAt());
                } catch (Exception e){
                    Dlog.e(CLASS_NAME + ".addStreamToList()", "Exception: " + e.getMessage(), DEBUG_THIS);
                }
                // A failed fetch makes the pair compare as equal, leaving their relative order to
                // the sort.
                return 0;
            }
        };
        // With 2 invites and 3 other rows in a 6-row list, these two calls sort indices 0–1 and
        // 3–5, leaving the separator at index 2.
        Collections.sort(mNotificationList.subList(0, follows.size()), newestFirst);
        Collections.sort(mNotificationList.subList(mNotificationList.size() - notifications.size(), mNotificationList.size()), newestFirst);
        return streamSize;
    }

    /**
     * Asks Parse for the current user's invite and track rows whose "person" is one of the given
     * users, with the person included so its objectId is available. The result is capped at one
     * row per listed user.
     */
    private void getTrackingStatusForUsers(List<ParseUser> users) {
        ParseQuery<UserActivity> followCheck = ParseQuery.getQuery(UserActivity.class);
        followCheck.whereContainedIn("type", Arrays.asList("invite", "track"));
        followCheck.whereEqualTo("user", ParseUser.getCurrentUser());
        followCheck.include("person");
        followCheck.whereContainedIn("person", users);
        followCheck.setLimit(users.size());
        followCheck.findInBackground(new FindCallback<UserActivity>() {
            @Override
            public void done(List<UserActivity> list, ParseException e) {
                // When no list arrives, the map and the rows stay as they were.
                if (list != null) {
                    for (UserActivity a : list) {
                        ParseUser user = a.getPerson();
                        if (user != null) {
                            String objectId = user.getObjectId();
                            if (TextUtils.equals(a.getType(), "track")) {
                                // If a person has both an invite and a track
                                // row, the last one in the result wins.
                                mTrackStatus.put(objectId, STATUS_FOLLOWING);
                            } else if (TextUtils.equals(a.getType(), "invite")) {
                                mTrackStatus.put(objectId, STATUS_REQUEST);
                            } else {
                                mTrackStatus.put(objectId, STATUS_NOT_FOLLOWING);
                            }
                        }
                    }
                    // Rebinds every row so track rows read the new states from mTrackStatus.
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Appends without sorting; addStreamToList sorts the block afterwards.
     */
    public void addFollowRequests(List<ParseObject> list) {
        mNotificationList.addAll(list);
    }

    public void clearData() {
        mNotificationList.clear();
    }

    /**
     * Records the separator's index as the current list size, then appends an unsaved placeholder
     * object in that slot. It must run after the invites are added and before the other
     * notifications.
     */
    public void addSeparator() {
        separatorPosition = mNotificationList.size();
        mNotificationList.add(new ParseObject("dummy"));
    }

    public void addNotificationRequests(List<ParseObject> list) {
        mNotificationList.addAll(list);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        int initalSize = mNotificationList.size();
        return initalSize;
    }

    @Override
    public int getItemViewType(int position) {
        // Compares against the single stored index; the type does not change inflation, but
        // RecyclerView keeps separator and item views in separate recycling pools.
        if (separatorPosition == position)
            return TYPE_SEPARATOR;
        else
            return TYPE_ITEM;
    }

    /**
     * Styles a message whose first word is the user name. The part before the first space is grey,
     * bold and opens the profile; the rest forwards taps to the media listener if one is given.
     * For "user1 liked your photo", indexOf(' ') is 5, so the name span covers 0–5 and the media
     * span 5–22. Text without a space comes back unstyled, and a name containing a space is styled
     * only up to that space.
     */
    public SpannableString getStyledText(final String textToBeStyled, final View.OnClickListener mediaClickListener, final ParseObject newsItem) {
        SpannableString styledString = new SpannableString(textToBeStyled);
        int endOfUserName = textToBeStyled.indexOf(' ');

        if (endOfUserName != -1) {
            styledString.setSpan(new ForegroundColorSpan(Color.parseColor("#686766")), 0, endOfUserName, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledString.setSpan(new StyleSpan(Typeface.BOLD), 0, endOfUserName, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledString.setSpan(new NonUnderlinedClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Opens the profile of the name shown: "creator" on forum rows, else "user".
                    ParseUser uploader = newsItem.getParseUser(mForumNotifications ? "creator" : "user");
                    if (uploader != null)
                        CoPhotoApplication.startViewProfileActivity(mFragment.get().getActivity(), uploader, false);
                }
            }, 0, endOfUserName, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Invite and track rows pass null here, so on them only the name is clickable.
            if (mediaClickListener != null) {
                styledString.setSpan(new NonUnderlinedClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        mediaClickListener.onClick(widget);
                    }
                }, endOfUserName, textToBeStyled.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return styledString;
    }

    /**
     * Keeps the bound Parse object, its users and its follow state in fields. The click listeners
     * are created once per holder and act on whichever row was bound last.
     */
    class NotificationViewHolder extends RecyclerView.ViewHolder {
        private ParseObject mParseObject;
        /**
         * Follow state the track button currently shows. A tap passes it to TrackTask as the state
         * to change from, and a failed task restores the button to it.
         */
        private int mCurrentFolowStatus;
        /**
         * Modes for showHideViews. SHOW_FOLLOW has the same value as STATUS_FOLLOWING, which is
         * the value showHideViews tests for the follow layout.
         */
        private final int SHOW_OTHERS = -1;
        private final int SHOW_FOLLOW = 0;
        private final int SHOW_INVITE = 1;
        private String mActivityType;
        private User mUser;
        private ParseUser mForumUser;
        private View.OnClickListener unfollowUserClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the listener blocks repeated taps until a result for this user calls
                // updateFollowButton, which sets a listener again.
                ivTrack.setOnClickListener(null);
                // Shows the not-following icon right away, before the server answers.
                CloudManager.setCircularImageWithGlide(mFragment.get().getActivity(), null, R.drawable.notif_follow_request, ivTrack);
                followUnfollowUser(mCurrentFolowStatus);
                Utils.trackThisEventWithGA(mFragment.get().getActivity(), mFragment.get().getString(R.string.ga_category_social_notifications), mFragment.get().getString(R.string.ga_action_click), mFragment.get().getString(R.string.ga_label_untrack));

            }
        };
        private View.OnClickListener followUserClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivTrack.setOnClickListener(null);
                // A private account gets the pending-request icon and a public one the following
                // icon; both are shown before the server answers, and the result then sets the
                // final icon.
                if (mUser.isPrivate()) {
                    CloudManager.setCircularImageWithGlide(mFragment.get().getActivity(), null, R.drawable.notif_requesting_track, ivTrack);
                } else {
                    CloudManager.setCircularImageWithGlide(mFragment.get().getActivity(), null, R.drawable.notif_follow_accept, ivTrack);
                }

                followUnfollowUser(mCurrentFolowStatus);
            }
        };

        private View.OnClickListener undoFollowRequestClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivTrack.setOnClickListener(null);
                // Cancelling a pending request goes through the unfollow path, since TrackTask
                // treats STATUS_REQUEST and STATUS_FOLLOWING alike.
                CloudManager.setCircularImageWithGlide(mFragment.get().getActivity(), null, R.drawable.notif_follow_request, ivTrack);
                followUnfollowUser(mCurrentFolowStatus);
                Utils.trackThisEventWithGA(mFragment.get().getActivity(), mFragment.get().getString(R.string.ga_category_social_notifications), mFragment.get().getString(R.string.ga_action_click), mFragment.get().getString(R.string.ga_label_track));

            }
        };
        private TextView tvNotificationText, tvNotificationTime;
        private ParseImageView ivUserPhoto, ivNotificationPhoto;

        private ImageView ivYes, ivNo, ivTrack;
        /**
         * Accepts the invite on the server and keeps the row as a regular notification; if
         * acceptTracker throws, the list is left untouched.
         */
        View.OnClickListener addNotificationOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackThisEventWithGA(mFragment.get().getActivity(), mFragment.get().getString(R.string.ga_category_social_notifications), mFragment.get().getString(R.string.ga_action_click), mFragment.get().getString(R.string.ga_label_accept_tracker));
                try {
                    ParseDao.acceptTracker(mParseObject);

                    // Moves the row from the invite block to the top of the other block. With [i0,
                    // i1, S, n0] and separatorPosition 2, accepting i0 removes index 0 to give
                    // [i1, S, n0], inserts at 2 to give [i1, S, i0, n0], and the separator is now
                    // at 1.
                    ParseObject toArchive = mNotificationList.remove(getAdapterPosition());
                    mNotificationList.add(separatorPosition, toArchive);
                    separatorPosition--;
                    notifyDataSetChanged();
                } catch (CamoPhotoException e) {
                    if (BuildConfig.DEBUG_MODE) e.printStackTrace();
                }
            }
        };
        /**
         * Rejecting drops the invite row entirely; a failed rejectTracker leaves the list
         * unchanged.
         */
        View.OnClickListener removeNotificationOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackThisEventWithGA(mFragment.get().getActivity(), mFragment.get().getString(R.string.ga_category_social_notifications), mFragment.get().getString(R.string.ga_action_click), mFragment.get().getString(R.string.ga_label_reject_tracker));
                try {
                    ParseDao.rejectTracker(mParseObject);
                    mNotificationList.remove(getAdapterPosition());
                    // The removed invite lay above the separator, so the separator moved up by
                    // one.
                    separatorPosition--;
                    notifyDataSetChanged();
                } catch (CamoPhotoException e) {
                    if (BuildConfig.DEBUG_MODE) e.printStackTrace();
                }
            }
        };
        /**
         * Opens the creator's profile on forum rows and the user's profile on other rows, then
         * logs the tap under the matching category.
         */
        View.OnClickListener showNotificationOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String category;
                if (mForumNotifications) {
                    category = mFragment.get().getString(R.string.ga_category_forum_notifications);
                    CoPhotoApplication.startViewProfileActivity(mFragment.get().getActivity(), mForumUser, false);
                } else {
                    category = mFragment.get().getString(R.string.ga_category_social_notifications);
                    CoPhotoApplication.startViewProfileActivity(mFragment.get().getActivity(), mUser, false);
                }
                Utils.trackThisEventWithGA(mFragment.get().getActivity(), category, mFragment.get().getString(R.string.ga_action_click), mFragment.get().getString(R.string.ga_label_profile_icon));

            }
        };
        /**
         * Handles taps on the row's photo and on the message text after the name.
         */
        View.OnClickListener mediaClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mForumNotifications) {
                    Utils.trackThisEventWithGA(mFragment.get().getActivity(), mFragment.get().getString(R.string.ga_category_forum_notifications), mFragment.get().getString(R.string.ga_action_click), mFragment.get().getString(R.string.ga_label_list_item));
                    // The forum is fetched before the thread is handed over; a failed fetch is
                    // only printed, and the thread still opens.
                    ForumThread thread = (ForumThread) mParseObject.getParseObject("thread");
                    try {
                        thread.getForum().fetchIfNeeded();
                    } catch (ParseException e) {
                        if (BuildConfig.DEBUG_MODE) e.printStackTrace();
                    }
                    // pass the thread to the thread activity through the shared state
                    Intent intent = new Intent(mFragment.get().getActivity(), ForumThreadActivity.class);
                    // The thread object is stored in SharedState and only the returned key goes
                    // into the intent extra.
                    String key = SharedState.put(thread);
                    intent.putExtra("sharedStateKey", key);
                    mFragment.get().startActivity(intent);


                } else {

                    ParseObject mediaObject = mParseObject.getParseObject("media");
                    String activityId = null;
                    // For comment rows the notification object's own id is the activity id. Other
                    // types follow their "activity" pointer, fetched if needed, and keep null if
                    // it is missing or the fetch fails.
                    if (mActivityType.equals("comment")) {
                        activityId = mParseObject.getObjectId();
                    } else {
                        try {
                            ParseObject activityRef = (ParseObject) mParseObject.get("activity");
                            if (activityRef != null)
                                activityRef = activityRef.fetchIfNeeded();
                            if (activityRef != null)
                                activityId = activityRef.getObjectId();
                        } catch (ParseException e) {
                            Dlog.e(CLASS_NAME + ".getView()", "Exception: " + e.getMessage(), DEBUG_THIS);
                        }

                    }
                    // Only a Media object opens the comments screen and logs the event; a missing
                    // or other media object makes the tap do nothing.
                    if (mediaObject != null && mediaObject instanceof Media) {
                        Utils.trackThisEventWithGA(mFragment.get().getActivity(), mFragment.get().getString(R.string.ga_category_social_notifications), mFragment.get().getString(R.string.ga_action_click), mFragment.get().getString(R.string.ga_label_list_item));
                        CoPhotoApplication.gotoMediaComments(mFragment.get().getActivity(), (Media) mediaObject, activityId, -1);
                    }
                }

            }
        };
        public NotificationViewHolder(View convertView) {
            super(convertView);
            tvNotificationText = (TextView) convertView.findViewById(R.id.tvNotificationText);
            // LinkMovementMethod lets the ClickableSpans from getStyledText receive taps on the
            // text.
            tvNotificationText.setMovementMethod(LinkMovementMethod.getInstance());
            tvNotificationTime = (TextView) convertView.findViewById(R.id.tvNotificationTime);
            ivUserPhoto = (ParseImageView) convertView.findViewById(R.id.ivUserPhoto);
            ivNotificationPhoto = (ParseImageView) convertView.findViewById(R.id.ivNotoficationPhoto);
            ivYes = (ImageView) convertView.findViewById(R.id.ivYes);
            ivNo = (ImageView) convertView.findViewById(R.id.ivNo);
            ivTrack = (ImageView) convertView.findViewById(R.id.ivTrackButton);
        }

        /**
         * Set on media rows from whether the fetched media lacks a "highres" file; it selects the
         * video wording for the message.
         */
        private boolean mMediaVideo;

        /**
         * Rebinds every part of the row from the given object: profile photo, time, message text,
         * visible buttons and click listeners. A null object leaves the holder as it was.
         */
        public void setUpNotificationViewHolder(ParseObject parseObject) {
            if (parseObject != null) {
                mParseObject = parseObject;
                // Forum rows carry "creator" and other rows "user"; either may be null, and for
                // the photo and the name the user wins when both exist.
                mForumUser = mParseObject.getParseUser("creator");
                mUser = (User) mParseObject.getParseUser("user");

                try {
                    ParseFile photo = null;


                    // Fetching the user may go to the network; any failure in this block only
                    // skips the profile photo.
                    if (mUser != null) {
                        photo = mUser.fetchIfNeeded().getParseFile("picture");
                    } else if (mForumUser != null) {
                        photo = mForumUser.fetchIfNeeded().getParseFile("picture");
                    }

                    if (photo != null) {
                        Glide.with(mFragment.get().getActivity())
                                .load(photo.getUrl())
                                .placeholder(R.drawable.default_profile_pic_small)
                                .transform(new GlideCircleTransform(mFragment.get().getActivity()))
                                .into(ivUserPhoto);
                    } else {
                        Glide.with(mFragment.get().getActivity())
                                .load("")
                                .placeholder(R.drawable.default_profile_pic_small)
                                .transform(new GlideCircleTransform(mFragment.get().getActivity()))
                                .into(ivUserPhoto);
                    }
                } catch (Exception e) {
                    if (BuildConfig.DEBUG_MODE) e.printStackTrace();
                }

                // Falls back to "Unknown" when neither user is set.
                String userName = "Unknown";
                if (mUser != null) userName = mUser.getUsername();
                else if (mForumUser != null) userName = mForumUser.getUsername();

                Date time = mParseObject.getUpdatedAt();
                if (time != null) tvNotificationTime.setText(Utils.formatTimeAgo(time));

                // The type decides the layout: invite shows yes and no buttons, track shows the
                // follow button, the five media types show a thumbnail, and other types on forum
                // rows show the thread's first attachment.
                mActivityType = mParseObject.getString("type");
                if (mActivityType != null) {
                    if (mActivityType.equals("invite")) {
                        String message = String.format(mFragment.get().getString(R.string.fragment_news_notification_invite), userName);
                        tvNotificationText.setText(getStyledText(message, null, mParseObject));
                        showHideViews(SHOW_INVITE);
                    } else if (mActivityType.equals("track")) {
                        String message = String.format(mFragment.get().getString(R.string.fragment_news_notification_track), userName);
                        tvNotificationText.setText(getStyledText(message, null, mParseObject));
                        showHideViews(SHOW_FOLLOW);
                        // Without a user there is no one to follow, so the button is hidden.
                        if (mUser != null) {
                            String followId = mUser.getObjectId();
                            Integer followStatusCode = mTrackStatus.get(followId);
                            // Users missing from mTrackStatus, for example before the status query
                            // returns, are treated as not followed.
                            if (followStatusCode == null) {
                                followStatusCode = STATUS_NOT_FOLLOWING;
                            }
                            updateFollowButton(followStatusCode);
                        } else {
                            ivTrack.setVisibility(View.GONE);
                        }

                    }
                    if (mActivityType.equals("tag") || mActivityType.equals("comment") || mActivityType.equals("like") || mActivityType.equals("thumbsup") || mActivityType.equals("mention")) {

                        ParseObject mediaObject = mParseObject.getParseObject("media");
                        if (mediaObject != null) {
                            try {
                                // Fetches the media to read its thumbnail; a failed fetch is
                                // printed only in debug builds and the message is still built.
                                ParseFile photo = mediaObject.fetchIfNeeded().getParseFile("thumbnail");
                                // media without a high resolution file is a video
                                mMediaVideo = (mediaObject.getParseFile("highres") == null);
                                if (photo != null)
                                    Glide.with(mFragment.get().getActivity())
                                            .load(photo.getUrl())
                                            .into(ivNotificationPhoto);
                            } catch (ParseException e) {
                                if (BuildConfig.DEBUG_MODE) e.printStackTrace();
                            }
                        } else {
                            mMediaVideo = false;
                        }

                        // Each of the five types has a photo string and a video string, each
                        // formatted with the user name.
                        String message = "";
                        if (mMediaVideo){
                            switch (mActivityType) {
                                case "like":
                                    message = String.format(mFragment.get().getString(R.string.fragment_news_notification_video_like), userName);
                                    break;
                                case "comment":
                                    message = String.format(mFragment.get().getString(R.string.fragment_news_notification_video_comment), userName);
                                    break;
                                case "thumbsup":
                                    message = String.format(mFragment.get().getString(R.string.fragment_news_notification_video_comment_like), userName);
                                    break;
                                case "mention":
                                    message = String.format(mFragment.get().getString(R.string.fragment_news_notification_video_mention), userName);
                                    break;
                                case "tag":
                                    message = String.format(mFragment.get().getString(R.string.fragment_news_notification_video_tag), userName);
                                    break;
                            }
                        } else {
                            switch (mActivityType) {
                                case "like":
                                    message = String.format(mFragment.get().getString(R.string.fragment_news_notification_like), userName);
                                    break;
                                case "comment":
                                    message = String.format(mFragment.get().getString(R.string.fragment_news_notification_comment), userName);
                                    break;
                                case "thumbsup":
                                    message = String.format(mFragment.get().getString(R.string.fragment_news_notification_comment_like), userName);
                                    break;
                                case "mention":
                                    message = String.format(mFragment.get().getString(R.string.fragment_news_notification_mention), userName);
                                    break;
                                case "tag":
                                    message = String.format(mFragment.get().getString(R.string.fragment_news_notification_tag), userName);
                                    break;
                            }
                        }
                        tvNotificationText.setText(getStyledText(message, mediaClickListener, mParseObject));

                        showHideViews(SHOW_OTHERS);

                    } else if (mForumNotifications) {

                        // Forum rows take their picture from the thread's first attachment. They
                        // fall back to the forum placeholder, with a circle transform, when the
                        // list is empty or its first entry is null.
                        ForumThread thread = (ForumThread) mParseObject.getParseObject("thread");
                        List<ParseFile> attatchments = thread.getList("attachments");
                        if (attatchments != null && attatchments.size() > 0) {
                            ParseFile tPhoto = attatchments.get(0);
                            if (tPhoto != null)
                                Glide.with(mFragment.get().getActivity())
                                        .load(tPhoto.getUrl())
                                        .placeholder(R.drawable.notif_forum_default)
                                        .into(ivNotificationPhoto);
                            else Glide.with(mFragment.get().getActivity())
                                    .load("")
                                    .placeholder(R.drawable.notif_forum_default)
                                    .transform(new GlideCircleTransform(mFragment.get().getActivity()))
                                    .into(ivNotificationPhoto);
                        } else Glide.with(mFragment.get().getActivity())
                                .load("")
                                .placeholder(R.drawable.notif_forum_default)
                                .transform(new GlideCircleTransform(mFragment.get().getActivity()))
                                .into(ivNotificationPhoto);

                        String state = mParseObject.getString("state");


                        String forumUserName = "Unknown";
                        if(mForumUser != null) forumUserName = mForumUser.getUsername();

                        String message = "";
                        // For "post" rows a quote wins over a mention, and a mention is "@" plus
                        // the current user's name anywhere in the text; otherwise the row reads as
                        // a comment on the thread. These forum messages are fixed English strings,
                        // not resources.
                        if (mActivityType.equals("post")) {
                            if (mParseObject.getString("quotedText") != null)
                                message = String.format("%s quoted your comment", forumUserName);
                            else
                            if (mParseObject.getString("text") != null && mParseObject.getString("text").contains("@" + User.getCurrentUser().getUsername()))
                                message = String.format("%s mentioned you in a comment", forumUserName);
                            else
                                message = String.format("%s commented on your thread", forumUserName);
                            tvNotificationText.setText(getStyledText(message, mediaClickListener, mParseObject));
                        } else if (state.equals("like")) {
                            message = String.format("%s liked your comment", forumUserName);
                            tvNotificationText.setText(getStyledText(message, mediaClickListener, mParseObject));
                        } else {
                            // Any other forum row gets plain text with no click spans.
                            tvNotificationText.setText("Other forum stuff.");
                        }

                        showHideViews(SHOW_OTHERS);
                    }

                    // All four listeners are set on every row that has a type; the yes and no
                    // buttons are only visible on invites.
                    ivUserPhoto.setOnClickListener(showNotificationOnClick);
                    ivNotificationPhoto.setOnClickListener(mediaClickListener);
                    ivNo.setOnClickListener(removeNotificationOnClick);
                    ivYes.setOnClickListener(addNotificationOnClick);

                }
            }
        }

        /**
         * Stores the state first so the next tap and the failure handling see it, then sets the
         * icon and matching listener: following leads to unfollow, request to cancel request, not
         * following to follow. An unknown code clears the icon and disables taps.
         */
        private void updateFollowButton(int followStatusCode) {
            mCurrentFolowStatus = followStatusCode;
            switch (followStatusCode) {

                case STATUS_FOLLOWING:
                    Glide.with(mFragment.get().getActivity())
                            .load(R.drawable.notif_follow_accept)
                            .into(ivTrack);
                    ivTrack.setOnClickListener(unfollowUserClickListener);
                    break;
                case STATUS_REQUEST:
                    Glide.with(mFragment.get().getActivity())
                            .load(R.drawable.notif_requesting_track)
                            .into(ivTrack);
                    ivTrack.setOnClickListener(undoFollowRequestClickListener);
                    break;
                case STATUS_NOT_FOLLOWING:
                    Glide.with(mFragment.get().getActivity())
                            .load(R.drawable.notif_follow_request)
                            .into(ivTrack);
                    ivTrack.setOnClickListener(followUserClickListener);
                    break;
                default:
                    ivTrack.setImageDrawable(null);
                    ivTrack.setOnClickListener(null);
                    break;
            }
        }

        /**
         * Starts a TrackTask that moves the follow state away from the given one. mUser is copied
         * first because the holder may be bound to another row before the result returns.
         */
        private void followUnfollowUser(int followStatusCode) {
            // The listener updates the shared map for the tapped user, and this holder only while it
            // still shows that user, so later binds of the same user show the new state.
            final User user = mUser;
            TrackTask task = new TrackTask(followStatusCode, new FollowListener() {
                @Override
                public void onFollowResult(ParseDao.FOLLOW_STATUS status, Exception exc) {
                    // Compared by objectId when the result arrives, so a holder recycled for
                    // another user updates only the map and not its button.
                    boolean shown = mUser != null && TextUtils.equals(mUser.getObjectId(), user.getObjectId());
                    if (exc == null) {
                        switch (status) {
                            case FOLLOWING:
                                mTrackStatus.put(user.getObjectId(), STATUS_FOLLOWING);
                                if (shown) updateFollowButton(STATUS_FOLLOWING);
                                break;
                            case NOTFOLLOWING:
                                mTrackStatus.put(user.getObjectId(), STATUS_NOT_FOLLOWING);
                                if (shown) updateFollowButton(STATUS_NOT_FOLLOWING);
                                break;
                            case REQUESTED:
                                mTrackStatus.put(user.getObjectId(), STATUS_REQUEST);
                                if (shown) updateFollowButton(STATUS_REQUEST);
                                break;
                            default:
                                break;
                        }
                    } else {
                        if (BuildConfig.DEBUG_MODE) exc.printStackTrace();
                        // The tap did not take: the button goes back to the state before it.
                        if (shown) updateFollowButton(mCurrentFolowStatus);
                    }
                }
            });
            // AsyncTask runs doInBackground off the main thread and onPostExecute, which calls the
            // listener, on the main thread.
            task.execute(user);
        }

        /**
         * Picks one of three layouts: follow button only, yes and no buttons only, or media photo
         * only. Any other value only hides the follow button.
         */
        private void showHideViews(int trackButtonvisible) {
            if (trackButtonvisible == STATUS_FOLLOWING) {
                ivNotificationPhoto.setVisibility(View.GONE);
                ivYes.setVisibility(View.GONE);
                ivNo.setVisibility(View.GONE);
                ivTrack.setVisibility(View.VISIBLE);
            } else {
                ivTrack.setVisibility(View.GONE);
                if (trackButtonvisible == SHOW_INVITE) {
                    ivNo.setVisibility(View.VISIBLE);
                    ivYes.setVisibility(View.VISIBLE);
                    ivNotificationPhoto.setVisibility(View.GONE);
                } else if (trackButtonvisible == SHOW_OTHERS) {
                    ivNotificationPhoto.setVisibility(View.VISIBLE);
                    ivYes.setVisibility(View.GONE);
                    ivNo.setVisibility(View.GONE);
                }
            }
        }



        /**
         * Carries the starting follow state and the listener. The background step calls ParseDao
         * and keeps any exception in a field so onPostExecute can pass it along with the status.
         */
        private class TrackTask extends AsyncTask<ParseUser, Void, ParseDao.FOLLOW_STATUS> {
            private final String TAG = "FollowTask";
            private Exception e;
            private final int mStatusChangeFrom;
            /**
             * The listener is held for as long as the task runs, so its result always arrives.
             */
            private final FollowListener followListener;

            public TrackTask(int status, FollowListener listener) {
                super();
                mStatusChangeFrom = status;
                followListener = listener;
            }

            @Override
            protected ParseDao.FOLLOW_STATUS doInBackground(ParseUser... params) {
                ParseDao.FOLLOW_STATUS status = null;
                // Called without a user, the task reports an error and a null status.
                if (params.length < 1) {
                    e = new Exception("follow task: incomplete argument list");
                } else {
                    try {
                        // Following and requested both lead to unfollowUser, and not following
                        // leads to followUser, whose returned status is passed on unchanged.
                        switch (mStatusChangeFrom) {
                            case STATUS_FOLLOWING:
                            case STATUS_REQUEST:
                                try {
                                    ParseDao.unfollowUser(params[0]);
                                } catch (Exception exc) {
                                    e = exc;
                                    if (BuildConfig.DEBUG_MODE) exc.printStackTrace();
                                }
                                // When unfollowUser throws, the exception goes to the listener
                                // along with this result, and the listener keeps the old state.
                                status = ParseDao.FOLLOW_STATUS.NOTFOLLOWING;
                                break;
                            case STATUS_NOT_FOLLOWING:
                                status = ParseDao.followUser(params[0]);
                                break;
                        }
                    } catch (ParseException | CamoPhotoException exc) {
                        e = exc;
                        if (BuildConfig.DEBUG_MODE) exc.printStackTrace();
                    }
                }
                // Null when the argument is missing or followUser throws.
                return status;
            }

            @Override
            protected void onPostExecute(ParseDao.FOLLOW_STATUS status) {
                super.onPostExecute(status);
                // With a null listener the task runs without reporting its result.
                if (followListener != null) {
                    followListener.onFollowResult(status, e);
                }
            }
        }
    }

    /**
     * A ClickableSpan drawn without an underline. updateDrawState does not call the superclass, so
     * the link color is not applied either; the name keeps the grey from its ForegroundColorSpan
     * and the rest keeps the text view's color.
     */
    class NonUnderlinedClickableSpan extends ClickableSpan {

        @Override
        public void onClick(View widget) {
            // overridden by the spans that need a click action
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false); // set to false to remove underline
        }
    }
}
