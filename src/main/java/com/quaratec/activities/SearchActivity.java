/*
 * Runs a search screen that takes a query from a search intent or from the toolbar's SearchView
 * and shows matches in two swipeable tabs, users first and hashtags second. handleNewSearchIntent
 * and the query listener both write the query into the static searchText and then call search(),
 * which installs a fresh two-page pager adapter and binds the sliding tabs to it again. Each tab
 * fragment reads searchText through getKeyword when its view is created, then builds a search
 * provider and a list adapter that reads rows straight from it. In onResume the fragment registers
 * as the provider's listener and fetches a first batch if the provider is empty. Provider
 * callbacks choose between the list and a no-results message, and on the users tab, scrolling to
 * the list's end asks for more.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.HashtagSearchProvider;
import com.quaratec.cloud.User;
import com.quaratec.cloud.UserSearchProvider;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.quaratec.widget.SlidingTabLayout;

/**
 * Hosts the toolbar and the tabbed pager. The toolbar is null-checked, but the pager and tab strip
 * are used directly, so the layout must provide both ids looked up in onCreate.
 */
public class SearchActivity extends AppCompatActivity {
    // Set to true for object life cycles (construction, finalization)
    public static final boolean DEBUG_METHOD_CALLS = false;
    // Set to true for logging specific to this class
    public static final boolean DEBUG_THIS = false;

    // Members ------------------------------------------------------------------------------------
    // Use this with Dlog statements to emit this class name
    public static final String CLASS_NAME = SearchActivity.class.getSimpleName();

    /**
     * Latest query, shared by the activity and every tab fragment through getKeyword. Because it
     * is static, it outlives any one activity instance and is overwritten by each new search from
     * an intent or a submit.
     */
    private static String searchText = "";
    /**
     * Its adapter is replaced on every search. search() dereferences it, so onCreate must have
     * found it before any query is handled.
     */
    private ViewPager mViewPager;

    /**
     * Bound to mViewPager again at the end of each search() so its tabs follow the newly set
     * adapter.
     */
    private SlidingTabLayout mSlidingTabLayout;

    // Lifecycle Methods ---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Dlog.d(CLASS_NAME + " .onCreate()", "onCreate", DEBUG_METHOD_CALLS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        // GA tracking. Google Analytics (GA) is used to track user metrics on many activities.
        // Note that this does not track a user clicking on a view. If you use an onClick() listener
        // implement it there.
        Utils.trackThisActivityWithGA(this);

        // The layout may omit the toolbar. In that case no support action bar is installed here,
        // and the fragments check getSupportActionBar for null before setting a title.
        Toolbar mToolBar = (Toolbar) findViewById(R.id.toolbar);
        // Check that the activity is using the layout version with the Toolbar
        if (mToolBar != null) {
            // Set the Toolbar Title text
            mToolBar.setTitle("Search for users");

            // Setting toolbar as the ActionBar with setSupportActionBar() call
            setSupportActionBar(mToolBar);
        }

