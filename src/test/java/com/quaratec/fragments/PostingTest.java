/*
 * Robolectric tests that drive the home feed through posting a new photo or video and through
 * tagging people on a post, then check the outcome on screen, in the upload notification and on
 * the Parse backend. post() chains the steps in the order the app needs them: the two-finger
 * triple tap on the first card, the type chooser dialog, the content picker's result, and the
 * caption dialog. notified() then polls the notification manager until the upload reports complete
 * or failed. openTagging, tap and editText drive the tagging screen. Every test first signs up its
 * users and posts media through TestSupport, then opens home with homeWith(1).
 */
package com.quaratec.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.TestSupport;
import com.quaratec.activities.HomeMainActivity;
import com.quaratec.activities.ProfileActivity;
import com.quaratec.activities.TagPeopleActivity;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.NewsStream;
import com.quaratec.cloud.User;
import com.quaratec.cloud.UserActivity;
import com.quaratec.utility.Configuration;
import com.quaratec.widget.SocialMediaView;
import com.parse.ParseQuery;
import com.parse.ParseSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bolts.Task;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.quaratec.fragments.FragmentHomeFeedTest.card;
import static com.quaratec.fragments.FragmentHomeFeedTest.feed;
import static com.quaratec.fragments.FragmentHomeFeedTest.homeWith;
import static com.quaratec.fragments.FragmentHomeFeedTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new photo or video post from the home feed, and tagging people on a post. */
@RunWith(RobolectricTestRunner.class)
public class PostingTest {

