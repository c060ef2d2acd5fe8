package com.quaratec.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quaratec.R;
import com.quaratec.cloud.ForumResponse;
import com.quaratec.cloud.ForumThread;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.List;

/**
 * Shows one forum thread (handed over through SharedState under "sharedStateKey") and its
 * responses, newest first. A response can be rated, and its author can delete it.
 */
public class ForumThreadActivity extends AppCompatActivity {
    public static final String CLASS_NAME = ForumThreadActivity.class.getSimpleName();
    public static final boolean DEBUG_THIS = false;

    private static final int RESPONSE_LIMIT = 100;

    private ForumThread mThread;
    private ResponseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.trackThisActivityWithGA(this);
        setContentView(R.layout.activity_forum_thread);

        mAdapter = new ResponseAdapter();
        ((ListView) findViewById(R.id.forum_thread_lv_responses)).setAdapter(mAdapter);

        String key = getIntent().getStringExtra("sharedStateKey");
        mThread = key == null ? null : (ForumThread) SharedState.get(key);
        if (mThread == null) {
            finish();
            return;
        }
        SharedState.remove(key);
        mThread.fetchIfNeededInBackground(new GetCallback<ForumThread>() {
            @Override
            public void done(ForumThread thread, ParseException e) {
                if (e != null) {
                    showError(e);
                    return;
                }
                showThread();
                loadResponses();
            }
        });
    }

    private void showThread() {
        ((TextView) findViewById(R.id.forum_thread_tv_title)).setText(mThread.getTitle());
        ((TextView) findViewById(R.id.forum_thread_tv_text)).setText(mThread.getPostText());
        ((TextView) findViewById(R.id.forum_thread_tv_votes)).setText(getResources()
                .getQuantityString(R.plurals.forum_thread_votes, mThread.getTotalVotes(), mThread.getTotalVotes()));
        ImageView picture = (ImageView) findViewById(R.id.forum_thread_iv_picture);
        ParseFile file = mThread.getFile();
        if (file != null && file.getUrl() != null) {
            picture.setVisibility(View.VISIBLE);
            Glide.with(this).load(file.getUrl()).into(picture);
        } else {
            picture.setVisibility(View.GONE);
        }
    }

    /**
     * Responses of the thread, newest first, without thread votes, likes and deleted responses.
     */
    private void loadResponses() {
        ParseQuery<ForumResponse> query = ParseQuery.getQuery(ForumResponse.class);
        query.whereEqualTo(ForumResponse.KEY_THREAD, mThread);
        query.whereNotContainedIn(ForumResponse.KEY_TYPE, Arrays.asList(ForumResponse.TYPE_THREAD_VOTE, ForumResponse.TYPE_RATING));
        query.whereNotEqualTo(ForumResponse.KEY_STATE, ForumResponse.STATE_DELETED);
        query.include(ForumResponse.KEY_CREATOR);
        query.orderByDescending("createdAt");
        query.setLimit(RESPONSE_LIMIT);
        query.findInBackground(new FindCallback<ForumResponse>() {
            @Override
            public void done(List<ForumResponse> responses, ParseException e) {
                if (e != null) {
                    showError(e);
                    return;
                }
                mAdapter.clear();
                mAdapter.addAll(responses);
            }
        });
    }

    private void showError(Exception e) {
        Dlog.e(CLASS_NAME, "Exception: " + e.getMessage(), DEBUG_THIS);
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void rate(ForumResponse response, String rating) {
        response.rateComment(rating, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if (e != null) {
                    showError(e);
                } else {
                    loadResponses();
                }
            }
        });
    }

    private void delete(final ForumResponse response) {
        response.deleteThisResponse(new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if (e != null) {
                    showError(e);
                } else {
                    mAdapter.remove(response);
                }
            }
        });
    }

    private class ResponseAdapter extends ArrayAdapter<ForumResponse> {
        ResponseAdapter() {
            super(ForumThreadActivity.this, 0);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_forum_response, parent, false);
            }
            final ForumResponse response = getItem(position);
            ParseUser creator = response.getParseUser(ForumResponse.KEY_CREATOR);
            boolean own = creator != null && ParseUser.getCurrentUser() != null
                    && TextUtils.equals(creator.getObjectId(), ParseUser.getCurrentUser().getObjectId());

            ((TextView) view.findViewById(R.id.forum_response_tv_creator))
                    .setText(creator != null && creator.isDataAvailable() ? creator.getUsername() : "");
            ((TextView) view.findViewById(R.id.forum_response_tv_text))
                    .setText(response.getString(ForumResponse.KEY_TEXT));
            ((TextView) view.findViewById(R.id.forum_response_tv_thumbs_ups))
                    .setText(String.valueOf(response.getInt(ForumResponse.KEY_TOTAL_THUMBS_UP)));

            view.findViewById(R.id.forum_response_btn_like).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rate(response, ForumResponse.KEY_CLOUD_CODE_RATING_LIKE);
                }
            });
            view.findViewById(R.id.forum_response_btn_dislike).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rate(response, ForumResponse.KEY_CLOUD_CODE_RATING_DISLIKE);
                }
            });
            view.findViewById(R.id.forum_response_btn_none).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rate(response, ForumResponse.KEY_CLOUD_CODE_RATING_NONE);
                }
            });
            View deleteButton = view.findViewById(R.id.forum_response_btn_delete);
            deleteButton.setVisibility(own ? View.VISIBLE : View.GONE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete(response);
                }
            });
            return view;
        }
    }
}
