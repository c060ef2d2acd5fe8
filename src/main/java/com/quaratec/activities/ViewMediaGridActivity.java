/*
 * Shows a grid of media in one of four modes chosen by the int extra "type". Trending and
 * liked-posts grids display a list handed over through SharedState. The latest grid loads only
 * when a connection is present, and every other type shows the grid for a hashtag. Each mode sets
 * the toolbar title and the analytics category. The grid listener opens comments for a tapped item
 * and toggles the loading-more bar.
 */
package com.quaratec.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.MediaGridView;
import com.quaratec.utility.ConnectionUtils;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;

import java.util.List;

public class ViewMediaGridActivity extends AppCompatActivity {

    private static final String TAG = ViewMediaGridActivity.class.getName();

    /**
     * Intent extra keys read in onCreate.
     */
    public static String PARAM_TYPE = "type";
    public static String PARAM_HASHTAG = "hashtag";

    /**
     * Values for the type extra; any value other than 1, 3 or 4 takes the hashtag branch.
     */
    public static int TYPE_TRENDING = 1;
    public static int TYPE_HASHTAG = 2;
    public static int TYPE_LATEST = 3;
    public static int TYPE_LIKED_POST = 4;

    private String mHashtag;
    private int mType;
    private MediaGridView mMediaGridView;
    /**
     * Analytics category for grid clicks and the back button; stays null when there is no action
     * bar.
     */
    private String category;
    private ProgressBar mPbMediaLoadingIndicator;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.trackThisActivityWithGA(this);

        setContentView(R.layout.activity_view_media_grid);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.back_arrow);
        }

        mMediaGridView = (MediaGridView) findViewById(R.id.activity_view_media_grid_grid);
        mPbMediaLoadingIndicator = (ProgressBar) findViewById(R.id.view_media_pb_loading_more_media);
        mMediaGridView.setHasFixedSize(true);

        Bundle bundle = getIntent().getExtras();
        // A missing type reads as 0 and takes the hashtag branch with mHashtag still null, since
        // the hashtag is read only for TYPE_HASHTAG.
        mType = bundle.getInt(PARAM_TYPE);

        if (mType == TYPE_HASHTAG) {
            mHashtag = bundle.getString(PARAM_HASHTAG);
        }
        if (mType == TYPE_TRENDING) {
            if(actionBar != null) {
                actionBar.setTitle("Trending");
                category = "Trending";
            }

            String key = getIntent().getStringExtra("sharedStateKey");

            if (!TextUtils.isEmpty(key)) {

                // The shared entry is removed whether or not it passes the check. A null result,
                // as for an empty list, leaves the grid without data.
                Object obj = checkCasting(SharedState
                    .get(key));

                SharedState.remove(key);

                List<Media> dataList;
                if (obj != null) {
                    dataList = (List<Media>) obj;
                    mMediaGridView.showMediaList(dataList);
                }
            }
        } else if (mType == TYPE_LATEST) {
            if(actionBar != null) {
                actionBar.setTitle("Latest");
                category = "Latest";
            }
            // Only the latest mode checks connectivity first; the list-based modes need no network
            // to show what was passed in.
            if (ConnectionUtils.isConnectedToInternet(getApplicationContext())) {
                mMediaGridView.showLatest();
            } else {
                Utils.showNoInternetDialog(this);
            }
        } else if (mType == TYPE_LIKED_POST) {
            if(actionBar != null) {
                actionBar.setTitle("Posts You Like");
                category = "Posts You Like";
            }

            String key = getIntent().getStringExtra("sharedStateKey");

            if (!TextUtils.isEmpty(key)) {

                Object obj = checkCasting(SharedState
                    .get(key));
                SharedState.remove(key);
                List<Media> dataList;
                if (obj != null) {
                    dataList = (List<Media>) obj;
                    mMediaGridView.showMediaList(dataList);
                }

            }
        } else {
            if(actionBar != null) {
                actionBar.setTitle(mHashtag);
                category = mHashtag;
            }

            // The hashtag grid loads directly from mHashtag.
            mMediaGridView.showHashtags(mHashtag);
        }

        mMediaGridView.setListener(new MediaGridView.Listener() {

            @Override
            public void onMediaLoaded() {
            }

            @Override
            public void onMediaClicked(Media media, int position) {
                Utils.trackThisEventWithGA(ViewMediaGridActivity.this,
                        category,
                        getString(R.string.ga_action_click),
                        getString(R.string.ga_label_grid_item));
                CoPhotoApplication.gotoMediaComments(ViewMediaGridActivity.this, media, null, position);

            }

            @Override
            public void onNoMediaFound() {
            }

            @Override
            public void onMediaLoadingMore() {
                // Loading-more shows the small progress bar and the matching done call hides it,
                // so it never stays visible once loading is done.
                mPbMediaLoadingIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onMediaLoadingMoreDone() {
                mPbMediaLoadingIndicator.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Accepts the object only when it is a non-empty List whose first element is a Media, and
     * checks no other element. For example, an empty list or a list of strings gives null.
     */
    private List<Media> checkCasting(Object obj) {
        List<Media> medias = null;
        if(obj instanceof List &&
                ((List) obj).size()>0 &&
                ((List) obj).get(0) instanceof Media ) {
            medias = (List<Media>) obj;
        }

        return medias;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        if (item.getItemId() == android.R.id.home) {
            // Back is tracked under the category of the grid shown, as its item clicks are.
            Utils.trackThisEventWithGA(this, category,
                    getString(R.string.ga_action_click),
                    getString(R.string.ga_label_back));
            onBackPressed();
            retValue = true;
        } else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }
}
