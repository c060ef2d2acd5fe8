package com.quaratec.activities;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.quaratec.R;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;
import com.quaratec.utility.Configuration;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.quaratec.widget.SocialMediaView;
import com.parse.GetCallback;
import com.parse.ParseException;

import org.json.JSONException;

/**
 * Tags people on a photo ("sharedStateKey" -> Media): a tap on the photo asks for a user name and
 * places that user's tag there, up to Configuration.getMaxPeopleTags(); a tag's delete removes it.
 * Save stores the changes.
 */
public class TagPeopleActivity extends AppCompatActivity implements SocialMediaView.TaggingListener {

    public static final boolean DEBUG_THIS = false;
    public static final String CLASS_NAME = TagPeopleActivity.class.getSimpleName();

    private SocialMediaView mSocialMediaView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.trackThisActivityWithGA(this);
        setContentView(R.layout.activity_tag_people);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.tag_people_title);
        }

        Media media = (Media) SharedState.get(getIntent().getStringExtra("sharedStateKey"));
        if (media == null) {
            finish();
            return;
        }
        mSocialMediaView = (SocialMediaView) findViewById(R.id.tag_people_media);
        mSocialMediaView.setMedia(media, true);
        mSocialMediaView.setTagEditing(true);
        mSocialMediaView.setListener(this);
        // The saved tags are placed by the view's size: shown once it is laid out.
        mSocialMediaView.post(new Runnable() {
            @Override
            public void run() {
                mSocialMediaView.setTagsVisible(true);
            }
        });
    }

    @Override
    public void onSpot(final Point tapLocation) {
        if (mSocialMediaView.getTags().size() >= Configuration.getMaxPeopleTags()) {
            Toast.makeText(this, getString(R.string.tag_people_max, Configuration.getMaxPeopleTags()), Toast.LENGTH_SHORT).show();
            return;
        }
        final EditText name = new EditText(this);
        name.setHint(R.string.tag_people_hint);
        new AlertDialog.Builder(this)
                .setTitle(R.string.tag_people_title)
                .setView(name)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tagUser(name.getText().toString().trim(), tapLocation);
                    }
                })
                .show();
    }

    private void tagUser(String username, final Point tapLocation) {
        User.getByUsername(username, new GetCallback<User>() {
            @Override
            public void done(User user, ParseException e) {
                if (user == null) {
                    Toast.makeText(TagPeopleActivity.this, R.string.tag_people_user_not_found, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    mSocialMediaView.tag(mSocialMediaView.newTag(user, tapLocation));
                } catch (JSONException je) {
                    Dlog.e(CLASS_NAME + ".tagUser()", "Exception: " + je.getMessage(), DEBUG_THIS);
                }
            }
        });
    }

    /** The view has already removed the tag and queued its delete. */
    @Override
    public void onUntag(SocialMediaView.Tag tag) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menu_save) {
            try {
                mSocialMediaView.sync();
                setResult(RESULT_OK);
                finish();
            } catch (JSONException e) {
                Dlog.e(CLASS_NAME + ".save()", "Exception: " + e.getMessage(), DEBUG_THIS);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
