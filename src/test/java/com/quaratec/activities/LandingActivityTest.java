/*
 * Drives the landing screen through the app's launch path under Robolectric and checks what it
 * starts and which Parse user it leaves behind. Each test first sets the session state: logged
 * out, logged in as a returning user, offline, or with the server going down. It then launches and
 * inspects the started intents through the activity's shadow. nextStarted takes an intent off the
 * shadow's queue, while the wait conditions use peekNextStartedActivity, which leaves the intent
 * in place for the assertion that follows.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.quaratec.R;
import com.quaratec.TestSupport;
import com.quaratec.cloud.User;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    /**
     * Removes the next started intent from the shadow's queue, so a second call sees the one after
     * it; null means no screen was started.
     */
    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherOpensLandingWithItsButtons() throws Exception {
        // Logging out first keeps the launch on the landing screen; the returning-user test below
        // shows that a logged-in user is forwarded to home instead.
        ParseUser.logOut();
        Activity activity = TestSupport.launch().get();

        assertTrue(activity instanceof LandingActivity);
        ImageView background = (ImageView) activity.findViewById(R.id.landing_iv_background);
        ImageView logo = (ImageView) activity.findViewById(R.id.landing_iv_app_title_logo);
        // The images load asynchronously, so the test polls until both drawables are set instead
        // of checking right after launch.
        TestSupport.waitFor("background and logo", () -> background.getDrawable() != null && logo.getDrawable() != null);
        for (int id : new int[]{R.id.landing_btn_facebook, R.id.landing_btn_twitter, R.id.landing_btn_email,
                R.id.landing_btn_guest, R.id.landing_btn_sign_in}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals("Already a member?   Sign in",
                ((Button) activity.findViewById(R.id.landing_btn_sign_in)).getText().toString());
        // With nobody logged in, the landing screen must not start another screen on its own.
        assertNull(nextStarted(activity));
    }

    @Test
    public void guestLogsInAnonymouslyAndOpensHome() throws Exception {
        ParseUser.logOut();
        final Activity activity = TestSupport.launch().get();

        activity.findViewById(R.id.landing_btn_guest).performClick();

        // Peeks rather than takes, so nextStarted on the next line still finds the home intent.
        TestSupport.waitFor("home to open", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomeMainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        ParseUser guest = ParseUser.getCurrentUser();
        assertTrue(ParseAnonymousUtils.isLinked(guest));
        // Reading the guest back from the server by its id shows the anonymous user was saved
        // remotely, not only created locally.
        assertEquals(guest.getObjectId(), ParseQuery.getQuery(User.class).get(guest.getObjectId()).getObjectId());
    }

    @Test
    public void failedGuestLoginSaysWhyAndStays() throws Exception {
        ParseUser.logOut();
        final Activity activity = TestSupport.launch().get();
        // The server goes down only after launch, so the guest login's request is the call that
        // fails.
        TestSupport.serverDown();

        activity.findViewById(R.id.landing_btn_guest).performClick();

        // Waits for whichever outcome comes first, a dialog or a started screen, so a wrongly
        // started screen fails the assertions below instead of timing out.
        TestSupport.waitFor("the login to end", () ->
                ShadowDialog.getLatestDialog() != null || shadowOf(activity).peekNextStartedActivity() != null);
        assertNull(nextStarted(activity));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The guest button must be enabled again after the failure so the user can try again.
        assertTrue(activity.findViewById(R.id.landing_btn_guest).isEnabled());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void returningUserGoesHomeAndRecordsTheVisit() throws Exception {
        User user = TestSupport.signUp("back");
        user.put("registered", true);
        user.save();
        ParseUser.logOut();
        // The login uses the password the tests pair with each username.
        User.logIn(user.getUsername(), "secret-" + user.getUsername());

        final Activity activity = TestSupport.launch().get();

        // No wait is needed here: the launch has already forwarded to home by the time get()
        // returns.
        assertEquals(HomeMainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The visit is saved in the background, so the test polls the server copy until
        // totalVisits reads 1 for this single launch.
        TestSupport.waitFor("the visit to be saved", () ->
                ParseQuery.getQuery(User.class).get(user.getObjectId()).getInt("totalVisits") == 1);
    }

    @Test
    public void offlineTapShowsNoInternetDialogAndOpensNothing() throws Exception {
        ParseUser.logOut();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadowed ConnectivityManager reports being offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        Activity activity = TestSupport.launch().get();

        for (int id : new int[]{R.id.landing_btn_facebook, R.id.landing_btn_twitter, R.id.landing_btn_email,
                R.id.landing_btn_guest, R.id.landing_btn_sign_in}) {
            // Each tap must raise a dialog, and the dialog is dismissed before the next tap so
            // every button is tried from a clear screen.
            activity.findViewById(id).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.dismiss();
        }
        // After all five taps, no screen was started and no user, anonymous or registered, was
        // logged in.
        assertNull(nextStarted(activity));
        assertNull(ParseUser.getCurrentUser());
    }
}
