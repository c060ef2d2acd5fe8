package com.quaratec.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.parse.FunctionCallback;
import com.parse.ParseException;

/**
 * Edits the text of a post: the caption of a Media or the text of a ForumThread, passed under
 * "sharedStateKey". Saving returns RESULT_OK; the edited object is the caller's own instance.
 */
public class EditPostTextActivity extends AppCompatActivity {

    private Object mPost;
    private EditText mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.trackThisActivityWithGA(this);
        setContentView(R.layout.activity_edit_post_text);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mPost = SharedState.get(getIntent().getStringExtra("sharedStateKey"));
        mText = (EditText) findViewById(R.id.edit_post_text_et_text);
        if (mPost instanceof Media) {
            mText.setText(((Media) mPost).getCaption());
        } else if (mPost instanceof ForumThread) {
            mText.setText(((ForumThread) mPost).getPostText());
        } else {
            finish();
        }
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
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        String text = mText.getText().toString().trim();
        FunctionCallback<Object> callback = new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(EditPostTextActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        };
        if (mPost instanceof Media) {
            ((Media) mPost).setCaption(text);
            CloudManager.uploadNewMediaCaption((Media) mPost, callback);
        } else {
            ((ForumThread) mPost).setPostText(text);
            CloudManager.updateForumThread((ForumThread) mPost, callback);
        }
    }
}
