/*
 * Exercises the notifications screen opened from the home drawer. The social list sits inside a
 * container fragment, and the forum list is a FragmentNews added directly to the activity. Each
 * test seeds the Parse backend by signing up users and saving activities or forum responses as
 * them, logs back in as the recipient, and opens the screen with the intent home starts. It then
 * waits for the RecyclerView's adapter count before reading rows. Rows are forced into a
 * fixed-size layout so that view holders exist, and taps on spans, buttons and images are judged
 * by the intents they start and the server rows they leave behind.
 */
package com.quaratec.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quaratec.R;
import com.quaratec.TestSupport;
import com.quaratec.cloud.Forum;
import com.quaratec.cloud.ForumResponse;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;
import com.quaratec.cloud.UserActivity;
import com.quaratec.fragments.FragmentNewsContainer;
import com.quaratec.notification.FragmentNews;
import com.quaratec.parse.ParseDao;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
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

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issues 8 and 15: the Social and Forum notification lists. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {

    /**
     * Uses the password the tests pair with each username, making that user the current one for
     * later saves and for the screen being opened.
     */
    private static void logIn(User user) throws Exception {
        User.logIn(user.getUsername(), "secret-" + user.getUsername());
    }

    /** Home's drawer item Notifications: the intent it starts. */
    private static Intent intentFromHome() {
        // The flag is set before home is built, so it is already in place when home's setup runs.
        Utils.setSuggestedUsersDialogShown(RuntimeEnvironment.getApplication(), true);
        HomeMainActivity home = Robolectric.buildActivity(HomeMainActivity.class).setup().get();
        // The drawer is taken as the first child of the content view, and its NavigationView as
        // the drawer's second child, so this lookup depends on home's layout keeping that order.
        ViewGroup drawer = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        ((NavigationView) drawer.getChildAt(1)).getMenu().performIdentifierAction(R.id.nav_notifications, 0);
        // Checking the class of the intent home started proves that the drawer item chooses the
        // screen. The same intent is then reused, so whatever extras home sets reach the
        // notifications activity.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static NotificationsActivity openFromHome() {
        return Robolectric.buildActivity(NotificationsActivity.class, intentFromHome()).setup().get();
    }

    /**
     * The social list is looked up inside FragmentNewsContainer under FragmentNews.FRAGMENT_TAG,
     * and the forum list as a FragmentNews at the top level. The first match in fragment order
     * wins, and no match fails the test.
     */
    private static FragmentNews news(NotificationsActivity activity, boolean forum) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (!forum && f instanceof FragmentNewsContainer)
                return (FragmentNews) f.getChildFragmentManager().findFragmentByTag(FragmentNews.FRAGMENT_TAG);
            if (forum && f instanceof FragmentNews) return (FragmentNews) f;
        }
        throw new AssertionError("no list");
    }

    private static RecyclerView list(FragmentNews news, int rows) throws Exception {
        RecyclerView list = (RecyclerView) news.getView().findViewById(R.id.lvUserList);
        // Polls until the adapter holds exactly rows items. This waits out background loads and
        // also ends in a timeout if the count overshoots or never arrives.
        TestSupport.waitFor(rows + " rows", () -> list.getAdapter().getItemCount() == rows);
        return list;
    }

    /** The row at the position, laid out. */
    private static View row(RecyclerView list, int position) {
        // Measuring and laying out at 480 by 4000 binds view holders for every row that fits. A
        // position beyond that window has no holder, so reading itemView would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.tvNotificationText)).getText().toString();
    }

    /** The laid-out row whose text starts with the name. */
    private static View rowOf(RecyclerView list, User user) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Matching the name followed by a space keeps one username from matching another that
            // merely begins with it. The row is laid out again for the return because row re-runs
            // the layout.
            if (text(row(list, i)).startsWith(user.getUsername() + " ")) return row(list, i);
        }
        throw new AssertionError("no row of " + user.getUsername());
    }

    /** The user whose name starts the row's text. */
    private static User named(View row) throws Exception {
        // Takes the first word of the row text as the username, which only works while usernames
        // contain no spaces; getFirst returns a single match.
        return ParseQuery.getQuery(User.class).whereEqualTo("username", text(row).split(" ")[0]).getFirst();
    }

    /** Taps the row's name, or the text after it. */
    private static void tapText(View row, boolean name) {
        TextView text = (TextView) row.findViewById(R.id.tvNotificationText);
        Spanned spanned = (Spanned) text.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            // The name span starts at offset 0, so name=true clicks only that span and name=false
            // clicks every span that starts later. The click goes straight to the span's onClick,
            // without touch handling.
            if ((spanned.getSpanStart(span) == 0) == name) span.onClick(text);
        }
    }

    /**
     * Counts Activity rows from one user to another of one type; the tests use track for a follow
     * and invite for a pending request.
     */
    private static int follows(User from, User to, String type) throws Exception {
        return ParseQuery.getQuery(UserActivity.class).whereEqualTo("user", from).whereEqualTo("person", to)
                .whereEqualTo("type", type).count();
    }

    private static String started(NotificationsActivity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The started screen receives its object through SharedState under the key in the
        // sharedStateKey extra. Returning the object's id lets tests compare ids instead of
        // instances.
        return ((ParseObject) SharedState.get(intent.getStringExtra("sharedStateKey"))).getObjectId();
    }

    /** A forum thread of the current user. */
    private static ForumThread thread() throws Exception {
        // The forum is saved first, so the thread points at a stored object when it is saved
        // itself.
        Forum forum = new Forum();
        forum.put(Forum.KEY_TITLE, "Bikes");
        forum.save();
        ForumThread thread = ForumThread.newThreadActivity(null);
        thread.setTitle("My bike");
        thread.setForum(forum);
        thread.save();
        return thread;
    }

    /** A reply of the current user on the thread; with quoted, a quote of that user's comment. */
    private static ForumResponse respond(ForumThread thread, String text, User quoted) throws Exception {
        ForumResponse response = new ForumResponse();
        response.put(ForumResponse.KEY_CREATOR, ParseUser.getCurrentUser());
        response.put(ForumResponse.KEY_THREAD, thread);
        response.put(ForumResponse.KEY_THREAD_CREATOR, thread.getCreator());
        response.put(ForumResponse.KEY_TYPE, "post");
        response.put(ForumResponse.KEY_STATE, ForumResponse.STATE_APPROVED);
        response.put(ForumResponse.KEY_TEXT, text);
        // A quote gets both fields: the fixed quoted text and the creator of the quoted comment.
        // Only the creator is checked by the tests.
        if (quoted != null) response.put(ForumResponse.KEY_QUOTED_TEXT, "my words");
        if (quoted != null) response.put(ForumResponse.KEY_PARENT_RESPONSE_CREATOR, quoted);
        response.save();
        return response;
    }

    /** The current user's rating of the response, once the server has it. */
    private static void rate(ForumResponse response, String rating) throws Exception {
        boolean[] done = {false};
        // rateComment reports through a callback, so a one-element array carries the done flag out
        // of the lambda, which can only capture effectively final locals. The error argument is
        // not looked at, so a failed rating also ends the wait.
        response.rateComment(rating, (result, e) -> done[0] = true);
        TestSupport.waitFor("the rating", () -> done[0]);
    }

    private static int responses(ForumThread thread, String type) throws Exception {
        // Queries the Response class by name with raw keys and counts one thread's responses of
        // one type, such as thread votes or ratings.
        return ParseQuery.getQuery("Response").whereEqualTo("thread", thread).whereEqualTo("type", type).count();
    }

    @Test
    public void socialTabFromDrawerListsWhatOthersDidNewestFirst() throws Exception {
        User me = TestSupport.signUp("me");
        Media photo = TestSupport.postMedia("photo");
        photo.setHiRes(photo.getThumbnail());
        photo.save();
        Media video = TestSupport.postMedia("video");
        User other = TestSupport.signUp("other");
        // The objects saved after signing up other are credited to other, on posts owned by me, as
        // the asserted row texts show.
        UserActivity.newLikeActivity(photo).save();
        UserActivity.newCommentActivity(photo, "nice").save();
        UserActivity.newLikeActivity(video).save();
        UserActivity.newTrackActivity(other, me).save();
        logIn(me);

        NotificationsActivity activity = openFromHome();

        RecyclerView list = list(news(activity, false), 4);
        String name = other.getUsername();
        // The four rows come back in the reverse of the save order, newest first.
        assertEquals(name + " started following you.", text(row(list, 0)));
        assertEquals(name + " liked your video.", text(row(list, 1)));
        assertEquals(name + " commented on your photo.", text(row(list, 2)));
        assertEquals(name + " liked your photo.", text(row(list, 3)));
        // Everything was saved during the test, so even the oldest row reads 0 minutes ago.
        assertEquals("0 minutes ago", ((TextView) row(list, 3).findViewById(R.id.tvNotificationTime)).getText().toString());
        ImageView avatar = (ImageView) row(list, 3).findViewById(R.id.ivUserPhoto);
        // The avatar loads asynchronously, so the test polls for its drawable.
        TestSupport.waitFor("the avatar", () -> avatar.getDrawable() != null);
    }

    @Test
    public void listPagesByThirtyAndPullDownReloads() throws Exception {
        User me = TestSupport.signUp("me");
        Media photo = TestSupport.postMedia("photo");
        TestSupport.signUp("fan");
        List<UserActivity> likes = new ArrayList<>();
        // The 32 likes fill a first page of 30 and leave 2 rows for the second page.
        for (int i = 0; i < 32; i++) likes.add(UserActivity.newLikeActivity(photo));
        ParseObject.saveAll(likes);
        logIn(me);
        NotificationsActivity activity = openFromHome();
        FragmentNews news = news(activity, false);

        // Only 30 rows load at first. Scrolling to the last of them triggers the next page, which
        // brings the count to 32.
        RecyclerView list = list(news, 30);
        list.scrollToPosition(29);
        list(news, 32);

        User late = TestSupport.signUp("late");
        // The late comment is the newest item, so after a refresh it must head the first page.
        UserActivity.newCommentActivity(photo, "late").save();
        logIn(me);
        list.scrollToPosition(0);  // a pull-down starts at the top
        // Idling the main looper lets the scroll settle before the refresh starts.
        shadowOf(Looper.getMainLooper()).idle();
        news.onRefresh();
        // The refresh drops the loaded pages and reloads only the first 30 rows, now led by the
        // late comment, so this wait also proves the old 32 rows are gone.
        TestSupport.waitFor("the first page again", () -> list.getAdapter().getItemCount() == 30
                && list.findViewHolderForAdapterPosition(0) != null
                && text(list.findViewHolderForAdapterPosition(0).itemView).equals(late.getUsername() + " commented on your video."));
        list.scrollToPosition(29);
        // Paging again gives 33 rows, the 32 likes plus the comment, which shows paging restarts
        // from the refreshed first page.
        list(news, 33);
    }

    @Test
    public void offlineShowsNoInternetDialogAndPullDownLoadsOnceOnline() throws Exception {
        User me = TestSupport.signUp("me");
        Media photo = TestSupport.postMedia("photo");
        TestSupport.signUp("fan");
        UserActivity.newLikeActivity(photo).save();
        logIn(me);
        // The intent comes from home before the network is cut, so only the notifications screen
        // starts offline.
        Intent intent = intentFromHome();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online NetworkInfo is kept so the network can be restored later in the test.
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);

        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.no_internet_title), ((MaterialDialog) dialog).getTitleView().getText().toString());
        FragmentNews news = news(activity, false);
        // While offline, the list loads nothing.
        assertEquals(0, list(news, 0).getAdapter().getItemCount());
        shadowOf(manager).setActiveNetworkInfo(online);
        // Back online, a pull-down refresh loads the single like.
        news.onRefresh();
        list(news, 1);
    }

    @Test
    public void followRequestAcceptedBecomesAFollowAndRejectedGoes() throws Exception {
        User me = TestSupport.signUp("me");
        Media photo = TestSupport.postMedia("photo");
        me.put("private", true);
        me.save();
        User accepted = TestSupport.signUp("accepted");
        // Because me is private, following sends a request instead, and followUser reports
        // REQUESTED.
        assertEquals(ParseDao.FOLLOW_STATUS.REQUESTED, ParseDao.followUser(me));
        User rejected = TestSupport.signUp("rejected");
        ParseDao.followUser(me);
        TestSupport.signUp("commenter");
        UserActivity.newCommentActivity(photo, "hi").save();
        logIn(me);
        NotificationsActivity activity = openFromHome();
        RecyclerView list = list(news(activity, false), 4);  // two requests, the separator, the comment
        assertEquals(accepted.getUsername() + " wants to follow you.", text(rowOf(list, accepted)));

        // Accepting turns accepted's request into a follow in place, and rejecting removes
        // rejected's row, so the count drops from 4 to 3.
        rowOf(list, accepted).findViewById(R.id.ivYes).performClick();
        rowOf(list, rejected).findViewById(R.id.ivNo).performClick();

        assertEquals(3, list.getAdapter().getItemCount());
        View follow = rowOf(list, accepted);
        assertEquals(accepted.getUsername() + " started following you.", text(follow));
        // The accepted row swaps the yes button for the follow-back button.
        assertEquals(View.GONE, follow.findViewById(R.id.ivYes).getVisibility());
        assertEquals(View.VISIBLE, follow.findViewById(R.id.ivTrackButton).getVisibility());
        // The server updates run in the background, so the test polls until accepted has one track
        // row and neither user has an invite left.
        TestSupport.waitFor("the follow and the deletion", () -> follows(accepted, me, "track") == 1
                && follows(accepted, me, "invite") + follows(rejected, me, "invite") == 0);
    }

    @Test
    public void followRowFollowsBackUnfollowsAndUndoesARequest() throws Exception {
        User me = TestSupport.signUp("me");
        User open = TestSupport.signUp("open");
        ParseDao.followUser(me);
        User closed = TestSupport.signUp("closed");
        ParseDao.followUser(me);
        closed.put("private", true);
        closed.save();
        logIn(me);
        NotificationsActivity activity = openFromHome();
        RecyclerView list = list(news(activity, false), 2);

        // open is public, so a tap writes a track row; closed is private, so a tap writes an
        // invite. Each second tap undoes the first, so the counts go 1 and then 0.
        for (User user : new User[]{open, closed}) {
            String type = user == open ? "track" : "invite";
            for (int expected : new int[]{1, 0}) {
                // The test waits for the button to have a listener before every tap, because a tap
                // on an unwired button does nothing.
                TestSupport.waitFor("the button", () -> rowOf(list, user).findViewById(R.id.ivTrackButton).hasOnClickListeners());
                rowOf(list, user).findViewById(R.id.ivTrackButton).performClick();
                TestSupport.waitFor(type + " " + expected, () -> follows(me, user, type) == expected);
            }
        }
    }

    @Test
    public void followButtonComesBackAfterAFailedTapAndWhenMemoryIsReclaimedMidRequest() throws Exception {
        User me = TestSupport.signUp("me");
        User fan = TestSupport.signUp("fan");
        ParseDao.followUser(me);
        logIn(me);
        RecyclerView list = list(news(openFromHome(), false), 1);
        TestSupport.settle();  // the follow states are in
        // Ending the session makes the first tap's request fail.
        TestSupport.endSession();

        rowOf(list, fan).findViewById(R.id.ivTrackButton).performClick();
        // Collecting garbage right after the tap checks that the pending request still reaches the
        // row's button when nothing else holds a reference to its callback.
        System.gc();
        // After the failed request, the button must take taps again.
        TestSupport.waitFor("the button back", () -> rowOf(list, fan).findViewById(R.id.ivTrackButton).hasOnClickListeners());
        logIn(me);
        rowOf(list, fan).findViewById(R.id.ivTrackButton).performClick();
        System.gc();
        TestSupport.waitFor("the follow", () -> follows(me, fan, "track") == 1);
        // Once the follow lands, the same button must be wired again, now for unfollowing.
        TestSupport.waitFor("the unfollow button", () -> rowOf(list, fan).findViewById(R.id.ivTrackButton).hasOnClickListeners());
        rowOf(list, fan).findViewById(R.id.ivTrackButton).performClick();
        TestSupport.waitFor("the unfollow", () -> follows(me, fan, "track") == 0);
    }

    @Test
    public void aFollowAnswerGoesToItsUserAfterTheRowWasScrolledAway() throws Exception {
        User me = TestSupport.signUp("me");
        // Six fans, each following me, give six follow rows.
        for (int i = 0; i < 6; i++) {
            TestSupport.signUp("fan");
            ParseDao.followUser(me);
        }
        logIn(me);
        RecyclerView list = list(news(openFromHome(), false), 6);
        TestSupport.settle();
        // The holder is kept so the test can tap the same view after it has been rebound to
        // another row.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        User tapped = named(holder.itemView);

        holder.itemView.findViewById(R.id.ivTrackButton).performClick();
        // Laying out a one-pixel-tall window while scrolling forward recycles the holder until it
        // is bound to a later position. The loop stops at the first position above 0, or after
        // five tries.
        for (int i = 1; i < 6 && holder.getAdapterPosition() <= 0; i++) {  // a one-row window scrolls on
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1);
        }
        assertTrue(holder.getAdapterPosition() > 0);
        User shown = named(holder.itemView);
        // The first tap must still follow the user shown when it was tapped, not whoever the
        // holder shows now.
        TestSupport.waitFor("the follow", () -> follows(me, tapped, "track") == 1);
        TestSupport.settle();

        // A tap on the rebound holder must act on the user it currently shows.
        holder.itemView.findViewById(R.id.ivTrackButton).performClick();
        TestSupport.waitFor("the follow of the row shown", () -> follows(me, shown, "track") == 1);
        // The originally tapped user's row, found by name, now unfollows.
        rowOf(list, tapped).findViewById(R.id.ivTrackButton).performClick();
        TestSupport.waitFor("the unfollow", () -> follows(me, tapped, "track") == 0);
    }

    @Test
    public void invitesStayAboveTheSeparatorWhateverTheUpdateTimes() throws Exception {
        User me = TestSupport.signUp("me");
        Media photo = TestSupport.postMedia("photo");
        me.put("private", true);
        me.save();
        for (int i = 0; i < 3; i++) {
            TestSupport.signUp("asker");
            ParseDao.followUser(me);
        }
        User accepted = TestSupport.signUp("accepted");
        ParseDao.followUser(me);
        User fan = TestSupport.signUp("fan");
        UserActivity.newLikeActivity(photo).save();
        logIn(me);
        // The request is changed to a follow on the server after the like was saved, so it carries
        // the newest update time. The list must still keep the invites first.
        ParseObject request = ParseQuery.getQuery("Activity").whereEqualTo("user", accepted).getFirst();
        request.put("type", "track");
        request.save();  // accepted after the like

        // The six rows are the three invites, the separator at position 3, the accepted follow at
        // 4 and the like at 5.
        RecyclerView list = list(news(openFromHome(), false), 6);

        for (int i = 0; i < 3; i++) assertTrue(text(row(list, i)).endsWith(" wants to follow you."));
        assertEquals(accepted.getUsername() + " started following you.", text(row(list, 4)));
        assertEquals(fan.getUsername() + " liked your video.", text(row(list, 5)));
    }

    @Test
    public void followRowWithNoUserShowsNoFollowButton() throws Exception {
        User me = TestSupport.signUp("me");
        TestSupport.signUp("other");
        // The track activity has a person but no user field, so the row has no follower to show.
        ParseObject follow = ParseObject.create("Activity");
        follow.put("type", "track");
        follow.put("person", me);
        follow.save();
        logIn(me);

        RecyclerView list = list(news(openFromHome(), false), 1);

        // The missing follower reads as Unknown, and the row hides its follow button.
        assertEquals("Unknown started following you.", text(row(list, 0)));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.ivTrackButton).getVisibility());
    }

    @Test
    public void tappingARowOpensThePostAtTheCommentAndTheNameOpensTheProfile() throws Exception {
        User me = TestSupport.signUp("me");
        Media photo = TestSupport.postMedia("photo");
        TestSupport.signUp("owner");
        Media party = TestSupport.postMedia("party");
        User friend = TestSupport.signUp("friend");
        // friend comments on my photo and mentions me in a comment on owner's party post.
        UserActivity comment = UserActivity.newCommentActivity(photo, "nice");
        comment.save();
        UserActivity mentioning = UserActivity.newCommentActivity(party, "look @" + me.getUsername());
        mentioning.save();
        UserActivity.saveMentions(party, "look @" + me.getUsername(), mentioning);
        // The mention activity is written in the background, so the test polls for it before
        // opening the screen.
        TestSupport.waitFor("the mention", () ->
                ParseQuery.getQuery(UserActivity.class).whereEqualTo("person", me).whereEqualTo("type", "mention").count() == 1);
        logIn(me);
        NotificationsActivity activity = openFromHome();
        // Two rows: the mention, which is newest, above the comment.
        RecyclerView list = list(news(activity, false), 2);
        assertEquals(friend.getUsername() + " mentioned you in a comment on a video.", text(row(list, 0)));

        row(list, 1).findViewById(R.id.ivNotoficationPhoto).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(photo.getObjectId(), ((Media) SharedState.get(intent.getStringExtra("sharedStateKey"))).getObjectId());
        // Tapping the photo opens comments on that media, with the comment's id in
        // SHOW_COMMENT_ID.
        assertEquals(comment.getObjectId(), intent.getStringExtra(CommentActivity.SHOW_COMMENT_ID));

        // Tapping the text after the name opens the party post at the mentioning comment.
        tapText(row(list, 0), false);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(mentioning.getObjectId(), intent.getStringExtra(CommentActivity.SHOW_COMMENT_ID));
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        RecyclerView commentList = (RecyclerView) comments.findViewById(R.id.comments_rv_comments_list);
        // Building CommentActivity from that intent and waiting for two items shows the intent
        // leads to a loadable comment list.
        TestSupport.waitFor("the party's comment", () -> commentList.getAdapter() != null
                && commentList.getAdapter().getItemCount() == 2);

        // Tapping the name span opens friend's profile instead.
        tapText(row(list, 0), true);
        assertEquals(friend.getObjectId(), started(activity, ProfileActivity.class));
    }

    @Test
    public void forumTabListsRepliesQuotesAndMentionsAndStaysSoWhenRecreated() throws Exception {
        User me = TestSupport.signUp("me");
        ForumThread thread = thread();
        Media photo = TestSupport.postMedia("photo");
        User other = TestSupport.signUp("other");
        // other replies on my thread, mentions me there, and quotes me on a thread of its own; the
        // like on the photo is a social item.
        respond(thread, "nice bike", null);
        respond(thread, "ask @" + me.getUsername(), null);
        respond(thread(), "agreed", me);  // on their own thread
        UserActivity.newLikeActivity(photo).save();
        logIn(me);
        // My own reply on my thread must not be listed for me.
        respond(thread, "thanks", null);
        ActivityController<NotificationsActivity> controller =
                Robolectric.buildActivity(NotificationsActivity.class, intentFromHome()).setup();
        // The social tab loads its single like first. Recreating the activity afterwards checks
        // that the forum list is still there after a rebuild.
        list(news(controller.get(), false), 1);

        NotificationsActivity activity = controller.recreate().get();

        // Three rows, newest first: the quote, the mention and the reply; my own reply is absent.
        RecyclerView list = list(news(activity, true), 3);
        String name = other.getUsername();
        assertEquals(name + " quoted your comment", text(row(list, 0)));
        assertEquals(name + " mentioned you in a comment", text(row(list, 1)));
        assertEquals(name + " commented on your thread", text(row(list, 2)));
        tapText(row(list, 2), true);
        assertEquals(other.getObjectId(), started(activity, ProfileActivity.class));
        row(list, 2).findViewById(R.id.ivNotoficationPhoto).performClick();
        assertEquals(thread.getObjectId(), started(activity, ForumThreadActivity.class));
    }

    @Test
    public void forumTabShowsALikeOnMyCommentAndNoThreadVote() throws Exception {
        User me = TestSupport.signUp("me");
        ForumThread thread = thread();
        ForumResponse mine = respond(thread, "my bike", null);
        User other = TestSupport.signUp("other");
        respond(thread, "nice bike", null);
        // other favorites the thread, which creates a thread vote; the list is checked later to
        // leave that vote out.
        thread.favorite();
        rate(mine, ForumResponse.KEY_CLOUD_CODE_RATING_LIKE);
        TestSupport.waitFor("the vote", () -> responses(thread, ForumResponse.TYPE_THREAD_VOTE) == 1);
        logIn(me);
        // My own like on my comment is not listed, so the list below has only two rows.
        rate(mine, ForumResponse.KEY_CLOUD_CODE_RATING_LIKE);

        NotificationsActivity activity = openFromHome();

        RecyclerView list = list(news(activity, true), 2);
        assertEquals(other.getUsername() + " liked your comment", text(row(list, 0)));
        assertEquals(other.getUsername() + " commented on your thread", text(row(list, 1)));
        row(list, 0).findViewById(R.id.ivNotoficationPhoto).performClick();
        // The intent is peeked because started() takes it off the queue; the peeked copy then
        // builds the thread screen.
        Intent opened = shadowOf(activity).peekNextStartedActivity();
        assertEquals(thread.getObjectId(), started(activity, ForumThreadActivity.class));
        ListView comments = (ListView) Robolectric.buildActivity(ForumThreadActivity.class, opened).setup().get()
                .findViewById(R.id.forum_thread_lv_responses);
        TestSupport.waitFor("the two comments", () -> comments.getAdapter().getCount() == 2);
        // totalPosts counts both replies.
        assertEquals(2, thread.fetch().getInt("totalPosts"));
        logIn(other);
        // Resetting other's rating to none leaves the thread with no rating rows.
        rate(mine, ForumResponse.KEY_CLOUD_CODE_RATING_NONE);
        assertEquals(0, responses(thread, ForumResponse.TYPE_RATING));
    }

    @Test
    public void backReturnsHome() throws Exception {
        TestSupport.signUp("me");
        NotificationsActivity activity = openFromHome();

        activity.onBackPressed();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeMainActivity.class.getName(), intent.getComponent().getClassName());
        // Masking keeps the check true whenever CLEAR_TOP is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
