/*
 * Exercises the comment screen for a photo post through Robolectric against a running Parse
 * server: listing, adding, liking, deleting and reporting comments, profile links, the post
 * header, and the result the screen returns. Set-up signs up users one after another; each
 * TestSupport.signUp makes that user current, so posts, comments and likes belong to whoever
 * signed up last. open reaches the screen the way the app does, through
 * CoPhotoApplication.gotoMediaComments, and waits for the list. row, sheet and press idle the main
 * looper so that RecyclerView layout and dialogs settle before assertions read them.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.TestSupport;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.NewsStream;
import com.quaratec.cloud.User;
import com.quaratec.cloud.UserActivity;
import com.quaratec.feed.ActivityActionDialog;
import com.quaratec.utility.SharedState;
import com.quaratec.widget.MediaViewHolder;
import com.quaratec.widget.SocialMediaView;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {

    /**
     * Saves synchronously as the current user, so the author is whoever was signed up or logged in
     * last.
     */
    private static UserActivity comment(Media media, String text) throws Exception {
        UserActivity comment = UserActivity.newCommentActivity(media, text);
        comment.save();
        return comment;
    }

    private static void logIn(User user) throws Exception {
        // Uses the same password rule as TestSupport.signUp, so any user made there can be made
        // current again.
        User.logIn(user.getUsername(), "secret-" + user.getUsername());
    }

    /** Opens the post's comments the way a grid does, and waits for the list and the post's sync. */
    private static CommentActivity open(Media post, String commentId, int comments) throws Exception {
        // The post is fetched again with its author included, as a grid holds it. 7 is the list
        // position handed to the screen; the test that deletes the post checks that it comes back.
        Media media = ParseQuery.getQuery(Media.class).include(Media.KEY_FROM_USER).get(post.getObjectId());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CoPhotoApplication.gotoMediaComments(host, media, commentId, 7);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
        CommentActivity activity = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        // The adapter holds the post header at position 0 plus one row per comment, so the wait
        // expects comments + 1 items. It also waits for the post's like status to become known.
        TestSupport.waitFor("the comments", () -> list(activity).getAdapter() != null
                && list(activity).getAdapter().getItemCount() == comments + 1
                && media.getLikeStatus() != Media.LIKE_STATUS_UNKNOWN);
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.comments_rv_comments_list);
    }

    /** The list's row at an adapter position (0 is the post), scrolled into view. */
    private static View row(Activity activity, int position) {
        // Scrolling and then idling lets RecyclerView lay out the holder.
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and
        // .itemView would then throw.
        list(activity).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses a comment and returns its action sheet. */
    private static View sheet(Activity activity, int position) {
        // performLongClick must report the press as handled. The action sheet is a DialogFragment
        // found by ActivityActionDialog.TAG. The root view of its delete option is returned, so
        // callers can look up both the delete and the report option in it.
        assertTrue(row(activity, position).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) activity.getFragmentManager().findFragmentByTag(ActivityActionDialog.TAG);
        return sheet.getDialog().findViewById(R.id.comment_option_delete).getRootView();
    }

    private static void press(AlertDialog dialog) {
        // Idling runs the work the positive button's click posts to the main looper, before the
        // caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<UserActivity> activities(Media post, String type) throws Exception {
        // Queries the server for this post's UserActivity rows of one type. The tests use
        // "comment", "mention" and "thumbsup".
        return ParseQuery.getQuery(UserActivity.class).whereEqualTo("media", post).whereEqualTo("type", type).find();
    }

    @Test
    public void opensPostWithCommentsOldestFirst() throws Exception {
        // Sign-up order sets the authors: owner posts the photo, friend writes both comments, and
        // viewer opens the screen.
        User owner = TestSupport.signUp("owner");
        Media post = TestSupport.postMedia("sunset at the pier");
        User friend = TestSupport.signUp("friend");
        comment(post, "first!");
        comment(post, "lovely colours");
        TestSupport.signUp("viewer");

        CommentActivity activity = open(post, null, 2);

        View header = row(activity, 0);
        assertEquals(owner.getUsername(), text(header, R.id.view_media_header_tv_username));
        assertEquals("sunset at the pier", text(header, R.id.media_post_item_tv_caption));
        assertEquals("2 comments", text(header, R.id.media_post_item_tv_total_comments));
        ImageView photo = (ImageView) header.findViewById(R.id.tagImage);
        // The photo loads asynchronously, so the test waits for the drawable. The rows are then
        // checked in save order: "first!" at position 1 and "lovely colours" at position 2.
        TestSupport.waitFor("the photo", () -> photo.getDrawable() != null);
        assertEquals(friend.getUsername(), text(row(activity, 1), R.id.comment_row_item_tv_user_name));
        assertEquals("first!", text(row(activity, 1), R.id.comment_row_item_tv_user_comment));
        assertEquals("lovely colours", text(row(activity, 2), R.id.comment_row_item_tv_user_comment));
    }

    @Test
    public void unknownPostShowsNotFoundAndCloses() throws Exception {
        TestSupport.signUp("viewer");
        // "noSuchPost1" has no server row, so the screen must show a "Post not found" AlertDialog
        // and finish when its positive button is pressed.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CommentActivity.class)
                .putExtra(CommentActivity.PARAM_ID, "noSuchPost1");
        CommentActivity activity = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();

        TestSupport.waitFor("the not-found dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Post not found", shadowOf(dialog).getTitle().toString());
        press(dialog);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addCommentAppendsItSavesItsMentionAndKeepsAFailedOne() throws Exception {
        TestSupport.signUp("owner");
        Media post = TestSupport.postMedia("my cat");
        User friend = TestSupport.signUp("friend");
        comment(post, "so fluffy");
        User viewer = TestSupport.signUp("viewer");
        CommentActivity activity = open(post, null, 1);

        ((EditText) activity.findViewById(R.id.comments_view_et_reply_box)).setText(" hi @" + friend.getUsername() + " ");
        activity.findViewById(R.id.comments_view_iv_post_reply_submit).performClick();

        // The new comment must show trimmed at position 2, by viewer, and the header count must go
        // from 1 to 2. The server must hold two comment rows and one mention row with friend as
        // person and viewer as user.
        TestSupport.waitFor("the new comment", () -> list(activity).getAdapter().getItemCount() == 3);
        assertEquals("hi @" + friend.getUsername(), text(row(activity, 2), R.id.comment_row_item_tv_user_comment));
        assertEquals(viewer.getUsername(), text(row(activity, 2), R.id.comment_row_item_tv_user_name));
        assertEquals("2 comments", text(row(activity, 0), R.id.media_post_item_tv_total_comments));
        assertEquals(2, activities(post, "comment").size());
        TestSupport.waitFor("the mention", () -> activities(post, "mention").size() == 1);
        UserActivity mention = activities(post, "mention").get(0);
        assertEquals(friend.getObjectId(), mention.getPerson().getObjectId());
        assertEquals(viewer.getObjectId(), mention.getUser().getObjectId());
        // The author may delete their own comment and not report it.
        View sheet = sheet(activity, 2);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.comment_option_delete).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.comment_option_report).getVisibility());

        // A comment that the server does not take stays in the box.
        TestSupport.serverDown();
        EditText box = (EditText) activity.findViewById(R.id.comments_view_et_reply_box);
        box.setText("bye");
        activity.findViewById(R.id.comments_view_iv_post_reply_submit).performClick();
        TestSupport.waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("This action is not available right now. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("bye", box.getText().toString());
        assertEquals(3, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void blankCommentPostsNothingAndGuestIsAskedToSignUp() throws Exception {
        TestSupport.signUp("owner");
        Media post = TestSupport.postMedia("my dog");
        TestSupport.signUp("viewer");
        CommentActivity activity = open(post, null, 0);
        EditText box = (EditText) activity.findViewById(R.id.comments_view_et_reply_box);

        // Whitespace-only text posts nothing; after idling, the list still holds only the header.
        box.setText("   ");
        activity.findViewById(R.id.comments_view_iv_post_reply_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(activity).getAdapter().getItemCount());

        // An anonymous user gets a "Create an account" prompt instead of a saved comment. The
        // server afterwards holds no comment row.
        ParseAnonymousUtils.logInInBackground().waitForCompletion();
        box.setText("hello");
        activity.findViewById(R.id.comments_view_iv_post_reply_submit).performClick();
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Create an account", prompt.getTitleView().getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals(0, activities(post, "comment").size());
    }

    private static int likeIcon(Activity activity) {
        // The icon is told apart by the drawable resource it was created from: the selected or the
        // plain vote-up vector.
        ImageButton icon = (ImageButton) row(activity, 1).findViewById(R.id.comment_row_item_ib_like_comment_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void postsLikeButtonStaysLiveWhenItsLikeStatusIsUnknown() throws Exception {
        TestSupport.signUp("me");
        // The post has no comments, so position 0 is the only row.
        CommentActivity activity = open(TestSupport.postMedia("mine"), null, 0);
        View header = row(activity, 0);
        ImageButton like = (ImageButton) header.findViewById(R.id.media_post_item_ib_like_toggle);
        // The like status becomes unknown, as a failed like leaves it.
        ((SocialMediaView) header.findViewById(R.id.media_post_item_smv_shared_media_item)).getMedia().invalidateCache();

        // invalidateCache leaves the like status unknown. After a click in that state, the button
        // must still have a click listener.
        like.performClick();
        assertTrue(like.hasOnClickListeners());
    }

    @Test
    public void headerBoundToAnotherPostDropsTheTagButtonAndTheFormerPostsCounts() throws Exception {
        // The other user's post is made first. me then posts and likes their own post, so the
        // header shows the tag button and "1 like".
        TestSupport.signUp("other");
        Media theirs = TestSupport.postMedia("theirs");
        TestSupport.signUp("me");
        Media mine = TestSupport.postMedia("mine");
        UserActivity.newLikeActivity(mine).save();
        MediaViewHolder header = (MediaViewHolder) row(open(mine, null, 0), 0);
        View tagButton = header.findViewById(R.id.media_post_item_ib_tag_media);
        assertEquals(View.VISIBLE, tagButton.getVisibility());
        Media former = ((SocialMediaView) header.findViewById(R.id.media_post_item_smv_shared_media_item)).getMedia();
        assertEquals("1 like", text(header, R.id.media_post_item_tv_total_likes));

        // The header is rebound to the other user's post, and the test waits until that post's
        // sync reports no like.
        Media other = ParseQuery.getQuery(Media.class).include(Media.KEY_FROM_USER).get(theirs.getObjectId());
        header.setMedia(other, true);
        TestSupport.waitFor("its sync", () -> other.getLikeStatus() == Media.LIKE_STATUS_NO);
        // Syncing the former post afterwards must not write its counts or its owner-only tag
        // button back into the header. The header keeps the new post's "0 likes" with the tag
        // button gone.
        former.sync();
        assertEquals(View.GONE, tagButton.getVisibility());
        assertEquals("0 likes", text(header, R.id.media_post_item_tv_total_likes));
    }

    @Test
    public void likeAndUnlikeComment() throws Exception {
        TestSupport.signUp("owner");
        Media post = TestSupport.postMedia("my bike");
        UserActivity comment = comment(post, "shiny");
        User viewer = TestSupport.signUp("viewer");
        CommentActivity activity = open(post, null, 1);

        // The count and the icon change at once, before the server answers. The server then gains
        // one thumbsup row, and the comment's like list holds viewer's id.
        row(activity, 1).findViewById(R.id.comment_row_item_ib_like_comment_icon).performClick();
        assertEquals("1", text(row(activity, 1), R.id.comment_row_item_tv_comment_like_count));
        assertEquals(R.drawable.ic_vector_vote_up_selected, likeIcon(activity));
        TestSupport.waitFor("the thumbs-up", () -> activities(post, "thumbsup").size() == 1);
        assertEquals(Arrays.asList(viewer.getObjectId()), comment.<UserActivity>fetch().getDataLikes());
        // The test waits until the like button has a click listener again before unliking.
        TestSupport.waitFor("the like button to come back", () ->
                row(activity, 1).findViewById(R.id.comment_row_item_ib_like_comment_icon).hasOnClickListeners());

        // Unliking sets the count back to "0" and the icon to the plain drawable. The thumbsup row
        // is removed, and the comment's like list is left empty.
        row(activity, 1).findViewById(R.id.comment_row_item_ib_like_comment_icon).performClick();
        assertEquals("0", text(row(activity, 1), R.id.comment_row_item_tv_comment_like_count));
        assertEquals(R.drawable.ic_vector_vote_up, likeIcon(activity));
        TestSupport.waitFor("the thumbs-up to go", () -> activities(post, "thumbsup").isEmpty());
        assertTrue(comment.<UserActivity>fetch().getDataLikes().isEmpty());
    }

    @Test
    public void postOwnerDeletesCommentAfterConfirming() throws Exception {
        User owner = TestSupport.signUp("owner");
        Media post = TestSupport.postMedia("my garden");
        TestSupport.signUp("friend");
        comment(post, "roses!");
        comment(post, "tulips!");
        // The owner logs in again after friend's two comments, so the screen is opened by the
        // post's owner rather than by the comment's author.
        logIn(owner);
        CommentActivity activity = open(post, null, 2);

        // The owner sees the report option on friend's comment. Pressing delete asks "Delete this
        // comment?" for confirmation.
        View sheet = sheet(activity, 1);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.comment_option_report).getVisibility());
        sheet.findViewById(R.id.comment_option_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this comment?", shadowOf(confirm).getMessage().toString());
        press(confirm);

        // After confirming, the row goes at once and "tulips!" moves up to position 1. The
        // server's deletion and the header's "1 comment" follow later, so both are waited for.
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals("tulips!", text(row(activity, 1), R.id.comment_row_item_tv_user_comment));
        TestSupport.waitFor("the comment to be deleted", () -> activities(post, "comment").size() == 1);
        TestSupport.waitFor("the count to drop", () ->
                text(row(activity, 0), R.id.media_post_item_tv_total_comments).equals("1 comment"));
    }

    /** Reports the first comment from its sheet, picking "spam", and returns the undo snackbar's action. */
    private static View report(Activity activity) {
        // The reporter here is not the comment's author, so delete must be hidden. Choosing spam
        // and confirming shows a snackbar. Idling 500 ms of looper time lets it appear, and its
        // action view, the undo, is returned.
        View sheet = sheet(activity, 1);
        assertEquals(View.GONE, sheet.findViewById(R.id.comment_option_delete).getVisibility());
        sheet.findViewById(R.id.comment_option_report).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getCustomView().findViewById(R.id.report_options_dialog_rb_option_spam).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View snackbar = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals("Thanks for letting us know.", ((TextView) snackbar).getText().toString());
        return ((View) snackbar.getParent()).findViewById(R.id.snackbar_action);
    }

    @Test
    public void reportCommentUnlessUndone() throws Exception {
        TestSupport.signUp("owner");
        Media post = TestSupport.postMedia("my lunch");
        UserActivity comment = comment(post, "buy my stuff");
        User viewer = TestSupport.signUp("viewer");
        CommentActivity activity = open(post, null, 1);

        // The first report is undone through the snackbar action. Five seconds of looper time plus
        // one real second pass, and the comment must still carry no flag.
        report(activity).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(1000);
        assertFalse(comment.fetch().has("flag"));

        // The second report is left alone. Once the snackbar's time has passed, the flag list must
        // include viewer's id.
        report(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestSupport.waitFor("the report", () -> comment.fetch().has("flag"));
        assertTrue(comment.getList("flag").contains(viewer.getObjectId()));

        // analytics count a cancel once, and a report sent is no cancel
        assertEquals(0, canceledReports());
        sheet(activity, 1).findViewById(R.id.comment_option_report).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, canceledReports());
    }

    private static long canceledReports() {
        // Counts log entries under tag "GA" whose message ends with "label report canceled".
        return ShadowLog.getLogsForTag("GA").stream().filter(log -> log.msg.endsWith("label report canceled")).count();
    }

    @Test
    public void commenterAvatarAndNameOpenTheirProfile() throws Exception {
        TestSupport.signUp("owner");
        Media post = TestSupport.postMedia("my shoes");
        User friend = TestSupport.signUp("friend");
        comment(post, "cool shoes");
        TestSupport.signUp("viewer");
        CommentActivity activity = open(post, null, 1);

        // Both the avatar and the name must start ProfileActivity. The user is passed through
        // SharedState under the key held in the intent's "sharedStateKey" extra, and must be
        // friend.
        for (int id : new int[]{R.id.comment_row_item_iv_user_avatar, R.id.comment_row_item_tv_user_name}) {
            row(activity, 1).findViewById(id).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
            ParseUser user = (ParseUser) SharedState.get(intent.getStringExtra("sharedStateKey"));
            assertEquals(friend.getObjectId(), user.getObjectId());
        }
    }

    @Test
    public void backReturnsThePostAndDeletingThePostReturnsItsPosition() throws Exception {
        TestSupport.signUp("owner");
        Media post = TestSupport.postMedia("my tree");
        CommentActivity activity = open(post, null, 0);

        // Back sets RESULT_CODE_COMMENT_CREATED and passes the post through SharedState.
        activity.onBackPressed();
        assertEquals(CommentActivity.RESULT_CODE_COMMENT_CREATED, shadowOf(activity).getResultCode());
        Media back = (Media) SharedState.get(shadowOf(activity).getResultIntent().getStringExtra("sharedStateKey"));
        assertEquals(post.getObjectId(), back.getObjectId());

        // A fresh screen is opened. Item 1 in the additional-actions list, followed by confirming,
        // deletes the post. The screen then finishes with RESULT_DELETE_MEDIA and the position 7
        // that open passed, and the server row is removed.
        activity = open(post, null, 0);
        row(activity, 0).findViewById(R.id.media_post_item_ib_additional_actions).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        press(ShadowAlertDialog.getLatestAlertDialog());

        assertTrue(activity.isFinishing());
        assertEquals(CommentActivity.RESULT_DELETE_MEDIA, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(CommentActivity.EXTRA_POSITION_IN_LIST, -1));
        TestSupport.waitFor("the post to be deleted", () ->
                ParseQuery.getQuery(Media.class).whereEqualTo("objectId", post.getObjectId()).count() == 0);
    }

    @Test
    public void notifiedCommentIsScrolledIntoView() throws Exception {
        User owner = TestSupport.signUp("owner");
        Media post = TestSupport.postMedia("my view");
        TestSupport.signUp("friend");
        // friend writes comments 1 to 12, and then the owner logs in to load their notifications.
        for (int i = 1; i <= 12; i++) comment(post, "comment " + i);
        logIn(owner);
        // The owner's notifications, as the news list loads them; the newest is the 12th comment.
        NewsStream news = new NewsStream();
        // The callback does nothing; the test waits on the stream's size instead.
        news.handleQueries((count, size, e) -> { }, false, true, 30);
        TestSupport.waitFor("the notifications", () -> news.size() == 12);
        // Notifications run newest first: index 0 is comment 12, index 1 is comment 11, and index
        // 2 is comment 10. Position -1 is passed, and the notification's id selects the comment to
        // show.
        ParseObject notification = news.get(2);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CoPhotoApplication.gotoMediaComments(host, (Media) notification.getParseObject("media"), notification.getObjectId(), -1);
        CommentActivity activity = Robolectric.buildActivity(CommentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        TestSupport.waitFor("the comments", () -> list(activity).getAdapter().getItemCount() == 13);
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayoutManager layout = (LinearLayoutManager) list(activity).getLayoutManager();
        // With the header at position 0 and comment n at position n, comment 10 is adapter
        // position 10. The list must have scrolled away from the top to show it.
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        assertEquals("comment 10", text(layout.findViewByPosition(10), R.id.comment_row_item_tv_user_comment));
    }
}
