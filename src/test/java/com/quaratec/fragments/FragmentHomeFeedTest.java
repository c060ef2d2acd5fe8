/*
 * Drives the home feed screen under Robolectric. Posts, follows and likes are created through the
 * backend first; then HomeMainActivity is built, and the tests read its RecyclerView cards, press
 * their buttons and compare what the cards show with queries on the stored objects. Helpers find
 * the feed, scroll a card into view, wait for an exact item count, fake double taps and
 * pull-to-refresh with raw MotionEvents, and take the next started intent. Results from child
 * screens are handed back with receiveResult, so the tests also check how home applies them. The
 * last test builds a standalone PagingRecyclerView to check how it snaps to pages.
 */
package com.quaratec.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quaratec.R;
import com.quaratec.TestSupport;
import com.quaratec.activities.CommentActivity;
import com.quaratec.activities.EditPostTextActivity;
import com.quaratec.activities.HomeMainActivity;
import com.quaratec.activities.ProfileActivity;
import com.quaratec.activities.ViewLikesActivity;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;
import com.quaratec.cloud.UserActivity;
import com.quaratec.feed.HomeFeed;
import com.quaratec.parse.ParseDao;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.quaratec.widget.HomeFeedViewHolder;
import com.quaratec.widget.PagingRecyclerView;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentHomeFeedTest {

    /**
     * Also used, through static imports, by the forum thread card tests.
     */
    static RecyclerView feed(Activity home) {
        return (RecyclerView) home.findViewById(R.id.home_feed_list);
    }

    /** The card at that position, scrolled into view. */
    static HomeFeedViewHolder card(Activity home, int position) {
        // Scrolling first and idling the main looper make the list lay out and bind that position;
        // otherwise an off-screen row has no holder and null comes back. The cast fails if the row
        // at that position is not a media card.
        feed(home).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (HomeFeedViewHolder) feed(home).findViewHolderForAdapterPosition(position);
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    /** Opens home (suggested users already seen) once the feed shows that many posts. */
    static HomeMainActivity homeWith(int posts) throws Exception {
        // Waits for an exact count, so a feed that shows more posts than expected also fails the
        // wait.
        Utils.setSuggestedUsersDialogShown(RuntimeEnvironment.getApplication(), true);
        HomeMainActivity home = Robolectric.buildActivity(HomeMainActivity.class).setup().get();
        TestSupport.waitFor(posts + " posts", () -> feed(home).getAdapter().getItemCount() == posts);
        return home;
    }

    /** A post by a new user whom the test's new user (then the current user) follows. */
    static Media followedPost(String caption) throws Exception {
        // Signs up "poster" and posts as them, then signs up "me", who becomes the current user
        // and follows the post's author.
        TestSupport.signUp("poster");
        Media media = TestSupport.postMedia(caption);
        TestSupport.signUp("me");
        ParseDao.followUser(media.getFromUser());
        return media;
    }

    static Intent started(Activity from, Class<?> screen) {
        // Each call takes the next intent from the shadow's queue of started activities, so a
        // second call sees a later start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static int likes(Media media) throws Exception {
        // Counts like activities by the current user on that media.
        return ParseQuery.getQuery(UserActivity.class).whereEqualTo("media", media).whereEqualTo("type", "like")
                .whereEqualTo("user", User.getCurrentUser()).count();
    }

    static void doubleTap(View view) {
        // Two taps 120 ms apart, each held 50 ms, all at (20, 20) in the view. e[0] is used as
        // both down time and event time, and e[1] is cast back to the int action.
        long t = SystemClock.uptimeMillis();
        long[][] events = {{t, MotionEvent.ACTION_DOWN}, {t + 50, MotionEvent.ACTION_UP},
                {t + 120, MotionEvent.ACTION_DOWN}, {t + 170, MotionEvent.ACTION_UP}};
        for (long[] e : events) {
            view.dispatchTouchEvent(MotionEvent.obtain(e[0], e[0], (int) e[1], 20, 20, 0));
        }
    }

    /**
     * Pulls the feed down far enough to refresh. The spinner reports the refresh from
     * View.onAnimationEnd, which Robolectric's view animations never call: called here as the
     * animation's last frame would.
     */
    static void pull(Activity home) throws Exception {
        // Presses at y 10, moves in 30 px steps to y 610 (21 moves), then releases there, a 600 px
        // pull.
        ViewGroup swipe = (ViewGroup) home.findViewById(R.id.home_feed_swipe);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 10; y <= 610; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
        // View.onAnimationEnd is not public, so it is reached by reflection and invoked on every
        // child that still holds an animation.
        Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        onAnimationEnd.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i).getAnimation() != null) onAnimationEnd.invoke(swipe.getChildAt(i));
        }
    }

    @Test
    public void feedShowsOwnAndFollowedPostsNewestFirst() throws Exception {
        // stranger's post isn't followed, so the feed should hold just "mine" and the followed
        // post, two items.
        TestSupport.signUp("stranger");
        TestSupport.postMedia("not followed");
        Media theirs = followedPost("from them #fish @pal");
        TestSupport.postMedia("mine");

        HomeMainActivity home = homeWith(2);

        // "mine" was posted last, so it comes first.
        HomeFeedViewHolder first = card(home, 0);
        assertEquals("mine", text(first.mTvMediaCaption));
        assertEquals(User.getCurrentUser().getUsername(), text(first.mUsernameTextView));
        HomeFeedViewHolder second = card(home, 1);
        assertEquals(theirs.getFromUser().getUsername(), text(second.mUsernameTextView));
        Spanned caption = (Spanned) second.mTvMediaCaption.getText();
        ClickableSpan[] tags = caption.getSpans(0, caption.length(), ClickableSpan.class);
        // The caption "from them #fish @pal" gives two clickable spans, and the hashtag's comes
        // first.
        assertEquals(2, tags.length);
        assertEquals("#fish", caption.subSequence(caption.getSpanStart(tags[0]), caption.getSpanEnd(tags[0])).toString());
        assertEquals("0 likes", text(second.mTvTotalLikes));
        assertEquals("0 comments", text(second.mTvTotalComments));
        assertFalse(text(second.mDateTextView).isEmpty());
        TestSupport.waitFor("the picture", () -> card(home, 1).mSocialMediaView.getImageView().getDrawable() != null);
    }

    @Test
    public void emptyFeedShowsItsEmptyStateUntilAPullFindsAPost() throws Exception {
        TestSupport.signUp("new");
        HomeMainActivity home = homeWith(0);
        TextView message = (TextView) home.findViewById(R.id.home_feed_message);
        // The empty-state message is polled because it may appear only after the load finishes.
        TestSupport.waitFor("the empty state", () -> message.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.home_feed_empty), text(message));

        // The post is made after home opened, so only the pull can bring it into the feed.
        TestSupport.postMedia("first post");
        pull(home);

        TestSupport.waitFor("the new post", () -> feed(home).getAdapter().getItemCount() == 1);
        assertEquals("first post", text(card(home, 0).mTvMediaCaption));
        assertEquals(View.GONE, message.getVisibility());
    }

    @Test
    public void scrollingPagesOlderPostsAndPullingLoadsNewerOnes() throws Exception {
        TestSupport.signUp("busy");
        // Makes 26 posts, "post 0" through "post 25", with "post 25" newest.
        for (int i = 0; i < 26; i++) {
            TestSupport.postMedia("post " + i);
        }
        // The first page holds 25 posts, so "post 0" is left for the next page.
        HomeMainActivity home = homeWith(25);
        assertEquals("post 25", text(card(home, 0).mTvMediaCaption));

        // Scrolling to the last loaded card, position 24, brings in the next page with the one
        // remaining post.
        card(home, 24);
        TestSupport.waitFor("the next page", () -> feed(home).getAdapter().getItemCount() == 26);
        assertEquals("post 0", text(card(home, 25).mTvMediaCaption));

        TestSupport.postMedia("newest");
        // Back at the top before pulling; the pull should put "newest" at position 0, giving 27
        // items.
        card(home, 0);
        pull(home);
        TestSupport.waitFor("the newer post", () -> feed(home).getAdapter().getItemCount() == 27);
        assertEquals("newest", text(card(home, 0).mTvMediaCaption));
    }

    @Test
    public void feedHasNoItemPastItsEndAfterARemovalOrAClear() throws Exception {
        TestSupport.signUp("few");
        TestSupport.postMedia("older");
        TestSupport.postMedia("newer");
        // Uses HomeFeed directly with no screen, and the first page arrives asynchronously.
        HomeFeed feed = new HomeFeed();
        feed.getFirstSet(false);
        TestSupport.waitFor("the first page", () -> feed.getFeed().size() == 2);

        // After removing index 1 only index 0 is left, so getMedia(1) must give null; after
        // removeAll, index 0 is past the end too.
        feed.removeItem(1);
        assertNull(feed.getMedia(1));
        feed.removeAll();
        assertNull(feed.getMedia(0));
    }

    @Test
    public void cardBoundToAnotherPostNoLongerShowsTheFormerPostsCounts() throws Exception {
        // me likes the followed post and then posts "mine", so "mine" is at 0 and the liked post
        // at 1.
        Media liked = followedPost("liked");
        UserActivity.newLikeActivity(liked).save();
        TestSupport.postMedia("mine");
        HomeMainActivity home = homeWith(2);
        HomeFeedViewHolder card = card(home, 1);
        Media former = card.mMedia;
        TestSupport.waitFor("the like status", () -> former.getLikeStatus() == Media.LIKE_STATUS_YES);
        assertEquals("1 like", text(card.mTvTotalLikes));

        // Binding the same holder to position 0 moves it to the unliked "mine". A later sync of
        // the former post must not write its 1 like onto the card now showing another post.
        feed(home).getAdapter().onBindViewHolder(card, 0);
        TestSupport.waitFor("the new post's sync", () -> card.mMedia.getLikeStatus() == Media.LIKE_STATUS_NO);
        former.sync();
        assertEquals("0 likes", text(card.mTvTotalLikes));
    }

    @Test
    public void postMovedToAnotherCardStillLikesAfterItsFormerCardIsRebound() throws Exception {
        TestSupport.signUp("me");
        TestSupport.postMedia("older");
        TestSupport.postMedia("newer");
        HomeMainActivity home = homeWith(2);
        HomeFeedViewHolder top = card(home, 0);
        HomeFeedViewHolder next = card(home, 1);
        Media moved = next.mMedia;

        // Swaps the bindings: top now shows moved, the older post, and next, its former card, is
        // rebound to position 0. Clicks on top must still act on moved.
        feed(home).getAdapter().onBindViewHolder(top, 1);
        feed(home).getAdapter().onBindViewHolder(next, 0);
        TestSupport.waitFor("the like status", () -> moved.getLikeStatus() == Media.LIKE_STATUS_NO);
        // Three clicks cycle yes, no, yes. Each waits for the status, for 1 or 0 stored likes by
        // me, and for a listener still on the button.
        int[] statuses = {Media.LIKE_STATUS_YES, Media.LIKE_STATUS_NO, Media.LIKE_STATUS_YES};
        for (int status : statuses) {
            top.mIbLikeToggle.performClick();
            TestSupport.waitFor("the like status " + status, () -> moved.getLikeStatus() == status
                    && likes(moved) == (status == Media.LIKE_STATUS_YES ? 1 : 0) && top.mIbLikeToggle.hasOnClickListeners());
        }
    }

    @Test
    public void likeButtonAndDoubleTapLikeAndUnlikeThePost() throws Exception {
        Media post = followedPost("like me");
        HomeMainActivity home = homeWith(1);
        HomeFeedViewHolder card = card(home, 0);
        TestSupport.waitFor("the like status", () -> card.mMedia.getLikeStatus() == Media.LIKE_STATUS_NO);

        card.mIbLikeToggle.performClick();
        TestSupport.waitFor("the like", () -> likes(post) == 1 && card.mMedia.getLikeStatus() == Media.LIKE_STATUS_YES);
        assertEquals("1 like", text(card.mTvTotalLikes));
        // The stored totalLikes column moves to 1 as well as the card's text.
        assertEquals(1, ParseQuery.getQuery(Media.class).get(post.getObjectId()).getInt("totalLikes"));

        card.mIbLikeToggle.performClick();
        TestSupport.waitFor("the unlike", () -> likes(post) == 0 && card.mMedia.getLikeStatus() == Media.LIKE_STATUS_NO);
        assertEquals("0 likes", text(card.mTvTotalLikes));

        // A double tap on the picture likes the post again, as the button does.
        doubleTap(card.mSocialMediaView.getImageView());
        TestSupport.waitFor("the double-tap like", () -> likes(post) == 1);
        assertEquals("1 like", text(card.mTvTotalLikes));
    }

    @Test
    public void guestIsAskedToSignUpInsteadOfLiking() throws Exception {
        TestSupport.signUp("poster");
        Media post = TestSupport.postMedia("guest sees this");
        User.logOut();
        ParseAnonymousUtils.logInInBackground().waitForCompletion();
        // The anonymous user follows the poster so the post shows in their feed.
        ParseDao.followUser(post.getFromUser());
        HomeMainActivity home = homeWith(1);
        HomeFeedViewHolder card = card(home, 0);

        card.mIbLikeToggle.performClick();
        // A like click and then a double tap must each show the sign-up MaterialDialog; the first
        // is dismissed so the second check needs a dialog shown again.
        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        doubleTap(card.mSocialMediaView.getImageView());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Two idle seconds let any queued work run before checking that no like was stored and the
        // count is still 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, likes(post));
        assertEquals("0 likes", text(card.mTvTotalLikes));
    }

    @Test
    public void likesCountOpensTheLikersPageByPage() throws Exception {
        TestSupport.signUp("poster");
        Media post = TestSupport.postMedia("popular");
        // firstLiker likes first, and me then adds 100 more likes, for 101 in all.
        User firstLiker = TestSupport.signUp("liker");
        UserActivity.newLikeActivity(post).save();
        TestSupport.signUp("me");
        ParseDao.followUser(post.getFromUser());
        for (int i = 0; i < 100; i++) {
            UserActivity.newLikeActivity(post).save();
        }
        HomeMainActivity home = homeWith(1);
        HomeFeedViewHolder card = card(home, 0);
        assertEquals("101 likes", text(card.mTvTotalLikes));

        card.mTvTotalLikes.performClick();
        Intent intent = started(home, ViewLikesActivity.class);
        ViewLikesActivity likers = Robolectric.buildActivity(ViewLikesActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) likers.findViewById(R.id.lvTaggedPeopleList);
        // The first page lists 100 likers plus a loading row at position 100, hence 101 items and
        // view type 1 at index 100.
        TestSupport.waitFor("the first page and the loading row", () -> list.getAdapter().getItemCount() == 101);
        assertEquals("the loading row", 1, list.getAdapter().getItemViewType(100));

        // Scrolling to the loading row fetches the next page, whose one liker, firstLiker, takes
        // position 100, so the count stays 101.
        list.scrollToPosition(100);
        TestSupport.waitFor("the second page", () -> {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(100);
            TextView name = row == null ? null : (TextView) row.itemView.findViewById(R.id.tvUserName);
            return name != null && firstLiker.getUsername().equals(text(name));
        });
        assertEquals(101, list.getAdapter().getItemCount());
    }

    @Test
    public void ownerDeletesAPostAndEditsACaption() throws Exception {
        TestSupport.signUp("owner");
        Media kept = TestSupport.postMedia("old caption");
        Media doomed = TestSupport.postMedia("delete me");
        HomeMainActivity home = homeWith(2);

        // Newest first, so card 0 holds "delete me". Sheet item 1 deletes it once the positive
        // button confirms.
        card(home, 0).mIbAction.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the post to go", () -> feed(home).getAdapter().getItemCount() == 1
                && ParseQuery.getQuery(Media.class).whereEqualTo("objectId", doomed.getObjectId()).count() == 0);
        assertEquals("old caption", text(card(home, 0).mTvMediaCaption));

        card(home, 0).mIbAction.performClick();
        // Item 0 opens the caption editor for the remaining post.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent intent = started(home, EditPostTextActivity.class);
        EditPostTextActivity editor = Robolectric.buildActivity(EditPostTextActivity.class, intent).setup().get();
        EditText field = (EditText) editor.findViewById(R.id.edit_post_text_et_text);
        assertEquals("old caption", text(field));
        field.setText("new caption");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        TestSupport.waitFor("the save", editor::isFinishing);
        assertEquals("new caption", ParseQuery.getQuery(Media.class).get(kept.getObjectId()).getString("caption"));

        // The result is handed back by hand, and RESULT_OK must leave card 0 with the saved
        // caption.
        shadowOf(home).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("new caption", text(card(home, 0).mTvMediaCaption));
    }

    @Test
    public void othersCanOnlyReportAPost() throws Exception {
        Media post = followedPost("rude");
        HomeMainActivity home = homeWith(1);

        card(home, 0).mIbAction.performClick();
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, sheet.getListView().getAdapter().getCount());
        assertEquals("Report", sheet.getListView().getAdapter().getItem(0).toString());
        shadowOf(sheet).clickOnItem(0);
        MaterialDialog reasons = (MaterialDialog) ShadowDialog.getLatestDialog();
        reasons.getCustomView().findViewById(R.id.report_options_dialog_rb_option_spam).performClick();
        reasons.getActionButton(DialogAction.POSITIVE).performClick();

        TestSupport.waitFor("the report", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            List<Object> flag = ParseQuery.getQuery(Media.class).get(post.getObjectId()).getList("flag");
            return flag != null && flag.contains(User.getCurrentUser().getObjectId());
        });
        // The home cloud function, called as the reporter, returns no items, so the reported post
        // is left out of their feed.
        assertEquals("hidden from the reporter's feed", 0,
                ((List<?>) ParseCloud.callFunction("home", new HashMap<String, Object>())).size());
    }

    @Test
    public void commentsOpenFromThePostAndTheirResultsApply() throws Exception {
        Media post = followedPost("talk");
        HomeMainActivity home = homeWith(1);

        // The comment count opens CommentActivity with CLICKED_ON_COMMENT 1, and the comment
        // button below sends 2. The post itself is passed as a SharedState key.
        card(home, 0).mTvTotalComments.performClick();
        Intent comments = started(home, CommentActivity.class);
        assertEquals(1, comments.getIntExtra("CLICKED_ON_COMMENT", -1));
        Media shown = (Media) SharedState.get(comments.getStringExtra("sharedStateKey"));
        assertEquals(post.getObjectId(), shown.getObjectId());

        // A comment saved directly and a fetch give shown its new count. The result returns it
        // under a new SharedState key, and home must show "1 comment".
        UserActivity.newCommentActivity(shown, "hi").save();
        shown.fetch();
        shadowOf(home).receiveResult(comments, CommentActivity.RESULT_CODE_COMMENT_CREATED,
                new Intent().putExtra("sharedStateKey", SharedState.put(shown)));
        assertEquals("1 comment", text(card(home, 0).mTvTotalComments));

        card(home, 0).mIbCreateComment.performClick();
        comments = started(home, CommentActivity.class);
        assertEquals(2, comments.getIntExtra("CLICKED_ON_COMMENT", -1));
        // RESULT_DELETE_MEDIA takes the post out of the feed, leaving no items.
        shadowOf(home).receiveResult(comments, CommentActivity.RESULT_DELETE_MEDIA,
                new Intent().putExtra("sharedStateKey", SharedState.put(shown)));
        assertEquals(0, feed(home).getAdapter().getItemCount());
    }

    @Test
    public void posterNameOpensTheirProfile() throws Exception {
        Media post = followedPost("me and my cat");
        HomeMainActivity home = homeWith(1);

        card(home, 0).mUsernameTextView.performClick();

        Intent profile = started(home, ProfileActivity.class);
        // The profile intent carries the user as a SharedState key, which must resolve to the
        // post's author.
        ParseObject user = (ParseObject) SharedState.get(profile.getStringExtra("sharedStateKey"));
        assertEquals(post.getFromUser().getObjectId(), user.getObjectId());
    }

    /** Five pages of 500 px in a 500 px paging list; the adapter is set after the layout manager. */
    static PagingRecyclerView pagingList(Activity host, int orientation) {
        // Each item is a blank 500x500 view in a list measured and laid out by hand at 500x500.
        // One item is therefore one page, and an offset of 500 means page 1.
        PagingRecyclerView list = new PagingRecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host, orientation, false));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View page = new View(host);
                page.setLayoutParams(new RecyclerView.LayoutParams(500, 500));
                return new RecyclerView.ViewHolder(page) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 5;
            }
        });
        host.setContentView(list, new ViewGroup.LayoutParams(500, 500));
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 500);
        return list;
    }

    @Test
    public void pagingListMovesOnePageForADragOrAFling() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PagingRecyclerView column = pagingList(host, LinearLayoutManager.VERTICAL);
        long t = SystemClock.uptimeMillis();
        // Presses at y 450, moves from y 420 to y 100 in 40 px steps (nine moves), and releases at
        // t+500: a 350 px drag, more than half the 500 px page.
        column.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 450, 0));
        for (int y = 420; y >= 100; y -= 40) {
            column.dispatchTouchEvent(MotionEvent.obtain(t, t + 500 - y, MotionEvent.ACTION_MOVE, 250, y, 0));
        }
        column.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 250, 100, 0));
        // Two idle seconds let the snap settle before the offset is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("a drag of more than half a page goes to the next page", 500, column.computeVerticalScrollOffset());

        PagingRecyclerView row = pagingList(host, LinearLayoutManager.HORIZONTAL);
        // A 5000 px/s horizontal fling must still stop one page over, at offset 500.
        row.fling(5000, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(500, row.computeHorizontalScrollOffset());
    }
}