        // ViewPager and its adapters use support library fragments, so use getSupportFragmentManager.
        mViewPager = (ViewPager) findViewById(R.id.activity_search_pager);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.activity_search_sliding_tabs);

        // The launching intent is handled only after the pager and tab strip are looked up,
        // because search() uses both. An intent without a query extra leaves the pager with no
        // adapter.
        handleNewSearchIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Dlog.d(CLASS_NAME + " .onNewIntent()", "onNewIntent", DEBUG_METHOD_CALLS);
        super.onNewIntent(intent);

        // Used when a search intent reaches an instance that is already running. The new query
        // replaces the old one and the pager is rebuilt in place.
        handleNewSearchIntent(intent);
    }

    /**
     * Searches only when the extras contain SearchManager.QUERY; a missing bundle or key does
     * nothing. The value is stored in searchText before search() runs, so fragments created by
     * that search read the new query.
     */
    private void handleNewSearchIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey(SearchManager.QUERY)) {
            searchText = bundle.getString(SearchManager.QUERY);
            search(searchText);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Any failure while wiring the SearchView is logged and swallowed. The method still
        // returns true, so the menu is shown, but submits may then go unheard.
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.scout, menu);

            // Get the SearchView and listen for submitted queries
            MenuItem searchMenuItem = menu.findItem(R.id.search);

            // The search item's action view must be a support SearchView. If it is not, this cast
            // throws into the catch below and no query listener is attached.
            final SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // A submit stores the query and reruns the search in this same activity. Returning
                // true tells the SearchView the submit is handled, so it performs no default
                // action of its own.
                @Override public boolean onQueryTextSubmit(String query) {
                    searchText = query;
                    search(searchText);
                    return true;
                }
                // Typing alone triggers nothing; only a submit starts a search.
                @Override public boolean onQueryTextChange(String newText) {
                    return true;
                }
            });
        } catch (Exception e) {
            Dlog.e(CLASS_NAME + ".onCreateOptionsMenu()", "Exception: " + e.getMessage(), false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean isHandled = false;

        // The home/up button logs a back event and then behaves like the back key. Every other
        // item goes to the default handling, whose result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                Utils.trackThisEventWithGA(this,
                        getString(R.string.ga_category_search_users),
                        getString(R.string.ga_action_click),
                        getString(R.string.ga_label_back));
                onBackPressed();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    // Private methods -----------------------------------------------------------------------------
    private void search(String query) {
        Dlog.d(CLASS_NAME + " .search()", "search: " + query, DEBUG_METHOD_CALLS);

        // Every search is logged, with the raw query text as the event label.
        Utils.trackThisEventWithGA(this,
                getString(R.string.ga_category_search_users),
                getString(R.string.ga_action_swipe),
                query);

        // Each search builds a new adapter holding this query, and the tabs are attached again
        // below after the adapter is set. The last search's page listeners go first, the tabs'
        // own listener included, which setViewPager adds back.
        SearchPagerAdapter searchPagerAdapter = new SearchPagerAdapter(this, query, getSupportFragmentManager());
        mViewPager.setAdapter(searchPagerAdapter);
        mViewPager.clearOnPageChangeListeners();
        // Logs which tab was reached. Position 0 counts as the users tab, and any other position
        // counts as hashtags.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    Utils.trackThisEventWithGA(SearchActivity.this,
                            getString(R.string.ga_category_search_users),
                            getString(R.string.ga_action_swipe),
                            getString(R.string.ga_label_tab));
                } else {
                    Utils.trackThisEventWithGA(SearchActivity.this,
                            getString(R.string.ga_category_search_hashtags),
                            getString(R.string.ga_action_swipe),
                            getString(R.string.ga_label_tab));
                }
                mViewPager.setCurrentItem(position);
            }
        });

        // A '#' anywhere in the query opens the hashtag page at index 1; for example "#sunset" and
        // "a#b" both go there, while "sunset" does not. The swipe listener is already added at
        // this point, so this jump is also logged as a hashtag tab event.
        if (query.contains("#")) {
            mViewPager.setCurrentItem(1);
        }

        // Setting the properties of the SlidingTabs.
        // Setting Custom Color for Text in the Slidetabs
        mSlidingTabLayout.setTextTitleSize(14);
        // Configure the colors of the tabs/pager
        mSlidingTabLayout.setTextTitleColor(getResources().getColorStateList(R.color.search_tab_text_selector));
        // The tab strip is restyled on every search, before it is bound to the pager below.
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.primary));

        // Specify that tabs should be displayed in equal-width and centered in the layout area
        mSlidingTabLayout.setDistributeEvenly(true);

        // Setting the ViewPager For the SlidingTabsLayout
        mSlidingTabLayout.setViewPager(mViewPager);
    }

    // Nested Classes ------------------------------------------------------------------------------
    public static class SearchPagerAdapter extends FragmentPagerAdapter {
        // Instance variables --------------------------------------------------------------------------
        private String mTab1Title = null;
        /**
         * Both titles are filled from string resources only when a context is given. With a null
         * context they stay null, and getPageTitle falls back to fixed labels.
         */
        private String mTab2Title = null;

        /**
         * Passed to each tab fragment as its keyword argument.
         */
        private String mKeywords;
        private Context mContext;

        // Constructors --------------------------------------------------------------------------------
        public SearchPagerAdapter(Context context, String keyword, FragmentManager fragmentManager) {
            super(fragmentManager);

            mKeywords = keyword;
            mContext = context;

            if (mContext != null) {
                Resources res = mContext.getResources();
                mTab1Title = res.getString(R.string.search_tab_title_users);
                mTab2Title = res.getString(R.string.search_tab_title_hash_tags);
            }
        }

        // Implemented methods (FragmentPagerAdapter) --------------------------------------------------
        @Override
        public Fragment getItem(int position) {
            // Position 0 builds the users tab and any other position builds the hashtag tab.
            // FragmentPagerAdapter calls this only when no fragment is already stored for the
            // pager id and position. A later search on the same pager can therefore reuse
            // fragments made for an earlier query, whose keyword arguments are stale. For that
            // reason the fragments take the query from searchText via getKeyword.
            return (position == 0) ? UserFragment.newInstance(mKeywords) : HashtagFragment.newInstance(mKeywords);
        }

        @Override
        public int getCount() {
            // Fixed at two pages, matching the two cases in getItem and getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Resource titles are used when they were loaded; otherwise the fixed labels "@USERS"
            // and "#HASHTAGS" are returned.
            return (position == 0) ? ((mTab1Title != null) ? mTab1Title : "@USERS") : ((mTab2Title != null) ? mTab2Title : "#HASHTAGS");
        }
    }

    /**
     * Shared base for both tabs. It owns the progress bar, the no-results message and the results
     * list, and lets subclasses supply the adapter and respond when the list end is reached.
     */
    public static class SearchFragment extends Fragment  {
        // Constants -----------------------------------------------------------------------------
        protected static final String  PARAM_KEYWORD = "keyword";

        // Instance variables --------------------------------------------------------------------------
        private ListView mResultsListView;
        private ProgressBar mProgressBar;
        private TextView mMessageTextView;

        // Implemented methods (Fragment) ------------------------------------------------------------
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment_search, container, false);
            mProgressBar = (ProgressBar)rootView.findViewById(R.id.fragment_search_progressbar);
            mMessageTextView = (TextView)rootView.findViewById(R.id.fragment_search_message);
            // Only the progress bar starts out visible. The message and the list stay hidden until
            // setNoResults chooses one of them.
            mMessageTextView.setVisibility(View.GONE);
            mResultsListView = (ListView) rootView.findViewById(R.id.fragment_search_list);
            mResultsListView.setVisibility(View.GONE);

            mResultsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // check if we need to pre load more results
                    if (mResultsListView.getAdapter() != null) {
                        // Fires whenever the last row is on screen and the adapter has at least
                        // one row. For example, with 20 rows, first visible 12 and 8 visible, 12 +
                        // 8 >= 20 triggers it. It runs on every scroll callback near the end, so
                        // onLoadMore must ignore repeated calls. An empty list never triggers it.
                        if (mResultsListView.getAdapter().getCount() > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                            onLoadMore();
                        }
                    }
                }
            });

            return rootView;
        }

        /**
         * Valid only after onCreateView, because that is where the list view is looked up.
         */
        protected void setAdapter(BaseAdapter value) {
            mResultsListView.setAdapter(value);
        }

        /**
         * By default this does nothing. The users tab overrides it to fetch the next batch; the
         * hashtag tab keeps this version, so it never pages.
         */
        protected void onLoadMore() {
            // No-op
        }

        /**
         * Hides the progress bar. Passing true shows the message and passing false shows the list;
         * neither call hides the other view.
         */
        protected void setNoResults(boolean value) {
            mProgressBar.setVisibility(View.GONE);
            if (value) {
                mMessageTextView.setVisibility(View.VISIBLE);
            } else {
                mResultsListView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Returns the activity's static searchText, not the argument saved by newInstance. Every
         * tab therefore sees the latest query, even a fragment first built for an older one.
         */
        public String getKeyword() {
            return searchText;
        }
    }

    /**
     * Users tab. It queries a UserSearchProvider and requests further batches as the list is
     * scrolled to its end.
     */
    public static class UserFragment extends SearchFragment implements  UserSearchProvider.Listener {
        // Constants -----------------------------------------------------------------------------
        private static final int PAGE_SIZE = 1000;

        // Instance variables --------------------------------------------------------------------------
        private  UserSearchProvider mUserSearchProvider;
        private UserSearchAdapter mUserSearchAdapter;

        /**
         * Stores the keyword under PARAM_KEYWORD in the arguments bundle, although getKeyword
         * never reads it back.
         */
        public static UserFragment newInstance(String keyword) {
            UserFragment fragment = new UserFragment();
            Bundle args = new Bundle();
            args.putString(PARAM_KEYWORD, keyword);
            fragment.setArguments(args);
            return fragment;
        }

        // Implemented methods (Fragment) ------------------------------------------------------------
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Dlog.d(CLASS_NAME + " .onCreateView()", "UserFragment.onCreateView", DEBUG_THIS);

            // Inflate the layout for this fragment
            View rootView = super.onCreateView(inflater, container, savedInstanceState);

            // The provider is built from the keyword at view creation. A view made again for a
            // new search gets a new provider, and the last one no longer reports here.
            if (mUserSearchProvider != null) mUserSearchProvider.setListener(null);
            mUserSearchProvider = new UserSearchProvider(getKeyword());
            // The adapter reads rows directly from the provider. After a provider callback,
            // notifyDataSetChanged is enough to show the new rows.
            mUserSearchAdapter = new UserSearchAdapter(getActivity(), mUserSearchProvider, getActivity().getLayoutInflater());
            setAdapter(mUserSearchAdapter);

            // When an action bar is present, its title is set to the current query.
            if (((AppCompatActivity)getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getKeyword());
            }

            return rootView;
        }

        @Override
        public void onResume() {
            Dlog.d(CLASS_NAME + " .onResume()", "UserFragment.onResume", DEBUG_METHOD_CALLS);
            super.onResume();

            // Register callback and request data
            mUserSearchProvider.setListener(this);

            // A first batch is requested only when the provider holds nothing. Returning to a tab
            // that already has rows does not refetch, but a provider whose query found nothing is
            // queried again on each resume.
            if (mUserSearchProvider.size() == 0) {
                mUserSearchProvider.query(PAGE_SIZE);
            }
        }

        @Override
        public void onDestroy() {
            Dlog.d(CLASS_NAME + " .onDestroy()", "UserFragment.onDestroy", DEBUG_METHOD_CALLS);
            super.onDestroy();

            // Detaches the listener so the provider no longer calls back into this fragment.
            mUserSearchProvider.setListener(null);
        }

        // Implemented methods (UserSearchProvider.Listener) -------------------------------------------
        @Override
        public void onResults(int skip, int count, int actual, Exception exception) {
            Dlog.d(CLASS_NAME + " .onResults()", "UserFragment.onResults", DEBUG_METHOD_CALLS);

            // skip 0 marks the first batch: a positive actual count shows the list, and zero shows
            // the no-results message. Later batches (skip > 0) only refresh the list when they
            // brought rows. On an error the message is shown only if nothing has loaded yet, so a
            // failed later batch leaves earlier rows visible.
            if (exception == null) {
                if (skip == 0) {
                    if (actual > 0) {
                        setNoResults(false);
                        mUserSearchAdapter.notifyDataSetChanged();
                    } else {
                        setNoResults(true);
                    }
                } else if (skip > 0 && actual > 0) {
                    // Notify next set of items
                    mUserSearchAdapter.notifyDataSetChanged();
                }
            } else {
                // Check to see if there are any records
                if (mUserSearchProvider.size() == 0) {
                    setNoResults(true);
                }
            }
        }

        // Protected methods ---------------------------------------------------------------------------
        @Override
        protected void onLoadMore() {
            Dlog.d(CLASS_NAME + " .onLoadMore()", "UserFragment.loadMorePosts", DEBUG_METHOD_CALLS);

            // No request is made while one is in flight or after the provider reports the end of
            // results. This absorbs the repeated end-of-list scroll callbacks.
            if (!mUserSearchProvider.busy() && !mUserSearchProvider.eos()) {
                mUserSearchProvider.query(PAGE_SIZE);
            }
        }
    }

    /**
     * Hashtags tab. It follows the same flow as the users tab with a HashtagSearchProvider, asks
     * for 100 results first, and never pages because it keeps the base onLoadMore.
     */
    public static class HashtagFragment extends SearchFragment implements  HashtagSearchProvider.Listener {

        // Instance variables --------------------------------------------------------------------------
        private HashtagSearchProvider mHashtagSearchProvider;
        private HashtagSearchAdapter mHashtagSearchAdapter;

        public static HashtagFragment newInstance(String keyword) {
            HashtagFragment fragment = new HashtagFragment();
            Bundle args = new Bundle();
            args.putString(PARAM_KEYWORD, keyword);
            fragment.setArguments(args);
            return fragment;
        }

        // Implemented methods (Fragment) ------------------------------------------------------------
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View rootView = super.onCreateView(inflater, container, savedInstanceState);

            // The previous provider is detached before being replaced, so one built for an earlier
            // view no longer reports to this fragment.
            if (mHashtagSearchProvider != null) mHashtagSearchProvider.setListener(null);
            mHashtagSearchProvider = new HashtagSearchProvider(getKeyword());
            mHashtagSearchAdapter = new HashtagSearchAdapter(getActivity(), mHashtagSearchProvider, getActivity().getLayoutInflater());
            setAdapter(mHashtagSearchAdapter);

            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getKeyword());
                // Unlike the users tab, this also turns on the up arrow, which
                // onOptionsItemSelected treats as back.
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            return rootView;
        }

        @Override
        public void onResume() {
            Dlog.d(CLASS_NAME + " .onResume()", "HashtagFragment.onResume", DEBUG_METHOD_CALLS);
            super.onResume();

            // Register callback and request data
            mHashtagSearchProvider.setListener(this);

            if (mHashtagSearchProvider.size() == 0) {
                // The first request asks for 100 hashtags. No later batch is requested from this
                // tab.
                mHashtagSearchProvider.query(100);
            }
        }

        @Override
        public void onDestroy() {
            Dlog.d(CLASS_NAME + " .onDestroy()", "HashtagFragment.onDestroy", DEBUG_METHOD_CALLS);
            super.onDestroy();

            // Detaches the listener so the provider no longer calls back into this fragment.
            mHashtagSearchProvider.setListener(null);
        }

        // Implemented methods (HashtagSearchProvider.Listener) -------------------------------------------
        @Override
        public void onResults(int skip, int count, int actual, Exception exception) {
            Dlog.d(CLASS_NAME + " .onResults()", "HashtagFragment.onResults", DEBUG_METHOD_CALLS);

            // Handled as on the users tab. The first batch chooses between list and message, later
            // non-empty batches refresh the list, and errors show the message only when nothing
            // has loaded.
            if (exception == null) {
                if (skip == 0) {
                    if (actual > 0) {
                        setNoResults(false);
                        mHashtagSearchAdapter.notifyDataSetChanged();
                    } else {
                        setNoResults(true);
                    }
                } else if (skip > 0 && actual > 0) {
                    // Notify next set of items
                    mHashtagSearchAdapter.notifyDataSetChanged();
                }
            } else {
                // Check to see if there are any records
                if (mHashtagSearchProvider.size() == 0) {
                    setNoResults(true);
                }
            }
        }
    }

    /**
     * List adapter over the users tab's provider. Its row count is the provider's current size, so
     * rows appear once the provider has grown and notifyDataSetChanged is called.
     */
    public static class UserSearchAdapter extends BaseAdapter {
        // Instance variables --------------------------------------------------------------------------
        private final Context mContext;
        private final UserSearchProvider mUserSearchProvider;
        private final LayoutInflater mInflater;

        // ViewHolder used to optimize list scrolling
        class ViewHolder {
            public ImageView mAvatarImageView;
            public TextView mUsernameTextView;
        }

        // Constructors --------------------------------------------------------------------------------
        public UserSearchAdapter(Context context, UserSearchProvider userSearchProvider, LayoutInflater inflater) {
            mContext = context;
            mUserSearchProvider = userSearchProvider;
            mInflater = inflater;
        }

        // Implemented methods (BaseAdapter) ------------------------------------------------------------
        @Override
        public int getCount() {
            return mUserSearchProvider.size();
        }

        @Override
        public Object getItem(int position) {
            return mUserSearchProvider.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item id is 0, so rows cannot be told apart by id. This matters only if stable
            // ids are enabled.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentView) {
            ViewHolder viewHolder;

            // New rows are inflated and their views cached in a ViewHolder tag, and recycled rows
            // reuse that tag. This works because the adapter inflates only one row layout.
            if (convertView == null) {

                // Inflate a layout into convertView if convertView is null.
                convertView = mInflater.inflate(R.layout.view_search_user, parentView, false);

                // setup view holder
                viewHolder = new ViewHolder();
                viewHolder.mAvatarImageView = (ImageView) convertView.findViewById(R.id.view_search_user_avatar);
                viewHolder.mUsernameTextView = (TextView) convertView.findViewById(R.id.view_search_user_username);

                // set view holder to convert view
                convertView.setTag(viewHolder);
            } else {
                // Use convertView and extract the ViewHolder
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final User user = mUserSearchProvider.get(position);

            // Set the "default" downscaled image, which might cause a blip later if there isn't a low-res already cached
            if (mContext != null) {
                // The default avatar is set first, so a recycled row does not keep the previous
                // user's picture. Without a context the same default is set via setImageResource
                // instead.
                CloudManager.setCircularImageWithGlide(mContext, null, R.drawable.default_profile_pic_small, viewHolder.mAvatarImageView);
            } else {
                viewHolder.mAvatarImageView.setImageResource(R.drawable.default_profile_pic_small);
            }
            viewHolder.mUsernameTextView.setText(user.getUsername());

            // Only users that have a "picture" field load a remote image over the default.
            if (user.has("picture")) {
                CloudManager.setCircularImageWithGlide(mContext, user.getPicture().getUrl(), 0, viewHolder.mAvatarImageView);
            }

            // Each bind sets a new listener that captures this row's user. The click casts
            // mContext to Activity for logging, so the adapter must be built with an Activity, as
            // both fragments do.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mContext != null) {
                        Utils.trackThisEventWithGA((Activity)mContext,
                                mContext.getString(R.string.ga_category_search_users),
                                mContext.getString(R.string.ga_action_click),
                                mContext.getString(R.string.ga_label_list_item));

                        CoPhotoApplication.startViewProfileActivity(mContext, user, false);
                    }
                }
            });

            return convertView;
        }
    }


    /**
     * List adapter over hashtag strings from the hashtag tab's provider. Each row layout's root
     * must itself be a TextView, because getView casts it.
     */
    public static class HashtagSearchAdapter extends BaseAdapter {
        // Instance variables --------------------------------------------------------------------------
        private final Context mContext;
        private final HashtagSearchProvider mHashtagSearchProvider;
        private final LayoutInflater mInflater;

        // Constructors --------------------------------------------------------------------------------
        public HashtagSearchAdapter(Context context, HashtagSearchProvider hashtagSearchProvider, LayoutInflater inflater) {
            mContext = context;
            mHashtagSearchProvider = hashtagSearchProvider;
            mInflater = inflater;
        }

        // Implemented methods (BaseAdapter) ------------------------------------------------------------
        @Override
        public int getCount() {
            return mHashtagSearchProvider.size();
        }

        @Override
        public Object getItem(int position) {
            return mHashtagSearchProvider.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item id is 0, as in the user adapter.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentView) {
            if (convertView == null) {
                // Inflate a layout into convertView if convertView is null.
                convertView = mInflater.inflate(R.layout.view_search_hashtag, parentView, false);
            }

            final String hastag = mHashtagSearchProvider.get(position);

            // The row layout's root view is the text view itself; no holder is needed.
            TextView hashtagTextView = (TextView) convertView;
            hashtagTextView.setText(hastag);

            // A click logs the event and opens the screen for this row's hashtag through mContext,
            // which is cast to Activity for the logging call.
            hashtagTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.trackThisEventWithGA((Activity)mContext,
                            mContext.getString(R.string.ga_category_search_hashtags),
                            mContext.getString(R.string.ga_action_click),
                            mContext.getString(R.string.ga_label_list_item));

                    CoPhotoApplication.startViewHashtagActivity(mContext, hastag);
                }
            });


            return convertView;
        }
    }
}
