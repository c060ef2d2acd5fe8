package com.quaratec.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quaratec.R;
import com.quaratec.utility.ParseSwitches;

/**
 * Offers the app's web link to any app that can send text, then closes.
 */
public class ShareAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, ParseSwitches.getWebAppLink(this));
        startActivity(Intent.createChooser(share, getString(R.string.share_app_title)));
        finish();
    }
}
