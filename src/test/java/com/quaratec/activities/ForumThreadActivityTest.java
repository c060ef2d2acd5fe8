/*
 * Robolectric tests that open the forum thread screen from a home-feed card, from a forum
 * notification and from an intent built by hand. Each test then waits for the response list, which
 * fills asynchronously, and reads its rows. The helpers below pair up: screen waits for the list,
 * and row lays the list out and returns one child. The rating helper reads the server copy of a
 * response instead. Tests act as whichever user TestSupport signed up or logged in last, so that
 * order decides who wrote each thread and response.
 */
package com.quaratec.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratec.R;
import com.quaratec.TestSupport;
import com.quaratec.cloud.ForumResponse;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.User;
import com.quaratec.notification.FragmentNews;
import com.quaratec.utility.SharedState;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.quaratec.fragments.ForumThreadCardsTest.cardOf;
import static com.quaratec.fragments.ForumThreadCardsTest.home;
import static com.quaratec.fragments.ForumThreadCardsTest.logIn;
import static com.quaratec.fragments.ForumThreadCardsTest.respond;
import static com.quaratec.fragments.ForumThreadCardsTest.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The forum thread screen, its responses and their ratings. */
@RunWith(RobolectricTestRunner.class)
public class ForumThreadActivityTest {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The thread screen from the intent that opened it, once it lists that many responses. */
    private static ForumThreadActivity screen(Intent intent, int responses) throws Exception {
        // Checks the destination before building, so a wrong target fails here with its class name
        // instead of a later cast or missing-view error.
        assertEquals(ForumThreadActivity.class.getName(), intent.getComponent().getClassName());
        ForumThreadActivity screen = Robolectric.buildActivity(ForumThreadActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.forum_thread_lv_responses);
        // Polls until the adapter holds exactly the expected count; a count that overshoots never
        // matches and the wait fails.
        TestSupport.waitFor(responses + " responses", () -> list.getAdapter().getCount() == responses);
        return screen;
    }

    /**
     * Lists only create child views during measure and layout, so this forces one at 480 by 4000
     * pixels. That is tall enough that every row these tests read becomes a child.
     */
    private static <T extends View> T laidOut(T list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The laid-out row of the response list. */
    private static View row(ForumThreadActivity screen, int position) {
        // Lays the list out again on every call, so the rows reflect adapter changes such as a
        // deletion. Child index equals adapter position only because the list is never scrolled.
        return laidOut((ListView) screen.findViewById(R.id.forum_thread_lv_responses)).getChildAt(position);
    }

    @Test
    public void cardOpensTheThreadWithItsResponsesNewestFirst() throws Exception {
        User me = TestSupport.signUp("me");
        User author = TestSupport.signUp("author");
        // Created while "author" is the current user, so author owns the thread and the response
        // "first".
        ForumThread thread = thread("Night shots", "Tripod or not?", true);
        respond(thread, "first");
        TestSupport.signUp("other");
        // Posted as "other" after "first", so it is the newer response.
        respond(thread, "second");
        logIn(me);
        HomeMainActivity home = home(true);
        cardOf(home, thread).mTvTitleOverlay.performClick();
        ForumThreadActivity screen = screen(shadowOf(home).getNextStartedActivity(), 2);

        assertEquals("Night shots", text(screen.getWindow().getDecorView(), R.id.forum_thread_tv_title));
        assertEquals("Tripod or not?", text(screen.getWindow().getDecorView(), R.id.forum_thread_tv_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.forum_thread_iv_picture).getVisibility());
        // Newest first: "second" lands in row 0 and "first" in row 1.
        assertEquals("second", text(row(screen, 0), R.id.forum_response_tv_text));
        assertEquals("first", text(row(screen, 1), R.id.forum_response_tv_text));
        assertEquals(author.getUsername(), text(row(screen, 1), R.id.forum_response_tv_creator));
    }

    @Test
    public void forumNotificationOpensTheThread() throws Exception {
        User me = TestSupport.signUp("me");
        ForumThread thread = thread("Mine", "answer me", false);
        TestSupport.signUp("other");
        respond(thread, "an answer");
        logIn(me);

        NotificationsActivity notifications = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        FragmentNews forum = null;
        for (Fragment f : notifications.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentNews) forum = (FragmentNews) f;
        }
        RecyclerView list = (RecyclerView) forum.getView().findViewById(R.id.lvUserList);
        TestSupport.waitFor("the notification", () -> list.getAdapter().getItemCount() == 1);
        // The RecyclerView has no view holders until laid out, so layout must come before the
        // lookup at position 0.
        laidOut(list).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivNotoficationPhoto).performClick();

