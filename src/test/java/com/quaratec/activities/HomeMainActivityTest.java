/*
 * Robolectric tests of the home screen, covering its toolbar, tabs, pager and navigation drawer,
 * plus the suggested-users step shown over it. That step is driven by the "suggestedUserIds"
 * config and by a stored flag. Selections made in it become "track" UserActivity rows on the
 * server, and its finish button starts a fresh home. The tests check those rows, the started
 * intents, and whether the step shows again.
 */
package com.quaratec.activities;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quaratec.R;
import com.quaratec.TestSupport;
import com.quaratec.cloud.User;
import com.quaratec.cloud.UserActivity;
import com.quaratec.fragments.FragmentHomeFeed;
import com.quaratec.scout.FragmentExplore;
import com.quaratec.tutorial.SuggestedUsersFragment;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeMainActivityTest {

    /**
     * Counts server rows of type "track" from one user to another; 1 means followed once, 0 not
     * followed.
     */
    private static int tracks(User from, User to) throws Exception {
        return ParseQuery.getQuery(UserActivity.class).whereEqualTo("user", from).whereEqualTo("person", to)
                .whereEqualTo("type", "track").count();
    }

    @Test
    public void homeHasItsToolbarTabsAndDrawer() throws Exception {
        User me = TestSupport.signUp("home");
        // Marks the suggested-users step as shown, so this test reaches home without it.
        Utils.setSuggestedUsersDialogShown(RuntimeEnvironment.getApplication(), true);
        HomeMainActivity home = Robolectric.buildActivity(HomeMainActivity.class).setup().get();

        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        assertNotNull(home.getSupportActionBar());
        // The tab strip is the first child of the tabs view, and its children are the tabs in
        // order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.home_tabs)).getChildAt(0);
        assertEquals("Home", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Explore", ((TextView) strip.getChildAt(1)).getText().toString());
        ViewPager pager = (ViewPager) home.findViewById(R.id.home_pager);
        // instantiateItem hands back the fragment the pager holds for that position.
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof FragmentHomeFeed);
        strip.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof FragmentExplore);

        // The drawer is the root of the activity's content view.
        DrawerLayout drawer = (DrawerLayout) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        int[] drawerState = {DrawerLayout.STATE_IDLE};
        // Records the last drawer state; opening is animated, so the test sees it settling rather
        // than fully open.
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerState[0] = newState;
            }
        });
        // Clicks each ImageButton in the toolbar, which includes the button that toggles the
        // drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertEquals("the toolbar's button slides the drawer open", DrawerLayout.STATE_SETTLING, drawerState[0]);
        // The drawer's second child is the navigation menu, after the main content.
        NavigationView navigation = (NavigationView) drawer.getChildAt(1);
        int[] items = {R.id.nav_home, R.id.nav_notifications, R.id.nav_my_profile, R.id.nav_settings};
        Class<?>[] screens = {HomeMainActivity.class, NotificationsActivity.class, ProfileActivity.class,
                SettingsActivity.class};
        // Equal sizes mean the loop below covers every menu item.
        assertEquals(items.length, navigation.getMenu().size());
        for (int i = 0; i < items.length; i++) {
            navigation.getMenu().performIdentifierAction(items[i], 0);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // screen its own item started.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (items[i] == R.id.nav_my_profile) {
                // The profile screen receives the current user through SharedState.
                ParseObject shown = (ParseObject) SharedState.get(started.getStringExtra("sharedStateKey"));
                assertEquals(me.getObjectId(), shown.getObjectId());
            }
        }
    }

    @Test
    public void suggestedUsersShowOnceAndFinishFollowsTheOnesLeftSelected() throws Exception {
        User kept = TestSupport.signUp("kept");
        User dropped = TestSupport.signUp("dropped");
        User me = TestSupport.signUp("me");
        // Config holds a JSON array of both ids; finally resets it to an empty array so other
        // tests get no suggestions.
        TestSupport.setConfig("suggestedUserIds", "[\"" + kept.getObjectId() + "\",\"" + dropped.getObjectId() + "\"]");
        try {
            HomeMainActivity home = Robolectric.buildActivity(HomeMainActivity.class).setup().get();
            Fragment suggested = home.getSupportFragmentManager().findFragmentByTag(SuggestedUsersFragment.TAG);
            RecyclerView list = (RecyclerView) suggested.getView().findViewById(R.id.lvTrackersList);
            TestSupport.waitFor("both suggestions", () -> list.getChildCount() == 2);
            // Rows are matched by name because their order isn't fixed. Clicking the track button
            // deselects "dropped", so finishing follows only "kept".
            for (int i = 0; i < 2; i++) {
                TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tvUserName);
                if (dropped.getUsername().equals(name.getText().toString())) {
                    list.getChildAt(i).findViewById(R.id.ivTrackButton).performClick();
                }
            }

            suggested.getView().findViewById(R.id.suggested_finish).performClick();

            // Finishing is asynchronous, so wait until an activity has been started.
            TestSupport.waitFor("a fresh home", () -> shadowOf(home).peekNextStartedActivity() != null);
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(HomeMainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(home.isFinishing());
            assertEquals(1, tracks(me, kept));
            assertEquals(0, tracks(me, dropped));
            // A home built from the new intent shows no suggestions, so the step appears once.
            HomeMainActivity again = Robolectric.buildActivity(HomeMainActivity.class, next).setup().get();
            assertNull(again.getSupportFragmentManager().findFragmentByTag(SuggestedUsersFragment.TAG));
        } finally {
            TestSupport.setConfig("suggestedUserIds", "[]");
        }
    }

    @Test
    public void suggestedUsersThatCannotLoadSayWhyAndFinishStillGoesHome() throws Exception {
        TestSupport.signUp("me");
        // Without a session the suggestions can't load, which is the failure this test needs.
        TestSupport.endSession();

        HomeMainActivity home = Robolectric.buildActivity(HomeMainActivity.class).setup().get();

        View suggested = home.getSupportFragmentManager().findFragmentByTag(SuggestedUsersFragment.TAG).getView();
        // Waits for the progress overlay to leave before checking the error dialog.
        TestSupport.waitFor("the overlay gone", () -> suggested.findViewById(R.id.flProgress).getVisibility() != View.VISIBLE);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.error_title), dialog.getTitleView().getText().toString());
        suggested.findViewById(R.id.suggested_finish).performClick();
        // Even after the failure, finish starts a fresh home.
        assertEquals(HomeMainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
