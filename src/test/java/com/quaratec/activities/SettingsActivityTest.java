/*
 * Robolectric tests for SettingsActivity and the screens it opens: linked accounts, notification
 * settings, find contacts, invite friends and the about dialog. They work against a Parse server.
 * Most tests sign up, open settings through a full setup, tap views, take the next started intent
 * and launch that activity by hand, then poll the server with waitFor. The AddressBook provider is
 * registered under ContactsContract.AUTHORITY so the contacts screen reads test data. Its static
 * CONTACTS list and opening latch are shared by every test that uses it, and those tests reset
 * CONTACTS before registering it.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.login.FacebookStep;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.TwitterStep;
import com.quaratec.R;
import com.quaratec.TestSupport;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;
import com.quaratec.cloud.UserActivity;
import com.quaratec.fragments.LinkedAccountsFragment;
import com.quaratec.profile.FragmentNotificationSetting;
import com.quaratec.profile.FragmentSetting;
import com.quaratec.profile.InviteFriendsActivity;
import com.quaratec.utility.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** The device's address book as ContactsContract's provider serves it: rows of {id, name, email}. */
    public static class AddressBook extends ContentProvider {
        /**
         * Static and shared across tests. Each entry is {contact id, display name, email}, and
         * each contacts test clears the list before filling it.
         */
        static final List<String[]> CONTACTS = new ArrayList<>();
        /** The address book opens once this is counted down (a big one takes a while). */
        static volatile CountDownLatch opening = new CountDownLatch(0);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only two paths give rows: "/contacts" returns just ids, and "/data/emails" returns
            // name and email for the contact whose id equals args[0]. Any other path gets an empty
            // cursor with the data columns.
            boolean contacts = uri.getPath().equals("/contacts");
            try {
                // Blocks the querying thread until the latch reaches zero. With the default latch
                // of count 0 this returns at once. An interrupt is rethrown unchecked because
                // query cannot declare InterruptedException.
                opening.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            MatrixCursor cursor = new MatrixCursor(contacts ? new String[]{ContactsContract.Contacts._ID}
                    : new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1});
            for (String[] c : CONTACTS) {
                // For the emails path the selection argument must be non-null, since args[0] is
                // read for every stored contact.
                if (contacts) cursor.addRow(new Object[]{c[0]});
                else if (uri.getPath().equals("/data/emails") && c[0].equals(args[0])) cursor.addRow(new Object[]{c[1], c[2]});
            }
            return cursor;
        }

        /**
         * Returning true lets the provider count as created; the write operations change nothing
         * and report nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Each call consumes the recorded intent, so a second call returns the one after it, or null
     * when none is left.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Fragment shown(SettingsActivity settings) {
        // Idling the main looper first lets pending fragment transactions commit, so the container
        // holds the fragment the last tap asked for.
        shadowOf(Looper.getMainLooper()).idle();
        return settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void up(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The toolbar's navigation (Up) button is an ImageButton child, so clicking every
        // ImageButton child presses Up. The idle afterwards runs the resulting back-stack pop.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ParseObject fetch(ParseUser user) throws Exception {
        // Queries the server afresh so the test sees what was actually saved rather than the local
        // user object.
        return ParseQuery.getQuery(User.class).get(user.getObjectId());
    }

    private static String dialogText() {
        // Assumes the latest dialog is a MaterialDialog and reads its content text; a different
        // dialog type makes the cast throw.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    @Test
    public void drawerOpensSettingsAndUpPopsItsSubScreenThenLeaves() throws Exception {
        TestSupport.signUp("set");
        // Marks the suggested-users dialog as already shown before the home screen opens.
        Utils.setSuggestedUsersDialogShown(RuntimeEnvironment.getApplication(), true);
        HomeMainActivity home = Robolectric.buildActivity(HomeMainActivity.class).setup().get();
        // The content view's first child is the DrawerLayout, and the drawer's child 1 is the
        // NavigationView whose menu holds the settings item.
        DrawerLayout drawer = (DrawerLayout) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        ((NavigationView) drawer.getChildAt(1)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next(home)).setup().get();
        assertTrue(shown(settings) instanceof FragmentSetting);

        settings.findViewById(R.id.tv_linked_account).performClick();
        assertTrue(shown(settings) instanceof LinkedAccountsFragment);
        // The first Up pops LinkedAccountsFragment back to FragmentSetting and leaves the activity
        // running. The second Up, with nothing left to pop, finishes it.
        up(settings);
        assertTrue(shown(settings) instanceof FragmentSetting);
        assertFalse(settings.isFinishing());
        up(settings);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void privateAccountSwitchSavesOnTheUser() throws Exception {
        User me = TestSupport.signUp("priv");
        SettingsActivity settings = open();
        SwitchCompat privateSwitch = (SwitchCompat) settings.findViewById(R.id.switch_account_private);
        assertFalse(privateSwitch.isChecked());

        privateSwitch.performClick();
        // The server save is asynchronous, so the test polls a fresh fetch until private reads
        // true.
        TestSupport.waitFor("private saved", () -> fetch(me).getBoolean("private"));

        SettingsActivity again = open();
        assertTrue(again.<SwitchCompat>findViewById(R.id.switch_account_private).isChecked());
        // Tapping the label row toggles the same switch that tapping the switch itself does.
        again.findViewById(R.id.tv_private_account).performClick();
        assertFalse(again.<SwitchCompat>findViewById(R.id.switch_account_private).isChecked());
        TestSupport.waitFor("public saved", () -> !fetch(me).getBoolean("private"));
    }

    @Test
    public void guestIsAskedToSignUpAndCreateAccountLogsOut() throws Exception {
        // An anonymous login makes the current user a guest.
        ParseAnonymousUtils.logInInBackground().waitForCompletion();
        SettingsActivity settings = open();
        SwitchCompat privateSwitch = (SwitchCompat) settings.findViewById(R.id.switch_account_private);
        // For a guest each of these four controls shows the sign-up prompt instead of acting. The
        // checks after the loop confirm the switch stayed off, no sub-screen opened and no
        // activity started.
        for (int id : new int[]{R.id.switch_account_private, R.id.tv_private_account, R.id.header_push, R.id.tv_post_liked}) {
            settings.findViewById(id).performClick();
            assertEquals(settings.getString(R.string.guest_sign_up_message), dialogText());
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertFalse(privateSwitch.isChecked());
        assertTrue(shown(settings) instanceof FragmentSetting);
        assertNull(next(settings));

        TextView logout = (TextView) settings.findViewById(R.id.header_logout);
        // For a guest the logout row is relabelled "Create Account", and it leads to the landing
        // screen.
        assertEquals("Create Account", logout.getText().toString());
        logout.performClick();
        assertEquals(LandingActivity.class.getName(), next(settings).getComponent().getClassName());
    }

    @Test
    public void logOutReturnsToLandingWithNoUser() throws Exception {
        TestSupport.signUp("out");
        SettingsActivity settings = open();
        TextView logout = (TextView) settings.findViewById(R.id.header_logout);
        assertEquals(settings.getString(R.string.settings_log_out), logout.getText().toString());

        logout.performClick();

        Intent landing = next(settings);
        assertEquals(LandingActivity.class.getName(), landing.getComponent().getClassName());
        // CLEAR_TASK must be set so the landing screen starts a new task with nothing behind it.
        assertTrue((landing.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
        // Logging out completes asynchronously, so the missing current user is polled for rather
        // than asserted at once.
        TestSupport.waitFor("no current user", () -> ParseUser.getCurrentUser() == null);
    }

    @Test
    public void postsYouLikeOpensTheGridOfLikedPosts() throws Exception {
        TestSupport.signUp("poster");
        Media liked = TestSupport.postMedia("liked");
        TestSupport.postMedia("not liked");
        User me = TestSupport.signUp("liker");
        // A raw "Activity" object of type like links the liker to one of the two posts, so the
        // liked-posts grid should hold exactly one item.
        ParseObject like = ParseObject.create("Activity");
        like.put("type", "like");
        like.put("user", me);
        like.put("media", liked);
        like.save();
        SettingsActivity settings = open();

        settings.findViewById(R.id.tv_post_liked).performClick();

        // The tap starts nothing at once; the grid opens only after the server answers.
        assertNull("the tap waits for no answer", next(settings));
        // peekNextStartedActivity leaves the intent in place, so next below can still take it.
        TestSupport.waitFor("the grid", () -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent intent = next(settings);
        assertEquals(ViewMediaGridActivity.TYPE_LIKED_POST, intent.getIntExtra(ViewMediaGridActivity.PARAM_TYPE, 0));
        Activity grid = Robolectric.buildActivity(ViewMediaGridActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) grid.findViewById(R.id.activity_view_media_grid_grid);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void pushNotificationSwitchesSaveEachPreference() throws Exception {
        User me = TestSupport.signUp("push");
        SettingsActivity settings = open();
        settings.findViewById(R.id.header_push).performClick();
        assertTrue(shown(settings) instanceof FragmentNotificationSetting);

        // Switches and keys are paired by index: switches[i] must save keys[i].
        int[] switches = {R.id.switch_notify_tag, R.id.switch_notify_thumbs_up, R.id.switch_notify_track,
                R.id.switch_notify_comment, R.id.switch_notify_like};
        String[] keys = {User.KEY_NOTIFY_TAG, User.KEY_NOTIFY_THUMBSUP, User.KEY_NOTIFY_TRACK,
                User.KEY_NOTIFY_COMMENT, User.KEY_NOTIFY_LIKE};
        for (int i = 0; i < switches.length; i++) {
            SwitchCompat preference = (SwitchCompat) settings.findViewById(switches[i]);
            assertTrue(preference.isChecked());
            preference.performClick();
            // Copied into a local so the lambda below captures an effectively final value.
            String key = keys[i];
            // Requires that the key exists on the server and is false, so a missing key does not
            // count as switched off.
            TestSupport.waitFor(key + " off", () -> fetch(me).has(key) && !fetch(me).getBoolean(key));
        }
    }

    private static boolean linked(User user, String service) throws Exception {
        // Reads the user record from the server through TestSupport.masterGet. A missing authData
        // object, or one without the service's key, means not linked.
        org.json.JSONObject authData = TestSupport.masterGet("users/" + user.getObjectId()).optJSONObject("authData");
        return authData != null && authData.has(service);
    }

    @Test
    public void linkedAccountsLinkAndUnlinkFacebookAndTwitterOnTheServer() throws Exception {
        User me = TestSupport.signUp("link");
        SettingsActivity settings = open();
        settings.findViewById(R.id.tv_linked_account).performClick();
        shown(settings);
        SwitchCompat facebook = (SwitchCompat) settings.findViewById(R.id.switch_linked_facebook);
        SwitchCompat twitter = (SwitchCompat) settings.findViewById(R.id.switch_linked_twitter);
        assertFalse(facebook.isChecked() || twitter.isChecked());

        // TwitterStep.give runs before the Twitter tap, and that tap links without any activity
        // result. Facebook instead starts FacebookActivity, and the test feeds back RESULT_OK with
        // FacebookStep.result data.
        TwitterStep.give(me.getObjectId());
        twitter.performClick();
        TestSupport.waitFor("Twitter linked", () -> linked(me, "twitter"));
        facebook.performClick();
        Intent login = next(settings);
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
        shadowOf(settings).receiveResult(login, Activity.RESULT_OK, FacebookStep.result(me.getObjectId()));
        TestSupport.waitFor("Facebook linked", () -> linked(me, "facebook"));
        assertTrue(facebook.isChecked() && twitter.isChecked());

        // Tapping a checked switch unlinks. Each unlink is awaited on the server before the next
        // tap.
        facebook.performClick();
        TestSupport.waitFor("Facebook unlinked", () -> !linked(me, "facebook"));
        twitter.performClick();
        TestSupport.waitFor("Twitter unlinked", () -> !linked(me, "twitter"));
        assertFalse(facebook.isChecked() || twitter.isChecked());

        // Leaving Facebook's login screen links nothing.
        facebook.performClick();
        // A cancelled result with no data must turn the switch back off and leave the account
        // unlinked.
        shadowOf(settings).receiveResult(next(settings), Activity.RESULT_CANCELED, null);
        TestSupport.waitFor("the switch back off", () -> !facebook.isChecked());
        assertFalse(linked(me, "facebook"));
    }

    @Test
    public void findContactsListsTheContactsWithAnAccountAndFollows() throws Exception {
        User friend = TestSupport.signUp("friend");
        User me = TestSupport.signUp("finder");
        // Two contacts: one with the friend's email and one whose email matches no account. Only
        // the first should be listed, shown by its contact name and "@" plus the friend's
        // username.
        AddressBook.CONTACTS.clear();
        AddressBook.CONTACTS.add(new String[]{"1", "Friend Contact", friend.getEmail()});
        AddressBook.CONTACTS.add(new String[]{"2", "Stranger", "nobody-" + friend.getEmail()});
        // Registering under ContactsContract.AUTHORITY routes the contacts screen's queries to
        // AddressBook.
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        SettingsActivity settings = open();

        settings.findViewById(R.id.find_contacts).performClick();
        Intent intent = next(settings);
        assertEquals(ContactsListSimpleActivity.class.getName(), intent.getComponent().getClassName());
        Activity contacts = Robolectric.buildActivity(ContactsListSimpleActivity.class, intent).setup().get();
        ListView list = (ListView) contacts.findViewById(R.id.listView2);
        TestSupport.waitFor("the friend", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Friend Contact", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("@" + friend.getUsername(), ((TextView) row.findViewById(R.id.tvPhoneOrMail)).getText().toString());

        row.findViewById(R.id.ivFollow).performClick();
        // Following a public account is expected to record exactly one UserActivity of type
        // "track" from me to the friend.
        TestSupport.waitFor("the follow", () -> ParseQuery.getQuery(UserActivity.class).whereEqualTo("user", me)
                .whereEqualTo("person", friend).whereEqualTo("type", "track").count() == 1);
    }

    /** Find contacts with the friend in the address book, once the friend's row shows. */
    private static ListView contactsWith(User friend) throws Exception {
        // Launches the contacts screen with a default intent over an address book holding only the
        // friend, and returns once that single row shows.
        AddressBook.CONTACTS.clear();
        AddressBook.CONTACTS.add(new String[]{"1", "Friend Contact", friend.getEmail()});
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        ListView list = (ListView) Robolectric.buildActivity(ContactsListSimpleActivity.class).setup().get().findViewById(R.id.listView2);
        TestSupport.waitFor("the friend", () -> list.getChildCount() == 1);
        return list;
    }

    private static int activities(User from, User to, String type) throws Exception {
        // Counts UserActivity rows with this sender, target and type.
        return ParseQuery.getQuery(UserActivity.class).whereEqualTo("user", from).whereEqualTo("person", to)
                .whereEqualTo("type", type).count();
    }

    @Test
    public void findContactsKeepsAFollowRequestPendingWhenMemoryIsReclaimedMidRequest() throws Exception {
        User friend = TestSupport.signUp("friend");
        // A private friend turns a follow into a request, recorded as an "invite" activity.
        friend.put("private", true);
        friend.save();
        User me = TestSupport.signUp("finder");
        ListView list = contactsWith(friend);

        list.getChildAt(0).findViewById(R.id.ivFollow).performClick();
        // A garbage collection runs while the request is in flight. The request must still be
        // recorded, and a second tap on the pending row must leave exactly one invite.
        System.gc();
        TestSupport.waitFor("the request", () -> activities(me, friend, "invite") == 1);
        TestSupport.settle();
        list.getChildAt(0).findViewById(R.id.ivFollow).performClick();  // a pending request: the tap undoes nothing
        TestSupport.settle();

        assertEquals(1, activities(me, friend, "invite"));
    }

    @Test
    public void findContactsFollowThatFailsCanBeTappedAgain() throws Exception {
        User friend = TestSupport.signUp("friend");
        User me = TestSupport.signUp("finder");
        ListView list = contactsWith(friend);
        TestSupport.settle();
        // With the session ended, the first tap's follow cannot succeed. After logging back in, a
        // second tap on the same row must still go through and record exactly one follow.
        TestSupport.endSession();

        list.getChildAt(0).findViewById(R.id.ivFollow).performClick();
        TestSupport.settle();
        User.logIn(me.getUsername(), "secret-" + me.getUsername());
        list.getChildAt(0).findViewById(R.id.ivFollow).performClick();

        TestSupport.waitFor("the follow", () -> activities(me, friend, "track") == 1);
    }

    @Test
    public void leavingFindContactsBeforeTheServerAnswersIsQuiet() throws Exception {
        User friend = TestSupport.signUp("friend");
        TestSupport.signUp("leaver");
        AddressBook.CONTACTS.clear();
        AddressBook.CONTACTS.add(new String[]{"1", "Friend Contact", friend.getEmail()});
        // A count of 1 makes AddressBook's query block, so the screen is set up before the address
        // book has been read. After countDown the latch stays at zero, so later queries do not
        // block.
        AddressBook.opening = new CountDownLatch(1);
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        ActivityController<ContactsListSimpleActivity> contacts = Robolectric.buildActivity(ContactsListSimpleActivity.class).setup();
        AddressBook.opening.countDown();
        // The address book, once read, is handed to the screen, which asks the server.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();

        // The screen is destroyed before the server answers. The test passes if the late answer
        // throws nothing.
        contacts.pause().stop().destroy();

        TestSupport.settle();  // the answer comes to a screen that is gone
    }

    @Test
    public void findContactsWithNoMatchShowsNothingFoundAndInvite() throws Exception {
        User me = TestSupport.signUp("alone");
        AddressBook.CONTACTS.clear();
        // Neither the stranger's email nor my own counts as a match, so the screen must show its
        // nothing-found message and the invite button instead of the list.
        AddressBook.CONTACTS.add(new String[]{"1", "Stranger", "nobody-" + me.getEmail()});
        AddressBook.CONTACTS.add(new String[]{"2", "Myself", me.getEmail()});
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        Activity contacts = Robolectric.buildActivity(ContactsListSimpleActivity.class).setup().get();

        View invite = contacts.findViewById(R.id.btnInvite);
        TestSupport.waitFor("nothing found", () -> invite.getVisibility() == View.VISIBLE);
        TextView message = (TextView) contacts.findViewById(R.id.textView12);
        assertTrue(message.getText().toString().endsWith(contacts.getString(R.string.app_name)));
        assertEquals(View.GONE, contacts.findViewById(R.id.listView2).getVisibility());
        invite.performClick();
        assertEquals(InviteFriendsActivity.class.getName(), next(contacts).getComponent().getClassName());
    }

    @Test
    public void inviteFriendsSharesTheInvitationWithTheWebAppLink() throws Exception {
        User me = TestSupport.signUp("inviter");
        // Sets the web-app link in the server config for this test. The finally block writes back
        // the other value so later tests see it.
        TestSupport.setConfig("webAppLink", "\"https://example.org/get\"");
        try {
            SettingsActivity settings = open();
            settings.findViewById(R.id.invite_friends).performClick();
            Activity invite = Robolectric.buildActivity(InviteFriendsActivity.class, next(settings)).setup().get();

            // The invite screen starts a chooser wrapping an ACTION_SEND intent at once and
            // finishes itself.
            Intent chooser = next(invite);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // The expected text is the mail body formatted with my username, followed by a space
            // and the configured link.
            assertEquals(String.format(invite.getString(R.string.fragment_settings_invite_friends_mail_body),
                    me.getUsername()) + " https://example.org/get", send.getStringExtra(Intent.EXTRA_TEXT));
            assertTrue(invite.isFinishing());
        } finally {
            TestSupport.setConfig("webAppLink", "\"https://example.com/app\"");
        }
    }

    @Test
    public void aboutUpdatesTermsPrivacyAndSupportRowsOpenWhatTheyName() throws Exception {
        TestSupport.signUp("about");
        SettingsActivity settings = open();

        // The about dialog shows the version name in its custom view.
        settings.findViewById(R.id.tv_about).performClick();
        MaterialDialog about = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Version 1.6.2", ((TextView) about.getCustomView().findViewById(R.id.tv_version_name)).getText().toString());

        // Rows and URIs are paired by index: the update check opens the store's details URI, while
        // terms and privacy open their configured URLs.
        int[] rows = {R.id.tv_check_for_updates, R.id.tv_term, R.id.tv_privacy};
        String[] uris = {"market://details?id=com.quaratec", settings.getString(R.string.terms_of_service_url),
                settings.getString(R.string.privacy_policy_url)};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            Intent view = next(settings);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(uris[i], view.getDataString());
        }
        // Both rows start a mail intent to the support address, with a subject ending in " for "
        // plus the app name.
        for (int id : new int[]{R.id.tv_report, R.id.tv_feature_request}) {
            settings.findViewById(id).performClick();
            Intent mail = next(settings);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals(settings.getString(R.string.support_email), mail.getData().getSchemeSpecificPart());
            assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" for " + settings.getString(R.string.app_name)));
        }
    }
}
