/*
 * Exercises profiles, follower and following lists, liker lists, follow requests, reports and
 * blocks against the Parse backend under Robolectric. Tests seed users and activities, then open
 * screens as the app does: the launch path, the drawer,
 * CoPhotoApplication.startViewProfileActivity, or an intent carrying a SharedState key. They poll
 * with TestSupport.waitFor until buttons, texts or list counts reach the expected values. Server
 * state is read through counts of Activity rows, track for follows and invite for requests, and
 * next chains screens by building each activity from the intent the previous one started.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.TestSupport;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;
import com.quaratec.cloud.UserActivity;
import com.quaratec.cloud.UserSearchProvider;
import com.quaratec.parse.ParseDao;
import com.quaratec.utility.SharedState;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile screen, followers and following, follow requests, report and block. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesAndFollowingTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Takes the started intent, checks its target class and builds that activity through setup, so
     * the next screen is created, started and resumed.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The profile as CoPhotoApplication.startViewProfileActivity opens it, created and resumed. */
    private static ActivityController<ProfileActivity> openProfile(User user) {
        // The application starts the profile, so the intent is read from the application's shadow
        // rather than from an activity's.
        CoPhotoApplication.startViewProfileActivity(RuntimeEnvironment.getApplication(), user, true);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup();
    }

    private static void waitForButton(ProfileActivity profile, String label) throws Exception {
        Button button = (Button) profile.findViewById(R.id.profile_btn_follow);
        // Waits for the button to be enabled as well as for its label, so the next click lands on
        // a ready button.
        TestSupport.waitFor("button " + label, () -> button.isEnabled() && label.equals(button.getText().toString()));
    }

    private static void waitForText(Activity activity, int id, String text) throws Exception {
        TestSupport.waitFor(text, () -> text.equals(text(activity, id)));
    }

    private static int follows(User from, User to, String type) throws Exception {
        return ParseQuery.getQuery(UserActivity.class).whereEqualTo("user", from).whereEqualTo("person", to)
                .whereEqualTo("type", type).count();
    }

    /**
     * Searches the view tree depth-first for the first NavigationView. A view that is not a group
     * ends its branch, and null means none was found.
     */
    private static NavigationView navigation(View view) {
        if (view instanceof NavigationView) return (NavigationView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            NavigationView found = navigation(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The list's row at the position, laid out. */
    private static View cell(RecyclerView list, int position) {
        // Laying out at 480 by 800 binds holders for the rows that fit; a position beyond that
        // window has no holder, and reading itemView would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView list(Activity activity, int id, int rows) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        // The adapter can be set after the view exists, so null is checked before the count.
        TestSupport.waitFor(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return list;
    }

    private static String rowName(RecyclerView list, int position) {
        TextView name = (TextView) cell(list, position).findViewById(R.id.tvUserName);
        // A row without a name view, such as the loading row, gives null.
        return name == null ? null : name.getText().toString();
    }

    private static void clickRowButton(RecyclerView list, int position) throws Exception {
        // Waits until the row's button has a listener, because a click before that would do
        // nothing.
        TestSupport.waitFor("the row's button", () -> cell(list, position).findViewById(R.id.ivTrackButton).hasOnClickListeners());
        cell(list, position).findViewById(R.id.ivTrackButton).performClick();
    }

    @Test
    public void myProfileFromDrawerShowsDetailsPostsAndTaggedPosts() throws Exception {
        TestSupport.signUp("tagger");
        // The tagged post is made by another user, so it shows only on my tagged tab.
        Media tagged = TestSupport.postMedia("group photo");
        User me = TestSupport.signUp("prof");
        ParseFile picture = TestSupport.postMedia("mine").getThumbnail();
        me.put("picture", picture);
        me.put("cover", picture);
        me.put("name", "Pro File");
        me.put("bio", "I take photos");
        me.put("location", "Oslo");
        me.put("website", "http://example.com");
        me.put("registered", true);
        me.save();
        // A tag activity from me to me on the other user's media puts that post on my tagged tab.
        UserActivity tag = new UserActivity(UserActivity.TYPE_TAG);
        tag.setUser(me);
        tag.setPerson(me);
        tag.setMedia(tagged);
        tag.save();
        // Logging out and back in makes the launch treat me as a returning user and forward to
        // home.
        ParseUser.logOut();
        User.logIn(me.getUsername(), "secret-" + me.getUsername());

        HomeMainActivity home = next(TestSupport.launch().get(), HomeMainActivity.class);
        navigation(home.getWindow().getDecorView()).getMenu().performIdentifierAction(R.id.nav_my_profile, 0);
        ProfileActivity profile = next(home, ProfileActivity.class);

        // The text is awaited first because the counts load in the background; only my own post
        // counts.
        waitForText(profile, R.id.profile_tv_posts, "1 post");
        assertEquals(me.getUsername(), text(profile, R.id.profile_tv_username));
        assertEquals("Pro File", text(profile, R.id.profile_tv_name));
        assertEquals("I take photos", text(profile, R.id.profile_tv_bio));
        assertEquals("Oslo", text(profile, R.id.profile_tv_location));
        assertEquals("http://example.com", text(profile, R.id.profile_tv_website));
        assertEquals("0 followers", text(profile, R.id.profile_tv_followers));
        assertEquals("0 following", text(profile, R.id.profile_tv_following));
        // The follow button is hidden on one's own profile.
        assertEquals(View.GONE, profile.findViewById(R.id.profile_btn_follow).getVisibility());
        TestSupport.waitFor("picture and cover", () -> ((ImageView) profile.findViewById(R.id.profile_iv_picture)).getDrawable() != null
                && ((ImageView) profile.findViewById(R.id.profile_iv_cover)).getDrawable() != null);

        // My grid shows my one post. The tagged tab then lists the tagged post, and tapping it
        // opens comments on that media.
        RecyclerView grid = list(profile, R.id.profile_grid, 1);
        profile.findViewById(R.id.profile_btn_tagged).performClick();
        TestSupport.waitFor("the tagged post", () -> grid.getAdapter().getItemCount() == 1);
        cell(grid, 0).findViewById(R.id.view_media_grid_item_iv_thumbnail).performClick();
        Intent comments = shadowOf(profile).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(tagged.getObjectId(), ((Media) SharedState.get(comments.getStringExtra("sharedStateKey"))).getObjectId());
    }

    @Test
    public void followAndUnfollowPublicUserChangesTheCounts() throws Exception {
        User star = TestSupport.signUp("star");
        User fan = TestSupport.signUp("fan");
        // fan signed up last and is the viewer of star's profile.
        ProfileActivity profile = openProfile(star).get();
        waitForButton(profile, "Follow");

        profile.findViewById(R.id.profile_btn_follow).performClick();
        waitForButton(profile, "Following");
        // With one follower the label is singular.
        waitForText(profile, R.id.profile_tv_followers, "1 follower");
        assertEquals(1, follows(fan, star, "track"));

        profile.findViewById(R.id.profile_btn_follow).performClick();
        waitForButton(profile, "Follow");
        waitForText(profile, R.id.profile_tv_followers, "0 followers");
        assertEquals(0, follows(fan, star, "track"));
    }

    @Test
    public void privateUserGetsRequestThatCanBeWithdrawnAndGuestIsAskedToSignUp() throws Exception {
        User hidden = TestSupport.signUp("priv");
        hidden.put("private", true);
        hidden.save();
        User fan = TestSupport.signUp("asker");
        ProfileActivity profile = openProfile(hidden).get();
        waitForButton(profile, "Follow");

        profile.findViewById(R.id.profile_btn_follow).performClick();
        // star is private, so the tap writes an invite and no track, and the follower count stays
        // 0.
        waitForButton(profile, "Requested");
        assertEquals(1, follows(fan, hidden, "invite"));
        assertEquals(0, follows(fan, hidden, "track"));
        assertEquals(0, ParseQuery.getQuery(User.class).get(hidden.getObjectId()).getInt("totalFollowers"));

        // Tapping Requested withdraws the request.
        profile.findViewById(R.id.profile_btn_follow).performClick();
        waitForButton(profile, "Follow");
        assertEquals(0, follows(fan, hidden, "invite"));

        // As an anonymous guest, the tap only raises a dialog and writes no follow or request.
        ParseAnonymousUtils.logInInBackground().waitForCompletion();
        User guest = (User) ParseUser.getCurrentUser();
        ProfileActivity asGuest = openProfile(hidden).get();
        waitForButton(asGuest, "Follow");
        asGuest.findViewById(R.id.profile_btn_follow).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, follows(guest, hidden, "track") + follows(guest, hidden, "invite"));
    }

    /**
     * Logs in as the searcher, runs a user search and polls until the provider reaches its end,
     * then returns the number of hits.
     */
    private static int searchAs(User searcher, String text) throws Exception {
        ParseUser.logOut();
        User.logIn(searcher.getUsername(), "secret-" + searcher.getUsername());
        UserSearchProvider search = new UserSearchProvider(text);
        search.query(20);
        TestSupport.waitFor("the search", () -> search.eos());
        return search.size();
    }

    @Test
    public void menuReportsAndBlocksAndTheBlockedUserNoLongerFindsTheBlocker() throws Exception {
        User victim = TestSupport.signUp("victim");
        User blocker = TestSupport.signUp("blocker");
        // Before the block, the victim can find the blocker by username.
        assertEquals(1, searchAs(victim, blocker.getUsername()));
        User.logIn(blocker.getUsername(), "secret-" + blocker.getUsername());
        ProfileActivity profile = openProfile(victim).get();

        shadowOf(profile).clickMenuItem(R.id.profile_menu_report);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getCustomView().findViewById(R.id.report_options_dialog_rb_option_spam).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the undo snackbar times out
        // The report adds the reporter's id to the victim's flag list.
        TestSupport.waitFor("the report", () -> {
            List<String> flags = ParseQuery.getQuery(User.class).get(victim.getObjectId()).getList("flag");
            return flags != null && flags.contains(blocker.getObjectId());
        });

        shadowOf(profile).clickMenuItem(R.id.profile_menu_block);
        TestSupport.waitFor("blocked", () -> "User blocked".equals(ShadowToast.getTextOfLatestToast()));
        // The block stores the blocker's id in the victim's blockers list, after which the
        // victim's search no longer finds the blocker.
        assertEquals(Arrays.asList(blocker.getObjectId()), ParseQuery.getQuery(User.class).get(victim.getObjectId()).getList("blockers"));
        assertEquals(0, searchAs(victim, blocker.getUsername()));

        // searchAs left the victim logged in, so the blocker logs in again before unblocking.
        User.logIn(blocker.getUsername(), "secret-" + blocker.getUsername());
        shadowOf(profile).clickMenuItem(R.id.profile_menu_unblock);
        TestSupport.waitFor("unblocked", () -> "User unblocked".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList(), ParseQuery.getQuery(User.class).get(victim.getObjectId()).getList("blockers"));
        assertEquals(1, searchAs(victim, blocker.getUsername()));
    }

    @Test
    public void aBlockedUserReadsAsBlockedByMeAndNobodyLoggedInBlocksNoOne() throws Exception {
        User other = TestSupport.signUp("other");
        TestSupport.signUp("me");
        // me blocks other through the cloud function.
        ParseCloud.callFunction("block", Collections.singletonMap("id", other.getObjectId()));
        User blocked = ParseQuery.getQuery(User.class).get(other.getObjectId());

        assertTrue(User.isCurrentUserBlocking(blocked));
        ParseUser.logOut();
        // With nobody logged in, no user counts as blocking the current user.
        assertFalse(blocked.isBlockingCurrentUser());
    }

    @Test
    public void followersRowRequestsAPrivateFanAndOpensItsProfile() throws Exception {
        User star = TestSupport.signUp("star");
        User fan = TestSupport.signUp("fan");
        fan.put("private", true);
        fan.save();
        // The private fan follows star.
        ParseDao.followUser(star);
        User me = TestSupport.signUp("me");
        ActivityController<ProfileActivity> starProfile = openProfile(star);
        ProfileActivity profile = starProfile.get();
        waitForText(profile, R.id.profile_tv_followers, "1 follower");

        profile.findViewById(R.id.profile_tv_followers).performClick();
        // star's profile is paused as the followers list opens, as it would be when another screen
        // covers it.
        starProfile.pause();
        TrackersActivity followers = next(profile, TrackersActivity.class);
        RecyclerView list = list(followers, R.id.lvTrackersList, 1);
        assertEquals(fan.getUsername(), rowName(list, 0));
        clickRowButton(list, 0);
        System.gc(); // the follow task alone holds its listener
        // The fan is private, so my tap leaves an invite and no track row.
        TestSupport.waitFor("my request to the private fan", () -> follows(me, fan, "invite") == 1);
        assertEquals(0, follows(me, fan, "track"));
        TestSupport.waitFor("the spinner to go", () -> followers.findViewById(R.id.flProgress).getVisibility() == View.INVISIBLE);

        // Tapping the row opens the fan's profile, which must already show Requested.
        cell(list, 0).performClick();
        Intent opened = shadowOf(followers).getNextStartedActivity();
        ActivityController<ProfileActivity> fanProfile = Robolectric.buildActivity(ProfileActivity.class, opened).setup();
        waitForText(fanProfile.get(), R.id.profile_tv_username, fan.getUsername());
        waitForButton(fanProfile.get(), "Requested");

        // back on the star's profile, its button still answers
        fanProfile.pause().stop().destroy();
        // After the fan's profile is gone, the resumed star profile's follow button must still
        // work.
        starProfile.resume();
        waitForButton(profile, "Follow");
        profile.findViewById(R.id.profile_btn_follow).performClick();
        waitForButton(profile, "Following");
    }

    @Test
    public void unfollowInMyFollowingListChangesMyCountOnBack() throws Exception {
        User a = TestSupport.signUp("idol");
        User b = TestSupport.signUp("idol");
        User me = TestSupport.signUp("me");
        ParseDao.followUser(a);
        ParseDao.followUser(b);
        ProfileActivity profile = openProfile(me).get();
        waitForText(profile, R.id.profile_tv_following, "2 following");

        profile.findViewById(R.id.profile_tv_following).performClick();
        // The intent is peeked so it can be handed back together with the result.
        Intent opened = shadowOf(profile).peekNextStartedActivity();
        TrackersActivity following = next(profile, TrackersActivity.class);
        RecyclerView list = list(following, R.id.lvTrackersList, 2);
        // b, the most recent follow, is listed first.
        assertEquals(b.getUsername(), rowName(list, 0));
        clickRowButton(list, 0);
        TestSupport.waitFor("me to unfollow b", () -> follows(me, b, "track") == 0);
        assertEquals(1, follows(me, a, "track"));

        // Back reports RESULT_OK, and delivering that result to the profile makes it reload the
        // following count.
        following.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(following).getResultCode());
        shadowOf(profile).receiveResult(opened, Activity.RESULT_OK, null);
        waitForText(profile, R.id.profile_tv_following, "1 following");
    }

    @Test
    public void followersListPagesOnByHundred() throws Exception {
        User star = TestSupport.signUp("star");
        User fan = TestSupport.signUp("fan");
        List<ParseObject> rows = new ArrayList<>();
        // 101 follow rows from one fan make a page of 100 plus one.
        for (int i = 0; i < 101; i++) rows.add(UserActivity.newTrackActivity(fan, star));
        ParseObject.saveAll(rows);
        TestSupport.signUp("me");
        ProfileActivity profile = openProfile(star).get();
        waitForText(profile, R.id.profile_tv_followers, "101 followers");

        profile.findViewById(R.id.profile_tv_followers).performClick();
        TrackersActivity followers = next(profile, TrackersActivity.class);
        RecyclerView list = list(followers, R.id.lvTrackersList, 101); // 100 rows and the loading row
        // Scrolling to the loading row fetches the second page, whose single row again shows the
        // fan, at position 100.
        list.scrollToPosition(100);
        TestSupport.waitFor("the second page", () -> fan.getUsername().equals(rowName(list, 100)));
    }

    @Test
    public void likerRowFollowsAndOpensTheLikersProfile() throws Exception {
        User poster = TestSupport.signUp("poster");
        Media media = TestSupport.postMedia("liked");
        User liker = TestSupport.signUp("liker");
        // A like from liker on poster's media.
        UserActivity like = new UserActivity(UserActivity.TYPE_LIKE);
        like.setUser(liker);
        like.setPerson(poster);
        like.setMedia(media);
        like.save();
        User me = TestSupport.signUp("me");

        // as the feed's likes count opens it
        Media shown = ParseQuery.getQuery(Media.class).include("fromUser").get(media.getObjectId());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewLikesActivity.class)
                .putExtra("sharedStateKey", SharedState.put(shown));
        ViewLikesActivity likes = Robolectric.buildActivity(ViewLikesActivity.class, intent).setup().get();
        RecyclerView list = list(likes, R.id.lvTaggedPeopleList, 1);
        clickRowButton(list, 0);
        System.gc(); // the follow task alone holds its listener
        TestSupport.waitFor("me to follow the liker", () -> follows(me, liker, "track") == 1);
        // The progress overlay must be hidden once the follow is done.
        TestSupport.waitFor("the spinner to go", () -> likes.findViewById(R.id.flProgress).getVisibility() == View.INVISIBLE);

        cell(list, 0).performClick();
        ProfileActivity profile = next(likes, ProfileActivity.class);
        // Tapping the row opens the liker's profile.
        waitForText(profile, R.id.profile_tv_username, liker.getUsername());
    }
}