    /** The gesture that opens the new-post dialog on a feed post. */
    static void twoFingerTripleTap(View view) {
        // Two pointers are needed; the first keeps the default id 0 and the second gets id 1, so
        // the events describe two separate fingers.
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The second finger sits 40 px to the right of the first, which stays at the origin.
        at[1].x = 40;
        long t = SystemClock.uptimeMillis();
        // Three secondary-finger presses, each ACTION_POINTER_DOWN with pointer index 1 packed
        // into the action's upper bits and a pointer count of 2; they share the down time t and
        // arrive at t, t + 100 and t + 200 ms.
        for (int i = 0; i < 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_POINTER_DOWN
                    | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pointers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /**
     * On the home feed's first post: the gesture, the type (0 photo, 1 video), the picker handing
     * back the file, then the caption.
     */
    static void post(HomeMainActivity home, int type, File picked, String caption) {
        // The gesture goes to the image of the first card, which becomes the post the dialog acts
        // on.
        twoFingerTripleTap(card(home, 0).mSocialMediaView.getImageView());
        RecyclerView types = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        // Running the main looper's pending work lets the chooser's list bind its rows, so the row
        // at adapter position type can be found and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        types.findViewHolderForAdapterPosition(type).itemView.performClick();
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals(type == 0 ? "image/*" : "video/*", picker.getType());
        // Hands the picked file back as a successful picker result, which is what opens the
        // caption dialog read next.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        MaterialDialog captionDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        captionDialog.getInputEditText().setText(caption);
        // Confirming the caption starts the upload that notified() later watches.
        captionDialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * Writes a real 8x8 RGB JPEG to a temp file, so the picked photo can be decoded.
     */
    static File photoFile() throws Exception {
        File file = File.createTempFile("picked", ".jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** The upload notification's text and progress once it tells the outcome. */
    static String notified() throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // One-element array so the polling lambda can keep the last string it built.
        String[] found = new String[1];
        TestSupport.waitFor("the notification", () -> {
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                // Builds "text progress/max", for example "Upload complete 100/100"; in-progress
                // texts do not match either prefix, so polling continues until the outcome
                // appears.
                found[0] = n.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                        + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                if (found[0].startsWith("Upload complete") || found[0].startsWith("Upload failed")) return true;
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void photoPostUploadsWithMentionsAndHashtagsAndComesFirstInTheFeed() throws Exception {
        User pal = TestSupport.signUp("pal");
        TestSupport.signUp("me");
        TestSupport.postMedia("older");
        HomeMainActivity home = homeWith(1);

        // The caption carries one hashtag and one mention of pal.
        post(home, 0, photoFile(), "sunset #beach @" + pal.getUsername());

        assertEquals("Upload complete 100/100", notified());
        // The feed grows from the one older post to two, and the new post takes index 0.
        TestSupport.waitFor("the new post first", () -> feed(home).getAdapter().getItemCount() == 2);
        assertEquals("sunset #beach @" + pal.getUsername(), text(card(home, 0).mTvMediaCaption));
        Media saved = card(home, 0).mMedia;
        saved.fetch();
        // Only the hashtag is stored under "hashtags"; the mention is not.
        assertEquals(Arrays.asList("#beach"), saved.getList("hashtags"));
        assertEquals(Media.TYPE_PHOTO, saved.getType());
        // All four image files of a photo post must have been uploaded with content.
        for (String key : new String[]{"highres", "file", "medium", "thumbnail"}) {
            assertTrue(key, saved.getParseFile(key).getData().length > 0);
        }
        // The mention is saved on its own as exactly one "mention" activity linking the post to
        // pal.
        TestSupport.waitFor("the mention", () -> ParseQuery.getQuery(UserActivity.class).whereEqualTo("media", saved)
                .whereEqualTo("type", "mention").whereEqualTo("person", pal).count() == 1);
    }

    @Test
    public void videoPostUploadsThePickedClipAsItIs() throws Exception {
        TestSupport.signUp("me");
        TestSupport.postMedia("older");
        HomeMainActivity home = homeWith(1);
        // The upper-case extension and bytes that are not a video check that the clip is uploaded
        // without being decoded or re-encoded.
        File clip = File.createTempFile("clip", ".MP4");
        byte[] bytes = "not really a video, nothing decodes it".getBytes("UTF-8");
        Files.write(clip.toPath(), bytes);

        post(home, 1, clip, "my clip");

        // No thumbnail frames on the host: the bar stops at the clip's share (the code skips null files).
        assertEquals("Upload complete 33/100", notified());
        TestSupport.waitFor("the new post first", () -> feed(home).getAdapter().getItemCount() == 2);
        Media saved = card(home, 0).mMedia;
        saved.fetch();
        assertEquals(Media.TYPE_VIDEO, saved.getType());
        assertEquals("my clip", saved.getCaption());
        // The stored file holds exactly the picked bytes.
        assertArrayEquals(bytes, saved.getFile().getData());
    }

    @Test
    public void failedUploadShowsUploadFailedAndSavesNoPost() throws Exception {
        User me = TestSupport.signUp("me");
        TestSupport.postMedia("older");
        HomeMainActivity home = homeWith(1);
        // The session ends elsewhere (signed out on another device): the server refuses the files.
        Task<ParseSession> session = ParseSession.getCurrentSessionInBackground();
        session.waitForCompletion();
        // Deleting the current session on the server leaves the client with a session the server
        // refuses.
        session.getResult().delete();

        post(home, 0, photoFile(), "lost");

        // The failed upload never advanced the progress bar.
        assertEquals("Upload failed 0/100", notified());
        // Query for Media whose fromUser pointer is this user, URL-encoded for the REST call.
        String where = URLEncoder.encode("{\"fromUser\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\""
                + me.getObjectId() + "\"}}", "UTF-8");
        // Only the older post exists, so the failed upload saved no Media object.
        assertEquals(1, TestSupport.masterGet("classes/Media?where=" + where).getJSONArray("results").length());
        // The feed still shows just the older post.
        assertEquals(1, feed(home).getAdapter().getItemCount());
    }

    /**
     * Depth-first search for the first EditText in a view tree; returns null when there is none.
     * The instanceof test inside the loop condition stops it from iterating over plain views.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the picture on the tagging screen, at (x, y) of the view. */
    static void tap(View picture, int x, int y) {
        // A down and an up at the same point 50 ms apart, which is a single tap; coordinates are
        // in the picture's own frame because the events go straight to it.
        long t = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Clicking the card's tag button must start TagPeopleActivity; the test builds that activity
     * from the started intent and waits until its picture has loaded.
     */
    static TagPeopleActivity openTagging(HomeMainActivity home) throws Exception {
        card(home, 0).mIbTagMedia.performClick();
        Intent intent = FragmentHomeFeedTest.started(home, TagPeopleActivity.class);
        TagPeopleActivity screen = Robolectric.buildActivity(TagPeopleActivity.class, intent).setup().get();
        TestSupport.waitFor("the picture", () -> picture(screen).getImageView().getDrawable() != null);
        return screen;
    }

    static SocialMediaView picture(TagPeopleActivity screen) {
        return (SocialMediaView) screen.findViewById(R.id.tag_people_media);
    }

    @Test
    public void taggedPersonShowsOnThePostInTheirNotificationsAndTaggedInGrid() throws Exception {
        User pal = TestSupport.signUp("pal");
        TestSupport.signUp("me");
        Media post = TestSupport.postMedia("us");
        HomeMainActivity home = homeWith(1);
        TagPeopleActivity screen = openTagging(home);

        // Tapping a free point on the picture opens a dialog that asks for the person to tag.
        tap(picture(screen).getImageView(), 30, 40);
        Dialog ask = ShadowDialog.getLatestDialog();
        // The dialog's text field is found by searching its window, since the test does not know
        // its id.
        editText(ask.getWindow().getDecorView()).setText(pal.getUsername());
        ((AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the tag", () -> picture(screen).getTags().size() == 1);
        assertEquals(pal.getUsername(), picture(screen).getTags().get(0).getLabel());
        // Saving closes the tagging screen.
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        assertTrue(screen.isFinishing());

        // Back on the feed, the card's tag count updates to one.
        TestSupport.waitFor("the tag count on the post", () -> "1 tag".equals(text(card(home, 0).mTvTotalTags)));
        // Clicking the count shows the tags over the picture.
        card(home, 0).mTvTotalTags.performClick();
        assertEquals(pal.getUsername(), card(home, 0).mSocialMediaView.getTags().get(0).getLabel());
        List<UserActivity> tags = ParseQuery.getQuery(UserActivity.class).whereEqualTo("media", post)
                .whereEqualTo("type", "tag").find();
        assertEquals(1, tags.size());
        assertEquals(pal.getObjectId(), tags.get(0).getPerson().getObjectId());

        // Switches to pal, so the tag can be checked from the tagged person's side.
        User.logIn(pal.getUsername(), "secret-" + pal.getUsername());
        NewsStream news = new NewsStream();
        // Starts at -1 so the wait can tell whether the news callback has run yet.
        int[] rows = {-1};
        // The callback stores the number of rows loaded; one row is expected, the tag
        // notification.
        news.handleQueries((count, size, e) -> rows[0] = size, false, true, 20);
        TestSupport.waitFor("the notification", () -> rows[0] == 1);
        assertEquals("tag", news.get(0).getString("type"));
        // The profile activity is started from the application context, and the test builds it
        // from that started intent.
        CoPhotoApplication.startViewProfileActivity(RuntimeEnvironment.getApplication(), pal, true);
        Activity profile = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // The tagged-in tab of pal's profile must list the one post.
        profile.findViewById(R.id.profile_btn_tagged).performClick();
        RecyclerView grid = (RecyclerView) profile.findViewById(R.id.profile_grid);
        TestSupport.waitFor("the tagged-in post", () -> grid.getAdapter().getItemCount() == 1);
    }

    @Test
    public void noMoreThanTheMaximumOfPeopleCanBeTagged() throws Exception {
        User pal = TestSupport.signUp("pal");
        TestSupport.signUp("me");
        Media post = TestSupport.postMedia("crowd");
        List<UserActivity> full = new ArrayList<>();
        // Saves as many tag activities as the configured maximum, each at a different point,
        // directly rather than through the screen.
        for (int i = 0; i < Configuration.getMaxPeopleTags(); i++) {
            full.add(UserActivity.newTagActivity(post, pal, new Point(i, i), 1080));
        }
        UserActivity.saveAll(full);
        HomeMainActivity home = homeWith(1);
        // The card reads "20 tags", so the configured maximum here is 20.
        TestSupport.waitFor("the tags", () -> "20 tags".equals(text(card(home, 0).mTvTotalTags)));
        TagPeopleActivity screen = openTagging(home);
        assertEquals(20, picture(screen).getTags().size());
        // Kept to check that the tap below opens no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();

        tap(picture(screen).getImageView(), 200, 200);

        assertEquals("You can tag up to 20 people.", ShadowToast.getTextOfLatestToast());
        // The same dialog is still the latest, so the tap only showed the limit toast instead of
        // asking for a name.
        assertTrue(before == ShadowDialog.getLatestDialog());
    }
}
