/*
 * Shows media thumbnails in a grid with three columns, changing what it shows by swapping in a new
 * adapter. Each public show method builds an adapter for one source and hands it to show, which
 * installs it and forces a full rebind. The two query adapters page through a Stream whose
 * ParseQuery comes from one of the nested Stream subclasses, and LatestAdapter pages through a
 * cloud function. Paging starts when the last item is bound, with per-adapter mIsLoading and
 * mHasMore flags deciding whether a request goes out. Every adapter builds MediaHolder cells over
 * MediaGridItem and reports clicks and loading progress to the one Listener given to setListener.
 */
package com.quaratec.cloud;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * RecyclerView that shows media thumbnails in a grid.
 */

public class MediaGridView extends RecyclerView {

    /**
     * Passed as the last argument of every Dlog.d call in the loading code.
     */
    public final static boolean DEBUG_THIS = false;
    public final static boolean DEBUG_METHOD_CALLS = false;
    /**
     * Used as the prefix of the log tag in LatestAdapter.loadMore.
     */
    public static final String CLASS_NAME = MediaGridView.class.getSimpleName();

    /**
     * Kept from construction; MediaHolder passes it to Glide.with, so thumbnail loads are tied to
     * the context this view was built with.
     */
    private Context mContext;
    private GridLayoutManager manager;
    /**
     * Page size for both query adapters, used for the first sync and for every later request; only
     * a first page of exactly this size leaves paging on.
     */
    public final int QUERY_SET_SIZE = 15;

    /**
     * Shared by all adapters and read each time an event fires, so a listener set after show still
     * gets later events; while it is null, events are dropped.
     */
    private Listener mListener;

    /**
     * Read only once, inside initialize, as the GridLayoutManager span count; assigning it later
     * does not change the existing manager.
     */
    protected int column_count = 3;

    public MediaGridView(Context context) {
        super(context);
        initialize(context, null);
    }

