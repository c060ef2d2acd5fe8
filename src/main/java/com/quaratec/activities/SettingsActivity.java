package com.quaratec.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.quaratec.R;
import com.quaratec.profile.FragmentSetting;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

/**
 * Hosts FragmentSetting in R.id.fragment_container; its sub-screens replace it there on the back
 * stack.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new FragmentSetting(), FragmentSetting.FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // FragmentSetting handles Up itself; while a sub-screen is shown, Up pops it here.
        if (item.getItemId() == android.R.id.home && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return false for an anonymous (guest) user
     */
    public boolean isNotGuestUser() {
        return !ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser());
    }
}
