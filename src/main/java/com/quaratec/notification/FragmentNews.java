/*
 * Shows a pull-to-refresh list of news notifications, limited to forum notifications or not by a
 * flag read from the fragment arguments. onCreate reads the flag, onCreateView builds the swipe
 * layout, list and adapter, and onActivityCreated starts the first load. Each reload queries a new
 * NewsStream and keeps it only on success, while getMoreNotifications continues the kept stream.
 * Both routes hand the adapter the stream with the added and total counts from the callback.
 */
package com.quaratec.notification;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaratec.R;
import com.quaratec.cloud.NewsStream;
import com.quaratec.cloud.Stream;
import com.quaratec.utility.ConnectionUtils;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;

public class FragmentNews extends Fragment implements SwipeRefreshLayout.OnRefreshListener  {
    public static final boolean DEBUG_THIS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = FragmentNews.class.getSimpleName();
    public static final String FRAGMENT_TAG = "FragmentNews";

    /**
     * Rows asked for in each query, used both by a full reload and by each further page.
     */
    public static final int QUERY_ROW_LIMIT   = 30;

    boolean firstTime = true;

    RecyclerView rvNotifications;
    /**
     * Stream from the last successful reload; it stays null until one succeeds, and
     * getMoreNotifications continues it.
     */
    private NewsStream mNewsStream;
    NotificationAdapter notificationAdapter;
    private SwipeRefreshLayout mSwipeLayout;

    // Various Query fields
    private boolean mForumNotifications = false;

    /**
     * The flag is kept in the arguments, so a fragment the system recreates reads it back.
     */
    public static FragmentNews newInstance (boolean forumNotifications) {
        FragmentNews fragment = new FragmentNews();
        Bundle args = new Bundle();
        args.putBoolean("forumNotifications", forumNotifications);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Dlog.d(CLASS_NAME + " .onCreateView()", "onCreateView", DEBUG_METHOD_CALLS);
        Utils.trackThisFragmentWithGA(getActivity(), this);


        View v = inflater.inflate(R.layout.fragment_news, null);
        rvNotifications = (RecyclerView) v.findViewById(R.id.lvUserList);
        mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.primary,
                R.color.gray,
                R.color.white,
                R.color.primary
        );

        // onCreate runs before onCreateView, so the adapter already gets the flag read from the
        // arguments.
        notificationAdapter = new NotificationAdapter(this, mForumNotifications);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(v.getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvNotifications.setLayoutManager(mLayoutManager);

        rvNotifications.setAdapter(notificationAdapter);

        return v;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance; a fragment built without arguments gets null from
        // getArguments() here.
        mForumNotifications = getArguments().getBoolean("forumNotifications");
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dlog.d(CLASS_NAME + " .onActivityCreated()", "onActivityCreated", DEBUG_METHOD_CALLS);
        PushNotificationManager.getInstance().getPushUserId();
        PushNotificationManager.getInstance().getPushMediaId();

        Dlog.e(CLASS_NAME + ".onActivityCreated()",  "firstTime=true: notifications", DEBUG_THIS);
        firstTime = false;

        // The first load runs here, after onCreateView, because refreshNotifications needs
        // mSwipeLayout to exist.
        refreshNotifications();
    }


    @Override
    public void onResume() {
        super.onResume();
        Dlog.d(CLASS_NAME + " .onResume()", "onResume", DEBUG_METHOD_CALLS);
    }


    @Override
    public void onStop() {
        super.onStop();
        Dlog.d(CLASS_NAME + " .onStop()", "onStop", DEBUG_METHOD_CALLS);
        // Clears the spinner so it is not left showing when the fragment stops before a query has
        // finished.
        mSwipeLayout.setRefreshing(false);
    }


    @Override
    public void onRefresh () {
        refreshNotifications();
    }


    private void refreshNotifications () {
        if(ConnectionUtils.isConnectedToInternet(getActivity().getApplicationContext())){
            // A fresh stream per reload; it replaces mNewsStream only on success, so after a
            // failure, paging still uses the previous stream.
            final NewsStream stream = new NewsStream();
            mSwipeLayout.setRefreshing(true);
            stream.handleQueries(new Stream.Callback() {
                @Override
                public void done(int added, int total, Exception e) {
                    // The spinner is cleared before the error check so it stops on both success
                    // and failure.
                    mSwipeLayout.setRefreshing(false);
                    // A failed reload keeps the list shown and says why.
                    if (e != null) {
                        // The callback can arrive after the fragment has left its activity, in
                        // which case no dialog is shown.
                        if (getActivity() != null) Utils.showErrorMsgDialog(getActivity(), e.getMessage());
                        return;
                    }
                    mNewsStream = stream;
                    // Hands the adapter the stream with the rows this query added and the stream's size.
                    notificationAdapter.setStream(mNewsStream, added, total);
                }
            }, mForumNotifications,true, QUERY_ROW_LIMIT);
        } else {
            // Offline, no query is made and the spinner is not started.
            Utils.showNoInternetDialog(getActivity());
        }
    }


    /**
     * Must only run after a reload has succeeded, since it uses mNewsStream, which is set only
     * then; it passes false where refreshNotifications passes true.
     */
    public void getMoreNotifications () {
        mNewsStream.handleQueries(new Stream.Callback() {
            @Override
            public void done(int added, int total, Exception e) {
                // A failed page is reported and leaves the list as it was.
                if (e != null) {
                    if (getActivity() != null) Utils.showErrorMsgDialog(getActivity(), e.getMessage());
                    return;
                }
                // Paging never starts or stops the swipe spinner; only the counts handed to the
                // adapter change.
                notificationAdapter.setStream(mNewsStream, added, total);
            }
        }, mForumNotifications, false, QUERY_ROW_LIMIT);
    }


    @Override
    public void onDestroy() {
        Dlog.d(CLASS_NAME + " .onDestroy()", "onDestroy", DEBUG_METHOD_CALLS);
        super.onDestroy();
    }

}
