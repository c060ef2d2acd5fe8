/*
 * Shows a title-less dialog with a transparent background that offers delete and report options
 * for a user activity. newInstance stores two flags as fragment arguments: whether the current
 * user created the media and whether they created the activity. onCreateView reads those flags to
 * decide which buttons appear. A tap on either button passes the clicked view's id to the listener
 * given through setListener, then closes the dialog.
 */
package com.quaratec.feed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.quaratec.R;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.UserActivity;

public class ActivityActionDialog extends DialogFragment implements View.OnClickListener {
    private static final String PARAM_ACTIVITY_CREATOR = "creator";
    private static final String PARAM_TYPE = "type";
    public static final String TAG = "ActivityActionDialog";

    /**
     * The action codes are the button view ids themselves, because onClick forwards v.getId()
     * unchanged.
     */
    public final static int ACTION_DELETE = R.id.comment_option_delete;
    public final static int ACTION_REPORT = R.id.comment_option_report;

    private static final String PARAM_MEDIA_CREATOR = "mediaCreator";
    private Listener mListener;

    private Button mDeleteButton;
    private Button mReportButton;
    private View mReportDividerView;

    public static ActivityActionDialog newInstance(Media media, UserActivity activity) {
        ActivityActionDialog dialog = new ActivityActionDialog();
        Bundle b = new Bundle();
        // Only booleans and the type string go into the arguments, never the Media or UserActivity
        // objects themselves.
        b.putBoolean(PARAM_MEDIA_CREATOR, media.currentUserIsCreator());
        b.putBoolean(PARAM_ACTIVITY_CREATOR, activity.currentUserIsCreator());
        b.putString(PARAM_TYPE, activity.getType());
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested here, before any content is set on the window,
        // or a title bar would be shown.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = getArguments();

        View v = inflater.inflate(R.layout.fragment_comment_option, container, false);
        mDeleteButton = (Button) v.findViewById(R.id.comment_option_delete);
        mDeleteButton.setOnClickListener(this);
        mReportButton = (Button) v.findViewById(R.id.comment_option_report);
        mReportButton.setOnClickListener(this);
        mReportDividerView = v.findViewById(R.id.comment_option_divider_delete);

        // With no arguments every button keeps the visibility given in the layout.
        if (b != null) {
            boolean mediaCreator = b.getBoolean(PARAM_MEDIA_CREATOR);
            boolean creator = b.getBoolean(PARAM_ACTIVITY_CREATOR);
            // Delete shows when the user created either the media or the activity, while report
            // and its divider show only when the user did not create the activity. Example: the
            // media creator viewing someone else's comment sees both options.
            mDeleteButton.setVisibility(mediaCreator || creator ? View.VISIBLE : View.GONE);
            mReportButton.setVisibility(!creator ? View.VISIBLE : View.GONE);
            mReportDividerView.setVisibility(!creator ? View.VISIBLE : View.GONE);
        }

        return v;

    }

    public interface Listener {
        void onAction(int actionCode);
    }

    @Override
    public void onClick(View v) {
        // With no listener a click still closes the dialog, but no action is passed on.
        if(mListener != null) {
            mListener.onAction(v.getId());
        }
        dismiss();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