        ForumThreadActivity screen = screen(shadowOf(notifications).getNextStartedActivity(), 1);
        assertEquals("Mine", text(screen.getWindow().getDecorView(), R.id.forum_thread_tv_title));
        assertEquals("an answer", text(row(screen, 0), R.id.forum_response_tv_text));
    }

    /** Held here: the thread keeps its listener only weakly. */
    private final Exception[] removed = {null};
    private final ForumThread.ForumThreadListener listener = new ForumThread.ForumThreadListener() {
        public void voteStatusQueryDone(ForumThread thread, boolean selfVoted, Exception e) {}
        public void voteSaveDone(ForumThread thread, Exception e) {}
        // A null error becomes a marker exception so the waiting test can tell "called with
        // success" from "not called yet"; a real error is stored as is and fails the message
        // check.
        public void topResponseRemoved(ForumThread thread, Exception e) { removed[0] = e == null ? new Exception("done") : e; }
    };

    @Test
    public void removingTheTopPostClearsItOnTheServerAndTellsTheListener() throws Exception {
        TestSupport.signUp("me");
        ForumThread thread = thread("Top", "", false);
        // Stores the new response as the top post and saves it, so the server has one to remove.
        thread.put(ForumThread.KEY_TOP_POST, respond(thread, "the best answer"));
        thread.save();
        thread.setForumThreadListener(listener);

        thread.removeTopPost();

        TestSupport.waitFor("the listener", () -> removed[0] != null);
        assertEquals("done", removed[0].getMessage());
        // Reads a fresh copy from the server, so the assertion checks the stored thread and not
        // the local object.
        assertFalse(ParseQuery.getQuery(ForumThread.class).get(thread.getObjectId()).hasTopPost());
    }

    private static ForumResponse fetched(ForumResponse response) throws Exception {
        return ParseQuery.getQuery(ForumResponse.class).get(response.getObjectId());
    }

    /** The user's rating of the response on the server: like, dislike or none. */
    private static String rating(ForumResponse response, User user) throws Exception {
        ForumResponse row = fetched(response);
        // Both fields hold lists of user object ids. With no thumbs-up list the result is
        // "unrated"; a user id in the ups list gives "like".
        List<Object> ups = row.getList(ForumResponse.KEY_THUMBS_UPS), downs = row.getList(ForumResponse.KEY_THUMBS_DOWNS);
        return ups == null ? "unrated" : ups.contains(user.getObjectId()) ? "like"
                : downs.contains(user.getObjectId()) ? "dislike" : "none";
    }

    @Test
    public void responsesAreRatedAndOnlyTheirAuthorDeletesThem() throws Exception {
        User me = TestSupport.signUp("me");
        ForumThread thread = thread("Rate us", "", false);
        ForumResponse mine = respond(thread, "mine");
        TestSupport.signUp("other");
        ForumResponse theirs = respond(thread, "theirs");
        logIn(me);
        // Passes the thread through SharedState under "sharedStateKey" as an object with only its
        // id set, so the screen has to load its contents.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumThreadActivity.class).putExtra(
                "sharedStateKey", SharedState.put(ParseObject.createWithoutData(ForumThread.class, thread.getObjectId())));
        ForumThreadActivity screen = screen(intent, 2);
        // Row 0 is "theirs", being newest, and the current user did not write it, so its delete
        // button is hidden.
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.forum_response_btn_delete).getVisibility());

        // Row 1 is "mine", the only row this user may delete.
        row(screen, 1).findViewById(R.id.forum_response_btn_delete).performClick();
        ListView list = (ListView) screen.findViewById(R.id.forum_thread_lv_responses);
        // Waits for three effects together: one row left, the response marked deleted on the
        // server, and the thread's total posts dropping to one.
        TestSupport.waitFor("the deletion", () -> list.getAdapter().getCount() == 1
                && ForumResponse.STATE_DELETED.equals(fetched(mine).getString(ForumResponse.KEY_STATE))
                && ParseQuery.getQuery(ForumThread.class).get(thread.getObjectId()).getTotalPosts() == 1);
        assertEquals("theirs", text(row(screen, 0), R.id.forum_response_tv_text));

        // Each step pairs the expected server rating with the thumbs-up count shown on screen.
        // Like gives 1; dislike then takes that thumbs-up back to 0; none leaves 0.
        String[][] steps = {{"like", "1"}, {"dislike", "0"}, {"none", "0"}};
        int[] buttons = {R.id.forum_response_btn_like, R.id.forum_response_btn_dislike, R.id.forum_response_btn_none};
        for (int i = 0; i < 3; i++) {
            String[] step = steps[i];
            // Re-reads row 0 before every click, since each rating change can rebuild the rows.
            row(screen, 0).findViewById(buttons[i]).performClick();
            TestSupport.waitFor(step[0], () -> step[0].equals(rating(theirs, me))
                    && step[1].equals(text(row(screen, 0), R.id.forum_response_tv_thumbs_ups)));
        }
    }
}
