package com.quaratec.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.quaratec.R;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;

/**
 * Action sheet of a post (Media) or forum thread: its creator may edit or delete it (delete is
 * confirmed first), anyone else may report it. The choice goes to the MediaActionProvider. Both
 * the activity and the provider are held weakly.
 */
public class FeedActionPicker {
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = FeedActionPicker.class.getSimpleName();

    private WeakReference<Activity> mActivity;
    private WeakReference<MediaActionProvider> mActionProvider;

    public interface MediaActionProvider {
        void delete(Media media);
        void delete(ForumThread thread);
        void report(Media media);
        void report(ForumThread thread);
        void editMediaCaption(Media media, RecyclerView.ViewHolder holder);
        void editThread(ForumThread thread, RecyclerView.ViewHolder holder);
    }

    private interface ActionListener {
        void onAction(int action, MediaActionProvider provider);
    }

    public FeedActionPicker(Activity activity, MediaActionProvider actionProvider) {
        mActivity = new WeakReference<>(activity);
        mActionProvider = new WeakReference<>(actionProvider);
    }

    /**
     * holder may be null (CommentActivity's single post).
     */
    public void launchMediaAction(final Media media, final RecyclerView.ViewHolder holder) {
        Dlog.d(CLASS_NAME + " .launchMediaAction()", "launchMediaAction: " + media, DEBUG_METHOD_CALLS);
        showActions(media.currentUserIsCreator(), new ActionListener() {
            @Override
            public void onAction(int action, final MediaActionProvider provider) {
                if (action == R.string.feed_action_edit) {
                    provider.editMediaCaption(media, holder);
                } else if (action == R.string.feed_action_report) {
                    provider.report(media);
                } else {
                    confirmDelete(R.string.feed_confirm_delete_post, new Runnable() {
                        @Override
                        public void run() {
                            provider.delete(media);
                        }
                    });
                }
            }
        });
    }

    public void launchThreadAction(final ForumThread thread, final RecyclerView.ViewHolder holder) {
        Dlog.d(CLASS_NAME + " .launchThreadAction()", "launchThreadAction: " + thread, DEBUG_METHOD_CALLS);
        ParseUser creator = thread.getCreator();
        ParseUser me = ParseUser.getCurrentUser();
        boolean isCreator = creator != null && me != null && TextUtils.equals(creator.getObjectId(), me.getObjectId());
        showActions(isCreator, new ActionListener() {
            @Override
            public void onAction(int action, final MediaActionProvider provider) {
                if (action == R.string.feed_action_edit) {
                    provider.editThread(thread, holder);
                } else if (action == R.string.feed_action_report) {
                    provider.report(thread);
                } else {
                    confirmDelete(R.string.feed_confirm_delete_thread, new Runnable() {
                        @Override
                        public void run() {
                            provider.delete(thread);
                        }
                    });
                }
            }
        });
    }

    private void showActions(boolean creator, final ActionListener listener) {
        final Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        final int[] actions = creator
                ? new int[]{R.string.feed_action_edit, R.string.feed_action_delete}
                : new int[]{R.string.feed_action_report};
        CharSequence[] labels = new CharSequence[actions.length];
        for (int i = 0; i < actions.length; i++) {
            labels[i] = activity.getString(actions[i]);
        }

        new AlertDialog.Builder(activity)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The provider is gone once the feed adapter was detached (clearAdapter).
                        MediaActionProvider provider = mActionProvider.get();
                        if (provider != null) {
                            listener.onAction(actions[which], provider);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void confirmDelete(int message, final Runnable delete) {
        Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.feed_confirm_delete_title)
                .setMessage(message)
                .setPositiveButton(R.string.feed_action_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete.run();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