    public MediaGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public MediaGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Shared by all three constructors; attrs is accepted but not read.
     */
    private void initialize(Context context, AttributeSet attrs) {
        mContext = context;

        manager = new GridLayoutManager(context, column_count);
        this.setLayoutManager(manager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * MediaListAdapter keeps this list reference as it is, so later changes to the list reach the
     * grid only when something notifies the adapter.
     */
    public void showMediaList(List<Media> media) {
        show(new MediaListAdapter(media));
    }

    /**
     * Each call builds a fresh LatestAdapter, whose constructor requests the first page, so the
     * feed restarts from offset 0.
     */
    public void showLatest() {

        show(new LatestAdapter());

    }

    /*
    get all media posted for any given hashtag
     */
    public void showHashtags(String hashtag) {
        // Uses the hashtag query, whose results are Media rows, so MediaQueryAdapter can bind them
        // directly.
        show(new MediaQueryAdapter(getContext(), new HashtagMediaQueryFactory(hashtag)));
    }

    public void showAll(ParseUser user) {
        show(new MediaQueryAdapter(getContext(), new MediaQueryFactory(user)));
    }

    /**
     * The tagged-in stream yields UserActivity rows rather than Media, so ActivityQueryAdapter is
     * used, which reads each row's media through getMedia.
     */
    public void showTaggedIn(ParseUser user) {
        show(new ActivityQueryAdapter(getContext(), new TaggedInMediaQueryFactory(user)));
    }

    /**
     * With a count of zero, RecyclerView never asks this adapter for holders, so the grid is
     * simply cleared.
     */
    public void showEmpty() {
        show(new RecyclerView.Adapter() {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
    }

    /**
     * setAdapter replaces whatever adapter was shown before; notifyDataSetChanged then makes the
     * grid rebind from the new adapter's current count.
     */
    private void show(RecyclerView.Adapter adapter) {
        setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public void setListener(Listener listener){
        mListener = listener;
    }

    /**
     * onMediaLoaded and onNoMediaFound come only from the first sync of the query adapters.
     * onMediaLoadingMore and onMediaLoadingMoreDone bracket each page request, including
     * LatestAdapter's first page. onMediaClicked receives the item together with the adapter
     * position it was bound at.
     */
    public static interface Listener {
        public void onMediaClicked(Media media, int index);
        public void onMediaLoaded();
        public void onNoMediaFound();
        public void onMediaLoadingMore();
        public void onMediaLoadingMoreDone();

    }

    /*
    Stream of media whose caption contains the given hashtag.
     */
    class HashtagMediaQueryFactory extends Stream<Media> {

        private final String mHashtag;

        public HashtagMediaQueryFactory(String hashtag) {
            mHashtag = hashtag;
        }

        /**
         * Builds an OR over three sources: the current user's own posts, posts by users not
         * flagged private, and posts by users in the current user's tracking relation. The caption
         * filter, the required fields, the type filter and the ordering are then applied to the
         * combined query.
         */
        @Override
        protected ParseQuery<Media> getQuery() {
            // media that the current user has posted
            ParseQuery<Media> userMediaQuery = ParseQuery.getQuery(Media.class);
            // A signed-in current user is required: the tracking relation below is read from
            // getCurrentUser() directly, so a null user would throw NullPointerException.
            userMediaQuery.whereEqualTo("fromUser", ParseUser.getCurrentUser());

            // public media's
            ParseQuery<ParseUser> privateUserQuery = ParseQuery.getQuery(ParseUser.class);
            // Authors whose private field is unset are not matched by this query, so their media
            // counts as public.
            privateUserQuery.whereEqualTo("private", true);
            ParseQuery<Media> publicMediaQuery = ParseQuery.getQuery(Media.class);
            publicMediaQuery.whereDoesNotMatchQuery("fromUser", privateUserQuery);

            // media of users the current user is tracking
            ParseRelation<ParseUser> trackingRelation = ParseUser.getCurrentUser().getRelation("tracking");
            ParseQuery<ParseUser> trackingUserQuery = trackingRelation.getQuery();
            // The inner query is capped at 1000 tracked users; when there are more, ordering by
            // updatedAt decides which 1000 users are matched.
            trackingUserQuery.setLimit(1000);
            trackingUserQuery.orderByDescending("updatedAt");
            ParseQuery<Media> trackingMediaQuery = ParseQuery.getQuery(Media.class);
            trackingMediaQuery.whereMatchesQuery("fromUser", trackingUserQuery);

            List<ParseQuery<Media>> mediaQueries = new ArrayList<>();
            mediaQueries.add(userMediaQuery);
            mediaQueries.add(publicMediaQuery);
            mediaQueries.add(trackingMediaQuery);

            //combine the collection of media's
            ParseQuery<Media> hashTagMediaQuery = ParseQuery.or(mediaQueries);

            // find match for hashtag
            hashTagMediaQuery.whereContains("caption", mHashtag);

            hashTagMediaQuery.include("fromUser");
            hashTagMediaQuery.whereExists("file");
            hashTagMediaQuery.whereExists("medium");
            hashTagMediaQuery.whereExists("thumbnail");
            // Only types listed in MediaStream.SUPPORTED_MEDIA_TYPES are returned, and results
            // come newest first.
            hashTagMediaQuery.whereContainedIn("type", Arrays.asList(MediaStream.SUPPORTED_MEDIA_TYPES));
            hashTagMediaQuery.addDescendingOrder("createdAt");
            return hashTagMediaQuery;
        }
    }

    /**
     * Holder for a loading row; both query adapters hide its item view once mHasMore is false.
     */
    public class LoadMoreViewHolder extends RecyclerView.ViewHolder{

        public LoadMoreViewHolder(View itemView) {
            super(itemView);
        }
    }

    class ActivityQueryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Adapter positions map directly to mStream.get indices, and each row's media is reached
         * through getMedia.
         */
        private final Stream<UserActivity> mStream;

        /**
         * Volatile so that writes made in Stream callbacks are seen by the binding code, whatever
         * thread the callback runs on.
         */
        private volatile boolean mIsLoading;
        private volatile boolean mHasMore = true;

        public ActivityQueryAdapter(Context context, Stream<UserActivity> stream) {
            mStream = stream;

            // Set before the first sync so that a bind during the initial load does not also start
            // a loadMore.
            mIsLoading = true;
            mStream.sync(QUERY_SET_SIZE, false, new Stream.Callback() {
                @Override
                public void done(int count, int actual, Exception err) {
                    mIsLoading = false;

                    // onMediaLoaded depends on the callback's count argument, while paging and
                    // inserts below depend on actual.
                    if( count > 0 && mListener != null )
                        mListener.onMediaLoaded();
                    // actual is used as the number of items this call added, with -1 meaning
                    // nothing to insert. Anything other than a full page of QUERY_SET_SIZE,
                    // including -1, ends paging: 15 requested and 9 returned sets mHasMore to
                    // false.
                    if (actual != QUERY_SET_SIZE)
                        mHasMore = false;

                    if (actual == 0) {
                        if (mListener != null)
                            mListener.onNoMediaFound();
                    }

                    // New rows are treated as appended: with 15 rows after the first page and
                    // actual 15, positions 0 to 14 are inserted.
                    if (actual != -1)
                        notifyItemRangeInserted(mStream.size() - actual, actual);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MediaHolder(new MediaGridItem(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Binding the last row pulls the next page: with 15 rows, binding position 14 calls
            // loadMore, which does nothing while a request is pending or paging has ended.
            if( position ==  (mStream.size() - 1) ) {
                loadMore();
            }

            if( !mHasMore && holder instanceof LoadMoreViewHolder ) {
                ((LoadMoreViewHolder) holder).itemView.setVisibility(View.GONE);
            }

            // The click handler captures the bind-time position; inserts are reported only at the
            // end, so earlier positions keep pointing at the same row.
            if (holder instanceof MediaHolder) {
                ((MediaHolder) holder).setMedia(mStream.get(position).getMedia());

                ((MediaHolder) holder).mThumbnailImageView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if( mListener != null )
                            mListener.onMediaClicked(mStream.get(position).getMedia(), position);
                    }
                });
            }
        }

        /**
         * Ids are simply the positions.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return mStream.size();
        }

        /**
         * The last position gets type 1 unless the stream holds a single row. For example, with 15
         * rows, positions 0 to 13 give 0 and position 14 gives 1. onCreateViewHolder ignores the
         * type, so both types get a MediaHolder.
         */
        @Override
        public int getItemViewType(int position) {
            int type = 0;

            if( mStream.size() == 1 )
                type = 0;
            else if( position == (mStream.size() - 1) )
                type = 1;

            return type;
        }

        /**
         * mIsLoading is set before the request so that repeated binds of the last row cannot start
         * a second request. An actual of -1 ends paging with no insert. Any other value inserts
         * that many rows at the end: with 30 rows after the page and actual 15, positions 15 to 29
         * are inserted.
         */
        private void loadMore() {
            if( !mIsLoading && mHasMore ) {
                mIsLoading = true;

                if( mListener != null )
                    mListener.onMediaLoadingMore();

                mStream.more(QUERY_SET_SIZE, new Stream.Callback(){

                    @Override
                    public void done(int count, int actual, Exception err) {
                        mIsLoading = false;

                        if( mListener != null )
                            mListener.onMediaLoadingMoreDone();

                        if( actual == -1 )
                            mHasMore = false;
                        else {
                            try {
                                // An exception from the insert notification is only logged, so the
                                // callback finishes and onMediaLoadingMoreDone has already fired.
                                notifyItemRangeInserted(mStream.size() - actual, actual);
                            } catch( Exception e ) {
                                Dlog.d("loadMore()", e.getMessage(), DEBUG_THIS);
                            }
                        }
                    }
                } );
            }
        }
    }

    /**
     * Finds the thumbnail and the video-badge image views by id in the inflated grid item layout.
     */
    public class MediaHolder extends RecyclerView.ViewHolder {

        private Media mMedia;
        private ImageView mThumbnailImageView;
        private ImageView mPlayImageView;

        public View v;
        public boolean setThemeBorder=false;

        public MediaHolder(View view) {
            super(view);

            v = view;

            mThumbnailImageView = (ImageView) view.findViewById(R.id.view_media_grid_item_iv_thumbnail);
            mPlayImageView = (ImageView) view.findViewById(R.id.view_media_grid_item_iv_media_type_video);
        }

        /**
         * Clearing the bitmap first keeps a recycled holder from showing the previous thumbnail
         * while Glide loads. When the media or its type is null, only that clearing happens, and
         * the badge, padding and background are left as the last binding set them.
         */
        public void setMedia(Media media) {
            mMedia = media;
            mThumbnailImageView.setImageBitmap(null);

            if(!((mMedia == null) || (mMedia.getType() == null)))
            {
                // The play badge is shown only when the type equals "video".
                mPlayImageView.setVisibility(
                        (mMedia.getType().equals("video")) ? View.VISIBLE : View.GONE);

                if (mMedia.getThumbnail() != null && mMedia.getThumbnail().getUrl() != null) {
                    // Glide skips its memory cache when CoPhotoApplication.PRE_ART_RUNTIME is
                    // true; with no thumbnail URL, the image stays cleared.
                    Glide.with(mContext)
                            .load(mMedia.getThumbnail().getUrl())
                            .skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
                            .into(mThumbnailImageView);
                }
                // The value returned by Utils.dpToPx(1) is used as padding on all four sides, with
                // the normal item background drawn behind it.
                int gridMargins = Utils.dpToPx(1);
                v.setPadding(gridMargins, gridMargins, gridMargins, gridMargins);
                v.setBackgroundResource(R.drawable.grid_item_normal_background);
            }
        }

    }

    /**
     * Same paging scheme as ActivityQueryAdapter, except that stream rows are Media objects and
     * are bound directly.
     */
    class MediaQueryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Stream<Media> mStream;

        private volatile boolean mIsLoading;
        private volatile boolean mHasMore = true;

        public MediaQueryAdapter(Context context, Stream<Media> stream) {
            mStream = stream;

            mIsLoading = true;
            // A first result of -1 skips the insert and ends paging; a result of 0 reports
            // onNoMediaFound and also ends paging.
            mStream.sync(QUERY_SET_SIZE, false, new Stream.Callback() {
                @Override
                public void done(int count, int actual, Exception err) {
                    mIsLoading = false;

                    if( count > 0 && mListener != null )
                        mListener.onMediaLoaded();

                    if (actual != QUERY_SET_SIZE)
                        mHasMore = false;

                    if (actual == 0) {
                        if (mListener != null)
                            mListener.onNoMediaFound();
                    }

                    if (actual != -1)
                        notifyItemRangeInserted(mStream.size() - actual, actual);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MediaHolder(new MediaGridItem(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            if( position ==  (mStream.size() - 1) ) {
                loadMore();
            }

            if( !mHasMore && holder instanceof LoadMoreViewHolder ) {
                ((LoadMoreViewHolder) holder).itemView.setVisibility(View.GONE);
            }

            if (holder instanceof MediaHolder) {
                ((MediaHolder) holder).setMedia(mStream.get(position));

                ((MediaHolder) holder).mThumbnailImageView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if( mListener != null )
                            mListener.onMediaClicked(mStream.get(position), position);
                    }
                });
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return mStream.size();
        }

        @Override
        public int getItemViewType(int position) {
            int type = 0;

            if( mStream.size() == 1 )
                type = 0;
            else if( position == (mStream.size() - 1) )
                type = 1;

            return type;
        }

        private void loadMore() {
            if( !mIsLoading && mHasMore ) {
                mIsLoading = true;

                if( mListener != null )
                    mListener.onMediaLoadingMore();

                mStream.more(QUERY_SET_SIZE, new Stream.Callback(){

                    @Override
                    public void done(int count, int actual, Exception err) {
                        mIsLoading = false;

                        if( mListener != null )
                            mListener.onMediaLoadingMoreDone();

                        if( actual == -1 )
                            mHasMore = false;
                        else {
                            try {
                                notifyItemRangeInserted(mStream.size() - actual, actual);
                            } catch( Exception e ) {
                                Dlog.d("loadMore()", e.getMessage(), DEBUG_THIS);
                            }
                        }
                    }
                } );
            }
        }
    }

    /**
     * Keeps its own list and fills it from CloudManager.invokeLatest, using the list size as the
     * offset and QUERY_SIZE_FOR_LATEST as the limit.
     */
    class LatestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<Media> mLatestList = new ArrayList<>();
        private volatile boolean mHasMore = true;
        private volatile boolean mIsLoading = false;

        private final int QUERY_SIZE_FOR_LATEST = 30;


        /**
         * The first page is requested right away, so the listener sees onMediaLoadingMore before
         * the adapter is even installed.
         */
        public LatestAdapter() {
            loadMore();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MediaHolder(new MediaGridItem(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            if( position ==  (mLatestList.size() - 1) ) {
                loadMore();
            }

            if (holder instanceof MediaHolder) {
                ((MediaHolder) holder).setMedia(mLatestList.get(position));
                ((MediaHolder) holder).mThumbnailImageView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if( mListener != null )
                            mListener.onMediaClicked(mLatestList.get(position), position);
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            return mLatestList.size();
        }

        @Override
        public int getItemViewType(int position) {

            int type = 0;

            // Unlike the query adapters, a single-row list also gives type 1; the type does not
            // affect which holder is created.
            if( position == (mLatestList.size() - 1) ) {
                type = 1;
            }

            return type;
        }

        /**
         * Offsets chain through the list size: 0, then 30, then 60. A reply shorter than 30, for
         * example 12 items, ends paging. An error or a null reply also ends paging for good, and
         * only a new showLatest restarts it. Every element is cast to Media, so a reply element of
         * another type throws ClassCastException inside the callback.
         */
        private void loadMore() {

            if( !mIsLoading && mHasMore ) {

                if( mListener != null )
                    mListener.onMediaLoadingMore();

                mIsLoading = true;
                CloudManager.invokeLatest(mLatestList.size(), QUERY_SIZE_FOR_LATEST, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object o, ParseException e) {
                        if (e == null && o != null) {
                            List<Object> syncLatest;
                            syncLatest = (List) o;
                            List<Media> finalSyncList = new ArrayList<Media>();

                            Dlog.d(CLASS_NAME + " .loadMore()",
                                    "syncLatest items = " + syncLatest.size(), DEBUG_THIS);

                            if( syncLatest.size() < QUERY_SIZE_FOR_LATEST)
                                mHasMore = false;

                            for (Object medias : syncLatest) {
                                finalSyncList.add((Media) medias);
                            }


                            mLatestList.addAll(finalSyncList);

                            mIsLoading = false;


                            // The range starts at the new size minus the batch: with 30 rows
                            // already present and 12 added, positions 30 to 41 are inserted.
                            LatestAdapter.this.notifyItemRangeInserted(mLatestList.size() - finalSyncList.size(), finalSyncList.size());

                        }else{
                            mIsLoading = false;
                            mHasMore = false;
                        }

                        // Fires on both the success path and the failure path, after the flags
                        // have been updated.
                        if( mListener != null )
                            mListener.onMediaLoadingMoreDone();
                    }
                });
            }
        }
    }

    /**
     * Has no paging. Holders are cast straight to MediaHolder, which is the only holder type
     * onCreateViewHolder returns.
     */
    class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<Media> mMediaList;


        public MediaListAdapter(List<Media> mediaList) {
            mMediaList = mediaList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MediaHolder(new MediaGridItem(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ((MediaHolder) holder).setMedia(mMediaList.get(position));
            ((MediaHolder) holder).mThumbnailImageView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if( mListener != null )
                        mListener.onMediaClicked(mMediaList.get(position), position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mMediaList == null? 0 : mMediaList.size();
        }
    }

    /**
     * Inflates the grid item layout into itself as the root. onMeasure passes the width spec as
     * the height spec, so each cell is as tall as its grid column is wide.
     */
    class MediaGridItem extends RelativeLayout {

        public MediaGridItem(Context context) {
            super(context);
            initialize(context);
        }

        public MediaGridItem(Context context, AttributeSet attrs) {
            super(context, attrs);
            initialize(context);
        }

        public MediaGridItem(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initialize(context);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // square item: height follows width
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }

        private void initialize(Context context) {
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.view_media_grid_item, this, true);
        }
    }


    /**
     * A centred "Loading..." label in black on white, measured as a square in the same way as
     * MediaGridItem.
     */
    class LoadingMore extends TextView {

        public LoadingMore(Context context) {
            super(context);
            initialize(context);
        }

        public LoadingMore(Context context, AttributeSet attrs) {
            super(context, attrs);
            initialize(context);
        }

        public LoadingMore(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initialize(context);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // square item: height follows width
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }

        private void initialize(Context context) {
            setTextColor(context.getResources().getColor(R.color.black));
            setBackgroundColor(context.getResources().getColor(R.color.white));
            setGravity(Gravity.CENTER);
            setText("Loading...");
        }
    }

    /*
    Query's the media stream of the given users posts.
     */
    class MediaQueryFactory extends Stream<Media> {

        private final ParseUser mUser;

        public MediaQueryFactory(ParseUser user) {
            mUser = user;
        }

        /**
         * Returns only posts whose fromUser is mUser and that have file, medium and thumbnail set,
         * with types in HomeStream.SUPPORTED_MEDIA_TYPES, newest first. Including fromUser fetches
         * the author together with each media row.
         */
        @Override
        protected ParseQuery<Media> getQuery() {
            ParseQuery<Media> query = ParseQuery.getQuery(Media.class);
            query.whereEqualTo("fromUser", mUser);
            query.whereExists("file");
            query.whereExists("medium");
            query.whereExists("thumbnail");
            query.whereContainedIn("type", Arrays.asList(HomeStream.SUPPORTED_MEDIA_TYPES));
            query.include("fromUser");
            query.addDescendingOrder("createdAt");
            return query;
        }
    }

    /*
    Query's all media's tagged to a user
     */
    class TaggedInMediaQueryFactory extends Stream<UserActivity> {

        private final ParseUser mUser;

        public TaggedInMediaQueryFactory(ParseUser user) {
            mUser = user;
        }

        /**
         * Matches activity rows where mUser is the person and the type is "tag". Including media
         * and media.fromUser fetches the tagged media and its author together with each row, which
         * ActivityQueryAdapter then reads through getMedia.
         */
        @Override
        protected ParseQuery<UserActivity> getQuery() {
            ParseQuery<UserActivity> query = ParseQuery.getQuery(UserActivity.class);
            query.whereEqualTo("person", mUser);
            query.whereEqualTo("type", "tag");
            query.include("media");
            query.include("media.fromUser");
            query.addDescendingOrder("createdAt");
            return query;
        }
    }
}
