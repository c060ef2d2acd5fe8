package com.quaratec.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quaratec.R;
import com.quaratec.utility.ParseSwitches;
import com.quaratec.utility.Utils;
import com.parse.ParseUser;

/**
 * Sends an invitation to the app: opens the share chooser with the invitation text and the web
 * app link, then finishes. It has no screen of its own.
 */
public class InviteFriendsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.trackThisActivityWithGA(this);

        // The link is appended after formatting, so a '%' in it is not read as a format specifier.
        String body = String.format(getString(R.string.fragment_settings_invite_friends_mail_body),
                ParseUser.getCurrentUser().getUsername()) + " " + ParseSwitches.getWebAppLink(this);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(intent, getString(R.string.invite_friends_chooser_title)));
        finish();
    }
}
