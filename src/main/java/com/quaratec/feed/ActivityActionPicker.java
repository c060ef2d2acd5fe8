/*
 * Opens the action dialog for a user activity and sends the chosen action to an
 * ActivityActionProvider. Both the host activity and the provider are held by weak references, so
 * this picker does not keep them alive, and each use reads them again with get(). A delete goes
 * through a confirmation alert first and reaches the provider only from its positive button. A
 * report goes straight to the provider.
 */
package com.quaratec.feed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;

import com.quaratec.cloud.Media;
import com.quaratec.cloud.UserActivity;
import com.quaratec.utility.Dlog;

import java.lang.ref.WeakReference;

public class ActivityActionPicker {
    public static final boolean DEBUG_THIS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = ActivityActionPicker.class.getSimpleName();

    private WeakReference<Activity> mActivity;
    private WeakReference<ActivityActionProvider> mActionProvider;

    public ActivityActionPicker(Activity activity, ActivityActionProvider actionProvider) {
        mActivity = new WeakReference<>(activity);
        mActionProvider = new WeakReference<>(actionProvider);
    }

    public void launchActivityAction(Media media, final UserActivity userActivity) {
        Dlog.d(CLASS_NAME + " .launchActivityAction()", "launchActivityAction: " + userActivity, DEBUG_METHOD_CALLS);
        ActivityActionDialog f = ActivityActionDialog.newInstance(media, userActivity);
        FragmentTransaction ft = mActivity.get().getFragmentManager().beginTransaction();
        // Any dialog already shown under the same tag is removed in the same transaction, so a
        // repeat launch replaces it instead of stacking a second one. addToBackStack lets Back
        // reverse the transaction.
        Fragment prev = mActivity.get().getFragmentManager().findFragmentByTag(ActivityActionDialog.TAG);

        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);

        f.show(ft, ActivityActionDialog.TAG);
        // Setting the listener just after show() is enough, because the committed transaction
        // builds the dialog's view later. The listener is not kept in the fragment arguments, so a
        // dialog recreated by the framework has none and its buttons only dismiss.
        f.setListener(new ActivityActionDialog.Listener() {
            @Override
            public void onAction(int actionCode) {
                // Any other view id is ignored.
                switch (actionCode) {
                    case ActivityActionDialog.ACTION_DELETE:
                        delete(userActivity);
                        break;

                    case ActivityActionDialog.ACTION_REPORT:
                        mActionProvider.get().report(userActivity);
                        break;
                }
            }
        });
    }

    private void delete(final UserActivity userActivity) {
        Dlog.d(CLASS_NAME + " .delete()", "delete: " + userActivity, DEBUG_METHOD_CALLS);
        // The alert is built on the host activity held in mActivity.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity.get());
        builder.setTitle("Confirm Deletion");
        builder.setMessage("Delete this comment?");

        // On the positive (delete) button, delete the comment
        // then close the dialog
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mActionProvider.get().delete(userActivity);
                        dialog.dismiss();
                    }
                }
        );

        // On the negative (cancel) button, just close the dialog
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }
        );

        // Ask the dialog builder to instantiate the dialog
        // then show the dialog on screen
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Implemented by the host to carry out the actual delete and report work; the picker only
     * decides when each is called.
     */
    public interface ActivityActionProvider {
        void delete(UserActivity activity);
        void report(UserActivity activity);
    }

}
