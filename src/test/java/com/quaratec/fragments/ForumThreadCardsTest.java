/*
 * Exercises the forum thread cards in the home feed under Robolectric. Static helpers create a
 * forum and a thread as the current user, add responses and cloud-function votes, log a user back
 * in, open the home screen with threads switched on or off, and find a thread's card by scrolling
 * the feed. Each test builds its data first, because the feed loads when home is set up. It then
 * logs in as the viewing user, opens home, and compares the card's text, favorite button or action
 * sheet with what backend queries return.
 */
package com.quaratec.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.quaratec.TestSupport;
import com.quaratec.activities.EditPostTextActivity;
import com.quaratec.activities.HomeMainActivity;
import com.quaratec.cloud.Forum;
import com.quaratec.cloud.ForumResponse;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.User;
import com.quaratec.R;
import com.quaratec.utility.Utils;
import com.quaratec.widget.HomeFeedForumThreadViewHolder;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseQuery;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import static com.quaratec.fragments.FragmentHomeFeedTest.feed;
import static com.quaratec.fragments.FragmentHomeFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Forum thread cards in the home feed (config includeForumInHomeFeed on). */
@RunWith(RobolectricTestRunner.class)
public class ForumThreadCardsTest {

    /** A thread by the current user in a new forum, with a tiny JPEG attached when picture is set. */
    public static ForumThread thread(String title, String text, boolean picture) throws ParseException {
        // The thread needs a saved forum to belong to, and each call creates a separate forum
        // titled "forum".
        Forum forum = new Forum();
        forum.put(Forum.KEY_TITLE, "forum");
        forum.save();
        ParseFile file = null;
        if (picture) {
            // A 4x4 bitmap compressed to JPEG at quality 80 gives a very small image that the card
            // can load into its picture view.
            java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, jpeg);
            file = new ParseFile("thread.jpeg", jpeg.toByteArray());
            // The file is saved before the thread that refers to it is created and saved.
            file.save();
        }
        // When picture is false, file is still null here, so the thread has no attachment.
        ForumThread thread = ForumThread.newThreadActivity(file);
        thread.setForum(forum);
        thread.setTitle(title);
        thread.setPostText(text);
        thread.save();
        return thread;
    }

    /** A response ("post") by the current user on the thread. */
    public static ForumResponse respond(ForumThread thread, String text) throws ParseException {
        ForumResponse response = new ForumResponse();
        // The entries form key and value pairs, and the loop below steps by two. The array must
        // therefore keep an even length; for example, index 0 is the key "text" and index 1 is its
        // value.
        Object[] columns = {"text", text, "creator", ParseUser.getCurrentUser(), "thread", thread,
                "threadCreator", thread.getCreator(), "type", "post", "state", "approved"};
        for (int i = 0; i < columns.length; i += 2) response.put((String) columns[i], columns[i + 1]);
        response.save();
        return response;
    }

    public static void logIn(User user) throws ParseException {
        // Rebuilds the password as "secret-" followed by the username, so user "me" logs in with
        // "secret-me". It only works for accounts created with that password.
        User.logIn(user.getUsername(), "secret-" + user.getUsername());
    }

    /**
     * Votes as the current user through the favoriteThread cloud function with type "create",
     * passing only the thread's object id.
     */
    static void vote(ForumThread thread) throws ParseException {
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", "create");
        params.put("thread", thread.getObjectId());
        ParseCloud.callFunction("favoriteThread", params);
    }

    /** The thread's card in the feed, scrolled into view (other tests make threads too). */
    public static HomeFeedForumThreadViewHolder cardOf(HomeMainActivity home, ForumThread thread) {
        // Each position is scrolled to and the main looper idled so the row is laid out and bound
        // before its holder is requested; findViewHolderForAdapterPosition gives null for rows not
        // laid out. The instanceof check skips rows of other kinds. Null comes back when no card
        // holds the thread, and the deletion test relies on that.
        RecyclerView list = feed(home);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder card = list.findViewHolderForAdapterPosition(i);
            if (card instanceof HomeFeedForumThreadViewHolder
                    && thread.getObjectId().equals(((HomeFeedForumThreadViewHolder) card).mForumThread.getObjectId())) {
                return (HomeFeedForumThreadViewHolder) card;
            }
        }
        return null;
    }

    /**
     * Opens home, with threads in the feed or without. The switch is read when the feed loads, so
     * the shared config is put back as soon as the first page is in.
     */
    public static HomeMainActivity home(boolean threads) throws Exception {
        // Marks the suggested-users dialog as already shown before the activity starts.
        Utils.setSuggestedUsersDialogShown(RuntimeEnvironment.getApplication(), true);
        TestSupport.setConfig("includeForumInHomeFeed", String.valueOf(threads));
        // The finally block puts the flag back to "false" even when the wait below fails, so later
        // calls and tests don't inherit threads being on.
        try {
            HomeMainActivity home = Robolectric.buildActivity(HomeMainActivity.class).setup().get();
            // Waits for any item rather than a set count, so callers assert counts themselves.
            TestSupport.waitFor("the feed", () -> feed(home).getAdapter().getItemCount() > 0);
            return home;
        } finally {
            TestSupport.setConfig("includeForumInHomeFeed", "false");
        }
    }

    @Test
    public void feedShowsThreadCardsWithTheirCounts() throws Exception {
        // Order matters: me posts, author makes the pictured thread with two responses, and voter
        // votes once. Then me logs back in to view a feed holding both.
        User me = TestSupport.signUp("me");
        TestSupport.postMedia("older post");
        User author = TestSupport.signUp("author");
        ForumThread thread = thread("Best lens?", "For street photos", true);
        respond(thread, "one");
        respond(thread, "two");
        TestSupport.signUp("voter");
        vote(thread);
        logIn(me);
        // With threads off, only me's own post is listed, so the count is 1 although a thread
        // exists.
        HomeMainActivity postsOnly = home(false);
        assertEquals(1, feed(postsOnly).getAdapter().getItemCount());
        HomeMainActivity home = home(true);
        HomeFeedForumThreadViewHolder card = cardOf(home, thread);
        assertEquals("Best lens?", text(card.mTvTitleOverlay));
        assertEquals("For street photos", text(card.mTvThreadText));
        // Two responses give the plural "2 responses", and the single vote from voter gives the
        // singular "1 favorite".
        assertEquals("2 responses", text(card.mTvResponseCount));
        assertEquals("1 favorite", text(card.mTvTotalFavorites));
        TestSupport.waitFor("the picture", () -> card.mSocialMediaView.getImageView().getDrawable() != null);
        // The author's name arrives later, so each poll looks the card up again instead of reusing
        // card.
        TestSupport.waitFor("the author", () -> author.getUsername().equals(text(cardOf(home, thread).mTvUsername)));
    }

    /**
     * Counts the current user's vote-type responses on the thread, so tests check the backend as
     * well as the card.
     */
    static int votes(ForumThread thread) throws ParseException {
        return ParseQuery.getQuery(ForumResponse.class).whereEqualTo(ForumResponse.KEY_THREAD, thread)
                .whereEqualTo(ForumResponse.KEY_TYPE, ForumResponse.TYPE_THREAD_VOTE)
                .whereEqualTo(ForumResponse.KEY_CREATOR, ParseUser.getCurrentUser()).count();
    }

    /**
     * True only when the count text matches, the button is enabled, and its drawable was created
     * from the selected vote-up resource when voted is true, or the plain one otherwise.
     */
    static boolean shows(HomeFeedForumThreadViewHolder card, boolean voted, String count) {
        return count.equals(text(card.mTvTotalFavorites)) && card.mIbFavorite.isEnabled()
                && shadowOf(card.mIbFavorite.getDrawable()).getCreatedFromResId()
                == (voted ? R.drawable.ic_vector_vote_up_selected : R.drawable.ic_vector_vote_up);
    }

    @Test
    public void favoriteButtonUnvotesAndVotesAndAGuestIsAskedToSignUp() throws Exception {
        User me = TestSupport.signUp("me");
        TestSupport.signUp("author");
        ForumThread thread = thread("Vote", "on me", false);
        logIn(me);
        // me votes before home opens, so the card must start in the voted state with "1 favorite".
        vote(thread);
        HomeFeedForumThreadViewHolder card = cardOf(home(true), thread);
        TestSupport.waitFor("my vote to show", () -> shows(card, true, "1 favorite"));
        card.mIbFavorite.performClick();
        // The first click removes the vote ("0 favorites", no vote response), and the second puts
        // it back to 1.
        TestSupport.waitFor("the unvote", () -> shows(card, false, "0 favorites") && votes(thread) == 0);
        card.mIbFavorite.performClick();
        TestSupport.waitFor("the vote", () -> shows(card, true, "1 favorite") && votes(thread) == 1);

        User.logOut();
        ParseAnonymousUtils.logInInBackground().waitForCompletion();
        // An anonymous Parse user now views the feed, and the click should open a MaterialDialog
        // instead of voting.
        HomeFeedForumThreadViewHolder guestCard = cardOf(home(true), thread);
        guestCard.mIbFavorite.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        // Two idle seconds let any queued work run before the checks: the guest has no vote, and
        // the stored total is still 1 from me.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, votes(thread));
        assertEquals(1, ParseQuery.getQuery(ForumThread.class).get(thread.getObjectId()).getTotalVotes());
    }

    @Test
    public void ownerEditsAndDeletesAThreadFromItsSheet() throws Exception {
        // owner creates both threads and stays logged in, so the sheet offers the owner's items.
        TestSupport.signUp("owner");
        ForumThread kept = thread("Kept", "old text", false);
        ForumThread doomed = thread("Doomed", "bye", false);
        HomeMainActivity home = home(true);
        cardOf(home, doomed).mIbAction.performClick();
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is Delete; item 0, used further down, opens EditPostTextActivity.
        assertEquals("Delete", sheet.getListView().getAdapter().getItem(1).toString());
        shadowOf(sheet).clickOnItem(1);
        // The deletion only goes ahead after the follow-up alert's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Passes once cardOf finds no card for doomed and no thread with its object id remains on
        // the backend.
        TestSupport.waitFor("the thread to go", () -> cardOf(home, doomed) == null
                && ParseQuery.getQuery(ForumThread.class).whereEqualTo("objectId", doomed.getObjectId()).count() == 0);

        cardOf(home, kept).mIbAction.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent intent = FragmentHomeFeedTest.started(home, EditPostTextActivity.class);
        EditPostTextActivity editor = Robolectric.buildActivity(EditPostTextActivity.class, intent).setup().get();
        EditText field = (EditText) editor.findViewById(R.id.edit_post_text_et_text);
        assertEquals("old text", text(field));
        field.setText("new text");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        TestSupport.waitFor("the save", editor::isFinishing);
        assertEquals("new text", ParseQuery.getQuery(ForumThread.class).get(kept.getObjectId()).getPostText());
        // The editor's result is handed to home by hand, and RESULT_OK must leave the card showing
        // the saved text.
        shadowOf(home).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("new text", text(cardOf(home, kept).mTvThreadText));
    }

    @Test
    public void othersCanOnlyReportAThread() throws Exception {
        User me = TestSupport.signUp("me");
        TestSupport.signUp("author");
        ForumThread thread = thread("Rude", "words", false);
        logIn(me);
        HomeMainActivity home = home(true);
        cardOf(home, thread).mIbAction.performClick();
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        // Someone who is not the creator gets a one-item sheet whose only item is Report.
        assertEquals(1, sheet.getListView().getAdapter().getCount());
        assertEquals("Report", sheet.getListView().getAdapter().getItem(0).toString());
        shadowOf(sheet).clickOnItem(0);
        MaterialDialog reasons = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Picks the spam reason, then confirms it with the positive action.
        reasons.getCustomView().findViewById(R.id.report_options_dialog_rb_option_spam).performClick();
        reasons.getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.waitFor("the report", () -> {
            // Each poll advances the main looper by a second so the report can go out, then reads
            // the thread's flag list for the reporter's object id.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            List<Object> flag = ParseQuery.getQuery(ForumThread.class).get(thread.getObjectId()).getList("flag");
            return flag != null && flag.contains(me.getObjectId());
        });
    }
}
