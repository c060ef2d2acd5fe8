/*
 * Builds the home feed screen: a RecyclerView whose HomeFeedAdapter loads the items and reports
 * load progress through the HomeFeedListener callbacks below, which switch the progress view, the
 * swipe spinner and the message text. Pull-to-refresh and a local upload-done broadcast both ask
 * the adapter for newer items. Delete, report and edit actions on a post or thread go through
 * mMediaActionProvider. onActivityResult brings the results of the edit screen, the comment screen
 * and the media picker back into the adapter, or turns a picked file into a new upload.
 */
package com.quaratec.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.activities.CommentActivity;
import com.quaratec.adapters.HomeFeedAdapter;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.UserActivity;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.FeedActionPicker;
import com.quaratec.utility.ReportDialogBuilder;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.mediapicker.MediaItem;
import com.parse.ParseObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The home feed tab: posts and forum threads from the "home" cloud function, newest first, with
 * more loaded on scrolling and newer ones on pull-to-refresh.
 */
public class FragmentHomeFeed extends Fragment implements HomeFeedAdapter.HomeFeedListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Debug flag handed to this class's Dlog calls.
     */
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = FragmentHomeFeed.class.getSimpleName();
    /**
     * Request code for the edit screen that the caption and thread edit actions open;
     * onActivityResult matches it.
     */
    public static final int REQUEST_EDIT_POST = 1001;

    private HomeFeedAdapter mAdapter;
    private View mProgress;
    private TextView mMessage;
    private SwipeRefreshLayout mSwipe;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dlog.d(CLASS_NAME + " .onCreateView()", "onCreateView", DEBUG_METHOD_CALLS);
        Utils.trackThisFragmentWithGA(getActivity(), this);
        View v = inflater.inflate(R.layout.fragment_home_feed, container, false);
        mProgress = v.findViewById(R.id.home_feed_progress);
        mMessage = (TextView) v.findViewById(R.id.home_feed_message);
        mSwipe = (SwipeRefreshLayout) v.findViewById(R.id.home_feed_swipe);
        // This fragment answers the pull gesture in onRefresh.
        mSwipe.setOnRefreshListener(this);

        RecyclerView list = (RecyclerView) v.findViewById(R.id.home_feed_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // mMediaActionProvider is already set here, because field initializers run before
        // onCreateView.
        mAdapter = new HomeFeedAdapter(getActivity(), this, mMediaActionProvider);
        // The adapter's load events come back to the HomeFeedListener methods of this fragment.
        mAdapter.setLoadListener(this);
        list.setAdapter(mAdapter);
        mAdapter.initItems(false);
        // The receiver is registered once per view and removed in onDestroyView, so it only
        // reaches the adapter of a live view.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUploadDoneReceiver,
                new IntentFilter(CloudManager.ACTION_UPLOAD_DONE));
        return v;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the view goes away, to match the registration in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUploadDoneReceiver);
        super.onDestroyView();
    }

    /** A finished upload brings the new post in at the top, as a pull does. */
    private final BroadcastReceiver mUploadDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Makes the same call as onRefresh.
            mAdapter.loadMorePrevItems();
        }
    };

    /** Asks for the caption of the photo or video the picker gave, then uploads the new post. */
    private void askCaptionAndPost(final boolean video, final Uri picked) {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.new_post_title)
                .input(getString(R.string.new_post_caption_hint), null, true, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        MediaItem item = new MediaItem(picked, null);
                        String caption = input.toString();
                        try {
                            // A video is passed in as the MediaItem itself, and a photo as the
                            // file path the item resolves from the picked Uri.
                            Media media = video ? Media.newVideoMedia(getActivity(), caption, item, null, null)
                                    : Media.newPhotoMedia(getActivity(), caption, item.getPathOrigin(getActivity()), null, null);
                            // When no Media is built, nothing is uploaded and the user sees no
                            // message.
                            if (media != null) {
                                // The post goes up with an empty list of UserActivity entries, and
                                // the caption is passed a second time.
                                CloudManager.uploadPost(getActivity(), media, new ArrayList<UserActivity>(), caption);
                            }
                        } catch (IOException e) {
                            // A read failure is only logged, so the post is dropped without a
                            // message.
                            Dlog.e(CLASS_NAME + ".askCaptionAndPost()", "Exception: " + e.getMessage(), DEBUG_METHOD_CALLS);
                        }
                    }
                })
                .positiveText(R.string.new_post_share)
                .negativeText(android.R.string.cancel)
                .show();
    }

    /**
     * CommentActivity returns the post it showed: 996 when it may have changed, 1337 when it was
     * deleted. An edited caption (request 1001) is already on the same object. A photo or video
     * from the device's picker (Utils.showFeedPostPhotoOrVideoDialog) becomes a new post.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result can arrive before the view was created; without an adapter there is nothing to
        // update.
        if (mAdapter == null) {
            return;
        }
        if (requestCode == Utils.REQUEST_PICK_PHOTO || requestCode == Utils.REQUEST_PICK_VIDEO) {
            // A cancelled pick, or a result without a Uri, does nothing.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                askCaptionAndPost(requestCode == Utils.REQUEST_PICK_VIDEO, data.getData());
            }
        } else if (requestCode == REQUEST_EDIT_POST && resultCode == Activity.RESULT_OK) {
            // Only a redraw is needed, because the edit changed the object the adapter already
            // holds.
            mAdapter.notifyDataSetChanged();
        } else if (data != null && data.getStringExtra("sharedStateKey") != null) {
            // The comment screen returns only a key. The post is read from SharedState and its
            // entry removed right away, so the entry is not kept after this result.
            Object item = SharedState.get(data.getStringExtra("sharedStateKey"));
            SharedState.remove(data.getStringExtra("sharedStateKey"));
            // A result with the key but any other result code still clears the entry, but changes
            // nothing in the list.
            if (item instanceof ParseObject) {
                if (resultCode == CommentActivity.RESULT_CODE_COMMENT_CREATED) {
                    mAdapter.itemChanged((ParseObject) item);
                } else if (resultCode == CommentActivity.RESULT_DELETE_MEDIA) {
                    mAdapter.removeItem((ParseObject) item);
                }
            }
        }
    }

    private FeedActionPicker.MediaActionProvider mMediaActionProvider = new FeedActionPicker.MediaActionProvider() {
        @Override
        public void delete(Media feedItem) {
            // The row is removed at once, without waiting for the background delete to finish.
            feedItem.deleteInBackground();
            mAdapter.removeItem(feedItem);
        }

        @Override
        public void delete(ForumThread feedItem) {
            feedItem.deleteInBackground();
            mAdapter.removeItem(feedItem);
        }

        @Override
        public void report(Media feedItem) {
            // The undo snackbar is shown on this fragment's view.
            new ReportDialogBuilder(getActivity(), feedItem).useUndoSnackbar(getView()).startReportOptionDialog();
        }

        @Override
        public void report(ForumThread feedItem) {
            new ReportDialogBuilder(getActivity(), feedItem).useUndoSnackbar(getView()).startReportOptionDialog();
        }

        @Override
        public void editMediaCaption(Media feedItem, RecyclerView.ViewHolder holder) {
            // The edit screen takes either a thread or a media, with null for the other. Its
            // result comes back under REQUEST_EDIT_POST.
            CoPhotoApplication.goToEditPostTextActivity(getActivity(), null, feedItem, REQUEST_EDIT_POST);
        }

        @Override
        public void editThread(ForumThread feedItem, RecyclerView.ViewHolder holder) {
            CoPhotoApplication.goToEditPostTextActivity(getActivity(), feedItem, null, REQUEST_EDIT_POST);
        }
    };

    @Override
    public void onRefresh() {
        // Loads newer items. The spinner is stopped by onMoreLoaded, onLoadException or
        // onNoItemsFound.
        mAdapter.loadMorePrevItems();
    }

    @Override
    public void onMoreLoading() {
        // The progress view shows only for an empty list, so a page loading below existing items
        // does not cover them.
        if (mAdapter.getItemCount() == 0) {
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMoreLoaded() {
        // Every load outcome stops the swipe spinner and hides the progress view, so neither stays
        // visible after a pull.
        mSwipe.setRefreshing(false);
        mProgress.setVisibility(View.GONE);
        // Any earlier error or empty-feed message goes away once items arrive.
        mMessage.setVisibility(View.GONE);
    }

    @Override
    public void onLoadException() {
        mSwipe.setRefreshing(false);
        mProgress.setVisibility(View.GONE);
        // The error text only replaces an empty list; when items are already shown, a failed load
        // leaves them as they are.
        if (mAdapter.getItemCount() == 0) {
            mMessage.setText(R.string.home_feed_load_error);
            mMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNoItemsFound() {
        mSwipe.setRefreshing(false);
        mProgress.setVisibility(View.GONE);
        // An empty answer on a filled list, such as a pull with nothing newer, shows no message.
        if (mAdapter.getItemCount() == 0) {
            mMessage.setText(R.string.home_feed_empty);
            mMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removing items changes nothing else on the screen.
     */
    @Override
    public void onItemsRemoved() {
    }

    @Override
    public void onFirstItemsLoaded() {
        // Only hides the first-load progress; the spinner and message are handled by the other
        // callbacks.
        mProgress.setVisibility(View.GONE);
    }
}
