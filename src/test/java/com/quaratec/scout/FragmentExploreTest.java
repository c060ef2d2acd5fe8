/*
 * Robolectric tests for the Explore tab: its Trending, Latest and per-hashtag sections,
 * pull-to-refresh, offline handling, rebuilding the fragment's view, and moving from thumbnails
 * and "See more" into comment and grid screens. signUp and openExplore put the app on the tab as a
 * registered user; explore() waits for the tab's sync to end before any section is read.
 * sections(), cells() and thumbnails() find a section by its exact title and count its thumbnails.
 * Each test makes its hashtag unique through TestSupport.uniqueName, so its section holds only its
 * own posts, and tearDown deletes the current user's posts after each test.
 */
package com.quaratec.scout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.quaratec.R;
import com.quaratec.TestSupport;
import com.quaratec.activities.CommentActivity;
import com.quaratec.activities.HomeMainActivity;
import com.quaratec.activities.ViewMediaGridActivity;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;
import com.quaratec.utility.SharedState;
import com.quaratec.widget.ExploreSectionView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentExploreTest {

    /** Signs up a registered user, who becomes the current user. */
    public static User signUp(String prefix) throws Exception {
        User user = TestSupport.signUp(prefix);
        // The registered flag is saved to the server, not only set locally.
        user.put("registered", true);
        user.save();
        return user;
    }

    /** Starts the app as the current user, which opens home, and selects the Explore tab. */
    public static HomeMainActivity openExplore() throws Exception {
        // The launch screen hands off to home; its next started intent is the one used to build
        // HomeMainActivity.
        Activity landing = TestSupport.launch().get();
        Intent home = shadowOf(landing).getNextStartedActivity();
        HomeMainActivity activity = Robolectric.buildActivity(HomeMainActivity.class, home).setup().get();
        // The tab strip is the first child of the tabs view; its child 1 is the Explore tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.home_tabs)).getChildAt(0);
        strip.getChildAt(1).performClick();
        return activity;
    }

    /** Waits until the Explore tab's sync has ended (its progress bar is hidden). */
    static View explore(HomeMainActivity activity) throws Exception {
        View root = null;
        // Picks the FragmentExplore among the activity's fragments; when more than one matches,
        // the last one wins.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentExplore) root = fragment.getView();
        }
        View progress = root.findViewById(R.id.fragment_explore_pb_loading_hashTag_sections);
        TestSupport.waitFor("the explore sync", () -> progress.getVisibility() == View.GONE);
        return root;
    }

    /** The sections titled title. */
    static List<ExploreSectionView> sections(View root, String title) {
        ArrayList<View> titles = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains title, ignoring case, so the
        // loop keeps only section-title views with exactly that text, for example not a caption
        // that contains "Trending".
        root.findViewsWithText(titles, title, View.FIND_VIEWS_WITH_TEXT);
        List<ExploreSectionView> found = new ArrayList<>();
        for (View view : titles) {
            if (view.getId() == R.id.view_scout_section_title && title.equals(((TextView) view).getText().toString())) {
                // The title's grandparent is the section view.
                found.add((ExploreSectionView) view.getParent().getParent());
            }
        }
        return found;
    }

    /** A section's thumbnails followed by its "See more" footer. */
    static ViewGroup cells(ExploreSectionView section) {
        // The gallery's first child holds the thumbnails, followed by the "See more" footer as its
        // last child.
        return (ViewGroup) ((ViewGroup) section.findViewById(R.id.view_scout_section_media_gallery)).getChildAt(0);
    }

    static int thumbnails(ExploreSectionView section) {
        // Subtracts the footer; for example, 5 children mean 4 thumbnails.
        return cells(section).getChildCount() - 1;
    }

    /** Deletes the current user's posts, so that its hashtags do not crowd later runs' trending terms. */
    @After
    public void tearDown() throws Exception {
        deletePosts();
    }

    public static void deletePosts() throws Exception {
        // Does nothing when no user is signed in.
        if (ParseUser.getCurrentUser() != null) {
            ParseObject.deleteAll(ParseQuery.getQuery(Media.class).whereEqualTo("fromUser", ParseUser.getCurrentUser()).find());
        }
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void exploreShowsTrendingLatestAndHashtagSectionsAndRefreshesOnPull() throws Exception {
        signUp("ex");
        String tag = "#" + TestSupport.uniqueName("tag");
        for (int i = 0; i < 4; i++) TestSupport.postMedia("sunset " + i + " " + tag);
        View root = explore(openExplore());

        int trending = thumbnails(sections(root, "Trending").get(0));
        // Trending and Latest may hold other users' posts, so only bounds are checked: at most 30,
        // and Latest holds at least the 4 posts made here.
        assertTrue(trending > 0 && trending <= 30);
        int latest = thumbnails(sections(root, "Latest").get(0));
        assertTrue(latest >= 4 && latest <= 30);
        // The unique hashtag gives a section holding exactly the 4 posts made here.
        assertEquals(4, thumbnails(sections(root, tag).get(0)));
        assertEquals(View.GONE, root.findViewById(R.id.fragment_explore_rl_dimmer_overlay).getVisibility());

        // A fifth post must appear after the pull, which shows the refresh reloads the sections.
        TestSupport.postMedia("one more " + tag);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) root.findViewById(R.id.fragment_explore_srl_swipe_container);
        pullDown(swipe);
        TestSupport.waitFor("the new post in the hashtag section", () -> thumbnails(sections(root, tag).get(0)) == 5);
        TestSupport.waitFor("the spinner to stop", () -> !swipe.isRefreshing());
        // The refresh replaces the hashtag section rather than adding a second one.
        assertEquals(1, sections(root, tag).size());
    }

    /**
     * A finger drag down the refresh layout. Robolectric does not draw, so the host's end of the
     * spinner's animation, which starts the refresh, is called here.
     */
    static void pullDown(SwipeRefreshLayout swipe) throws Exception {
        // Down at y = 10, then moves every 20 px from 20 to 400, using y as the event time, then
        // up at 400.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 400; y += 20) swipe.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 100, 400, 0));
        // View.onAnimationEnd is protected, so it is called through reflection on each child
        // except the scroll view, which leaves the spinner.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i).getId() != R.id.test_scroll_view) end.invoke(swipe.getChildAt(i));
        }
    }

    @Test
    public void hashtagSectionsComeBackWhenTheTabsViewIsMadeAgain() throws Exception {
        signUp("ex");
        String tag = "#" + TestSupport.uniqueName("tag");
        for (int i = 0; i < 3; i++) TestSupport.postMedia("again " + i + " " + tag);
        HomeMainActivity activity = openExplore();
        explore(activity);
        Fragment explore = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentExplore) explore = fragment;
        }

        // Its view is destroyed and made again while the fragment lives, as a pager does.
        activity.getSupportFragmentManager().beginTransaction().detach(explore).commitNow();
        // Attaching again rebuilds the view, and explore() waits for the new view's sync.
        activity.getSupportFragmentManager().beginTransaction().attach(explore).commitNow();

        View root = explore(activity);
        assertEquals(1, sections(root, tag).size());
        // The rebuilt view shows the hashtag section once, with all 3 posts.
        assertEquals(3, thumbnails(sections(root, tag).get(0)));
    }

    @Test
    public void offlinePullShowsNoInternetDialog() throws Exception {
        signUp("ex");
        View root = explore(openExplore());
        Dialog before = ShadowDialog.getLatestDialog();
        // No active network makes the app see itself offline.
        shadowOf((ConnectivityManager) root.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) root.findViewById(R.id.fragment_explore_srl_swipe_container);
        pullDown(swipe);
        // Runs the work the pull posted to the main thread, so the dialog is shown before the
        // checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // A new dialog is showing, with the no-internet message.
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        assertEquals(root.getContext().getString(R.string.no_internet_message),
                ((MaterialDialog) dialog).getContentView().getText().toString());
        // The spinner and the progress bar are both stopped, so the tab is not left waiting.
        assertFalse(swipe.isRefreshing());
        assertEquals(View.GONE, root.findViewById(R.id.fragment_explore_pb_loading_hashTag_sections).getVisibility());
    }

    @Test
    public void thumbnailOpensThatPostsComments() throws Exception {
        signUp("ex");
        String tag = "#" + TestSupport.uniqueName("tag");
        TestSupport.postMedia("first " + tag);
        TestSupport.postMedia("second " + tag);
        Media newest = TestSupport.postMedia("third " + tag);
        HomeMainActivity activity = openExplore();
        View root = explore(activity);

        // The first cell is the newest post, "third", because sections list newest first.
        cells(sections(root, tag).get(0)).getChildAt(0).performClick();

        Intent intent = next(activity);
        assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
        // The post reaches the comments screen through SharedState under the key in the intent.
        assertEquals(newest.getObjectId(), ((Media) SharedState.get(intent.getStringExtra("sharedStateKey"))).getObjectId());
        // A thumbnail from a section passes -1 as the list position; a grid cell passes its index.
        assertEquals(-1, intent.getIntExtra(CommentActivity.EXTRA_POSITION_IN_LIST, 0));
    }

    @Test
    public void seeMoreOpensTrendingLatestAndHashtagGridsWhoseCellsOpenComments() throws Exception {
        String tag = "#" + TestSupport.uniqueName("tag");
        // A private user's tagged post, made before the registered user signs up and becomes
        // current.
        User hidden = TestSupport.signUp("private");
        hidden.put("private", true);
        hidden.save();
        TestSupport.postMedia("a private post " + tag);
        signUp("ex");
        // 31 posts, one more than a page of 30, with the hashtag on the first three only.
        for (int i = 0; i < 31; i++) TestSupport.postMedia("grid " + i + (i < 3 ? " " + tag : ""));
        HomeMainActivity activity = openExplore();
        View root = explore(activity);

        // Trending: the section's list, handed over through SharedState
        ViewGroup trending = cells(sections(root, "Trending").get(0));
        // The footer is the last cell; the Trending grid shows as many posts as the section has
        // thumbnails.
        trending.getChildAt(trending.getChildCount() - 1).performClick();
        assertEquals(trending.getChildCount() - 1, openGrid(next(activity), ViewMediaGridActivity.TYPE_TRENDING).getAdapter().getItemCount());

        // Latest: 30 at first, the next page once the grid is scrolled to its end
        sections(root, "Latest").get(0).findViewById(R.id.view_scout_section_header).performClick();
        RecyclerView latest = openGrid(next(activity), ViewMediaGridActivity.TYPE_LATEST);
        TestSupport.waitFor("the first page", () -> latest.getAdapter().getItemCount() == 30);
        // Scrolling to the last of the first 30 cells loads the next page.
        latest.scrollToPosition(29);
        TestSupport.waitFor("the next page", () -> latest.getAdapter().getItemCount() > 30);

        // Hashtag: the posts with that hashtag but a private user's, newest first; a cell opens
        // that post's comments
        ViewGroup tagged = cells(sections(root, tag).get(0));
        // The private user's post is left out, so only the three posts made here show.
        assertEquals(3, thumbnails(sections(root, tag).get(0)));
        tagged.getChildAt(tagged.getChildCount() - 1).performClick();
        RecyclerView hashtag = openGrid(next(activity), ViewMediaGridActivity.TYPE_HASHTAG);
        TestSupport.waitFor("the hashtag's posts", () -> hashtag.getAdapter().getItemCount() == 3);
        // Measuring and laying out the grid at 320x480 makes the RecyclerView create its cell
        // views, so getChildAt can reach them.
        hashtag.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        hashtag.layout(0, 0, 320, 480);
        // The third cell is the oldest of the three tagged posts, "grid 0", since the grid lists
        // newest first.
        hashtag.getChildAt(2).findViewById(R.id.view_media_grid_item_iv_thumbnail).performClick();
        Intent comments = next((Activity) hashtag.getContext());
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("grid 0 " + tag, ((Media) SharedState.get(comments.getStringExtra("sharedStateKey"))).getCaption());
        // A grid cell passes its index, here 2, as the list position.
        assertEquals(2, comments.getIntExtra(CommentActivity.EXTRA_POSITION_IN_LIST, -1));
    }

    static RecyclerView openGrid(Intent intent, int type) {
        assertEquals(ViewMediaGridActivity.class.getName(), intent.getComponent().getClassName());
        // The type extra reads as 0 when it is missing.
        assertEquals(type, intent.getIntExtra(ViewMediaGridActivity.PARAM_TYPE, 0));
        Activity grid = Robolectric.buildActivity(ViewMediaGridActivity.class, intent).setup().get();
        return (RecyclerView) grid.findViewById(R.id.activity_view_media_grid_grid);
    }
}
