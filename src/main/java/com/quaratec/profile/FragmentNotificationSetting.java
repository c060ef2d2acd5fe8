/*
 * Binds five switches to boolean fields of the current Parse user. Each switch shows the stored
 * value, and each toggle writes the field and saves the user in the background. When nobody is
 * logged in, a toggle stores nothing.
 */
package com.quaratec.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.quaratec.R;
import com.quaratec.cloud.User;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Push notification settings: one switch per notification preference of the current user. Each
 * change is saved on the user at once.
 */
public class FragmentNotificationSetting extends Fragment {

    public static final String CLASS_NAME = FragmentNotificationSetting.class.getSimpleName();
    public static final boolean DEBUG_THIS = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.trackThisFragmentWithGA(getActivity(), this);
        View v = inflater.inflate(R.layout.fragment_notification_setting, container, false);
        // The switch ids and User keys pair up one call per line; a new preference needs a switch
        // in the layout and one more call here.
        bindSwitch(v, R.id.switch_notify_tag, User.KEY_NOTIFY_TAG);
        bindSwitch(v, R.id.switch_notify_thumbs_up, User.KEY_NOTIFY_THUMBSUP);
        bindSwitch(v, R.id.switch_notify_track, User.KEY_NOTIFY_TRACK);
        bindSwitch(v, R.id.switch_notify_comment, User.KEY_NOTIFY_COMMENT);
        bindSwitch(v, R.id.switch_notify_like, User.KEY_NOTIFY_LIKE);
        return v;
    }

    /**
     * Shows the stored preference (on when never set) and saves each change under key.
     */
    private void bindSwitch(View v, int switchId, final String key) {
        // The user is read once during binding, and every later toggle writes to this same object.
        final ParseUser user = ParseUser.getCurrentUser();
        SwitchCompat preferenceSwitch = (SwitchCompat) v.findViewById(switchId);
        // Examples: no user or no stored key shows the switch on; a stored false shows it off; a
        // stored true shows it on.
        preferenceSwitch.setChecked(user == null || !user.has(key) || user.getBoolean(key));
        preferenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without a user the switch still moves but nothing is stored, and it shows on
                // again the next time the view is created.
                if (user == null) {
                    return;
                }
                // The local field changes at once; the save then sends the user together with any
                // other unsaved changes on it.
                user.put(key, isChecked);
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // A failed save is only logged, and both the switch and the local value
                        // stay as toggled.
                        Dlog.d(CLASS_NAME + " .onCheckedChanged()", key + " saved: " + (e != null ? e.getMessage() : "null"), DEBUG_THIS);
                    }
                });
            }
        });
    }
}
