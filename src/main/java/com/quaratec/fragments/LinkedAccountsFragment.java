/*
 * Mirrors the Facebook and Twitter link state of the current Parse user in two switches, and turns
 * each toggle into a link or unlink call. Each call's callback redraws both switches from the
 * user, with their listeners detached, so a failed or cancelled link puts the switch back to the
 * real state.
 */
package com.quaratec.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.quaratec.R;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Arrays;

/**
 * Shows whether Facebook and Twitter are linked to the current user; each switch links or
 * unlinks its account.
 */
public class LinkedAccountsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    public static final String CLASS_NAME = LinkedAccountsFragment.class.getSimpleName();
    public static final boolean DEBUG_THIS = false;

    private SwitchCompat mFacebookSwitch;
    private SwitchCompat mTwitterSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.trackThisFragmentWithGA(getActivity(), this);
        View v = inflater.inflate(R.layout.fragment_linked_accounts, container, false);
        mFacebookSwitch = (SwitchCompat) v.findViewById(R.id.switch_linked_facebook);
        mTwitterSwitch = (SwitchCompat) v.findViewById(R.id.switch_linked_twitter);
        // Sets both switches from the user before they are shown.
        showLinkState();
        return v;
    }

    /**
     * Sets both switches from the current user without triggering their listeners.
     */
    private void showLinkState() {
        ParseUser user = ParseUser.getCurrentUser();
        // setChecked fires the listener, which would start a link or unlink, so detaching it first
        // keeps the redraw from starting one.
        mFacebookSwitch.setOnCheckedChangeListener(null);
        mTwitterSwitch.setOnCheckedChangeListener(null);
        // With no current user, both switches show off.
        mFacebookSwitch.setChecked(user != null && ParseFacebookUtils.isLinked(user));
        mTwitterSwitch.setChecked(user != null && ParseTwitterUtils.isLinked(user));
        mFacebookSwitch.setOnCheckedChangeListener(this);
        mTwitterSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ParseUser user = ParseUser.getCurrentUser();
        // Whatever the outcome, the switches then show the user's real link state.
        SaveCallback callback = new SaveCallback() {
            @Override
            public void done(ParseException e) {
                Dlog.d(CLASS_NAME + " .onCheckedChanged()", "link change: " + (e != null ? e.getMessage() : "done"), DEBUG_THIS);
                // The answer can come after the fragment has left its activity; in that case the
                // switches are not redrawn.
                if (isAdded()) {
                    showLinkState();
                }
            }
        };
        // Any switch other than the Facebook one is treated as the Twitter switch.
        if (buttonView == mFacebookSwitch) {
            if (isChecked) {
                // The fragment is passed so that the Facebook login result arrives in this
                // fragment's onActivityResult.
                ParseFacebookUtils.linkWithReadPermissionsInBackground(user, this, Arrays.asList("public_profile", "email"), callback);
            } else {
                ParseFacebookUtils.unlinkInBackground(user, callback);
            }
        } else {
            if (isChecked) {
                // Twitter linking is given the activity rather than the fragment.
                ParseTwitterUtils.link(user, getActivity(), callback);
            } else {
                ParseTwitterUtils.unlinkInBackground(user, callback);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Completes the Facebook login started by linkWithReadPermissionsInBackground.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }
}
