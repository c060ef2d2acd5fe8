/*
 * Drives the account screens through Robolectric against a running Parse server: landing, email
 * sign-up, sign-in, forgot password, user-name sign-up after a social login, and the configured
 * logout. Assertions look at the intents a screen starts, EditText errors, dialogs and toasts, and
 * rows read back from the server. open turns the next started intent into a set-up activity,
 * waitForHome waits for HomeMainActivity to be started, and waitForInstallationUser polls the
 * installation row with the master key. Social logins come from FacebookStep or TwitterStep, or
 * from login events posted on the application's social bus. Server config changes are undone in
 * finally blocks, so later tests see the reset values.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.login.FacebookStep;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.TwitterStep;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.TestSupport;
import com.quaratec.cloud.User;
import com.quaratec.events.ParseFacebookLoginEvent;
import com.quaratec.events.ParseTwitterLoginEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issues 3 and 14: email sign-up, sign-in, forgot password, social sign-up with a user name, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Consumes, rather than peeks, the next intent the source activity started, so a later check
     * on that activity starts from the following one. It checks the intent's target class and
     * builds that activity with the same intent, so its extras reach onCreate. If nothing was
     * started, the intent is null and getComponent throws.
     */
    private static <T extends Activity> T open(Class<T> type, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** An anonymous user standing in for the new user that a social login makes. */
    private static ParseUser guest() throws Exception {
        // waitForCompletion blocks the test thread until the anonymous login finishes, so the
        // returned user is already the current user when the helper returns.
        bolts.Task<ParseUser> task = ParseAnonymousUtils.logInInBackground();
        task.waitForCompletion();
        return task.getResult();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the error that the screen set on the field with setError. A null result means the
     * field passed the screen's checks, which tests assert with assertNull.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Polls with peekNextStartedActivity so the wait does not consume the intent. It then takes
     * the intent with getNextStartedActivity and checks that it names HomeMainActivity.
     */
    private static void waitForHome(final Activity activity) throws Exception {
        TestSupport.waitFor("home to open", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomeMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Presses a sign-up button while the server's config names the user every new account follows. */
    private static void signUpFollowingFirst(User followed, Activity screen, int button) throws Exception {
        // The config value is a JSON string literal, so the id is wrapped in quotes: objectId abc
        // is sent as "abc". The finally block resets it to an empty string even if the click or
        // the wait throws, so sign-ups in other tests do not follow this user.
        TestSupport.setConfig("autoTrackUserId", "\"" + followed.getObjectId() + "\"");
        try {
            screen.findViewById(button).performClick();
            waitForHome(screen);
        } finally {
            TestSupport.setConfig("autoTrackUserId", "\"\"");
        }
    }

    private static String dialogText() {
        // Takes the latest dialog Robolectric recorded, which must still be showing. The cast
        // means only a MaterialDialog is accepted here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((MaterialDialog) dialog).getContentView().getText().toString();
    }

    /** Waits until the server's row of this device's installation names the user (none for null). */
    private static void waitForInstallationUser(final String userId) throws Exception {
        // Returns false while the local installation has no objectId or has unsaved changes,
        // because the server row would then lag behind the local state. For a null userId the row
        // must have no user pointer; otherwise the pointer's objectId must equal userId.
        TestSupport.waitFor("the installation's user", () -> {
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            if (installation.getObjectId() == null || installation.isDirty()) return false;
            JSONObject user = TestSupport.masterGet("classes/_Installation/" + installation.getObjectId()).optJSONObject("user");
            return userId == null ? user == null : user != null && userId.equals(user.optString("objectId"));
        });
    }

    @Test
    public void emailSignUpFromLandingGoesHomeAsRegisteredUserWithFollowSetUp() throws Exception {
        // The user created first is the one that new accounts follow. Logging out makes the launch
        // start with no current user.
        User followed = TestSupport.signUp("auto");
        ParseUser.logOut();
        Activity landing = TestSupport.launch().get();
        landing.findViewById(R.id.landing_btn_email).performClick();
        EmailSignUpActivity screen = open(EmailSignUpActivity.class, landing);
        String name = TestSupport.uniqueName("mail");
        type(screen, R.id.email_sign_up_et_username, name);
        type(screen, R.id.email_sign_up_et_email, name + "@example.com");
        type(screen, R.id.email_sign_up_et_password, "Secret1");

        // The click goes through signUpFollowingFirst, so autoTrackUserId names the followed user
        // only while this sign-up runs.
        signUpFollowingFirst(followed, screen, R.id.email_sign_up_btn_sign_up);
        User user = (User) ParseUser.getCurrentUser();
        assertEquals(name, user.getUsername());
        User stored = ParseQuery.getQuery(User.class).get(user.getObjectId());
        assertTrue(stored.getBoolean("registered"));
        // On the stored row, registered marks a finished account, and totalFollowing of 1 shows
        // that the follow of the configured user was recorded at sign-up.
        assertEquals(1, stored.getInt("totalFollowing"));
        waitForInstallationUser(user.getObjectId());
    }

    @Test
    public void emailSignUpShowsPolicyMessagesAndTakenNameAndStays() throws Exception {
        User taken = TestSupport.signUp("taken");
        ParseUser.logOut();
        EmailSignUpActivity screen = Robolectric.buildActivity(EmailSignUpActivity.class).setup().get();
        // These checks run on the device before any request. "abcd" is 4 characters, under the
        // 5-character minimum, and the empty email is under 6. "Secret1" gets no error.
        type(screen, R.id.email_sign_up_et_username, "abcd");
        type(screen, R.id.email_sign_up_et_password, "Secret1");
        screen.findViewById(R.id.email_sign_up_btn_sign_up).performClick();
        assertEquals("Your user name must be at least 5 characters long.", error(screen, R.id.email_sign_up_et_username));
        assertEquals("Your email address must be at least 6 characters long.", error(screen, R.id.email_sign_up_et_email));
        assertNull(error(screen, R.id.email_sign_up_et_password));
        // "johnsmith" is long enough but is not an email address, so the message changes to the
        // validity message.
        type(screen, R.id.email_sign_up_et_email, "johnsmith");
        screen.findViewById(R.id.email_sign_up_btn_sign_up).performClick();
        assertEquals("Please enter a valid email address.", error(screen, R.id.email_sign_up_et_email));

        // A taken user name gets past the local checks, so the error comes from the server. The
        // test treats the button being enabled again as the sign that the answer has arrived.
        type(screen, R.id.email_sign_up_et_username, taken.getUsername());
        type(screen, R.id.email_sign_up_et_email, TestSupport.uniqueName("other") + "@example.com");
        screen.findViewById(R.id.email_sign_up_btn_sign_up).performClick();
        TestSupport.waitFor("the server's answer", () -> screen.findViewById(R.id.email_sign_up_btn_sign_up).isEnabled());
        assertEquals("Account already exists for this username.", error(screen, R.id.email_sign_up_et_username));
        // Nothing was started and no user is current, so the refused sign-up left no session
        // behind.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void signInByEmailFromLandingGoesHome() throws Exception {
        User user = TestSupport.signUp("sign");
        ParseUser.logOut();
        Activity landing = TestSupport.launch().get();
        landing.findViewById(R.id.landing_btn_sign_in).performClick();
        SignInActivity screen = open(SignInActivity.class, landing);
        // The email goes into the user-name field. The password follows TestSupport.signUp's rule:
        // "secret-" plus the user name.
        type(screen, R.id.sign_in_et_username, user.getEmail());
        type(screen, R.id.sign_in_et_password, "secret-" + user.getUsername());

        screen.findViewById(R.id.sign_in_btn_sign_in).performClick();

        waitForHome(screen);
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        waitForInstallationUser(user.getObjectId());
    }

    @Test
    public void signInErrorsShowTheServerMessageAndStay() throws Exception {
        User user = TestSupport.signUp("wrong");
        ParseUser.logOut();
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // The first round uses a real user name with a wrong password. The second uses an email no
        // user has, made by prefixing "nobody-". The expected server message is chosen by whether
        // the input contains "@". Dismissing the dialog ensures that the next round's dialogText
        // reads a new dialog.
        for (String name : new String[]{user.getUsername(), "nobody-" + user.getEmail()}) {
            type(screen, R.id.sign_in_et_username, name);
            type(screen, R.id.sign_in_et_password, "not-the-password");
            screen.findViewById(R.id.sign_in_btn_sign_in).performClick();
            TestSupport.waitFor("the error", () -> screen.findViewById(R.id.sign_in_btn_sign_in).isEnabled());
            assertEquals(name.contains("@") ? "no user with that email" : "Invalid username/password.", dialogText());
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void forgotPasswordFromSignInMailsTheResetAndRejectsAnUnknownEmail() throws Exception {
        User user = TestSupport.signUp("forgot");
        ParseUser.logOut();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.sign_in_tv_forgot_password).performClick();
        ForgotCredentialsActivity screen = open(ForgotCredentialsActivity.class, signIn);

        // An unknown email must show the error dialog and leave the screen open. The known email
        // then closes the screen with the sent toast.
        type(screen, R.id.forgot_credentials_et_email, "nobody-" + user.getEmail());
        screen.findViewById(R.id.forgot_credentials_btn_reset).performClick();
        TestSupport.waitFor("the error", () -> screen.findViewById(R.id.forgot_credentials_btn_reset).isEnabled());
        assertEquals("A user with that email does not exist.", dialogText());
        assertFalse(screen.isFinishing());

        type(screen, R.id.forgot_credentials_et_email, user.getEmail());
        screen.findViewById(R.id.forgot_credentials_btn_reset).performClick();
        TestSupport.waitFor("the screen to close", screen::isFinishing);
        assertEquals(screen.getString(R.string.forgot_credentials_sent), ShadowToast.getTextOfLatestToast());
        // The server's log file is read from a path relative to the test's working directory. It
        // is polled until it records a mail to this user's address.
        TestSupport.waitFor("the reset mail in the stand-in's log", () -> new String(Files.readAllBytes(
                Paths.get("stubs/parse-server/.state/parse-server.log"))).contains("[mail] to=" + user.getEmail()));
    }

    @Test
    public void socialButtonsLoginOutcomeLeadsToUserNameScreenOrError() throws Exception {
        ParseUser.logOut();
        Activity landing = TestSupport.launch().get();
        // Clicking Facebook only starts the SDK's FacebookActivity. The test plays that activity's
        // role by sending results straight to the landing screen.
        landing.findViewById(R.id.landing_btn_facebook).performClick();
        Intent login = shadowOf(landing).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());

        // Leaving Facebook's login screen: the SDK reports a cancel, the landing screen an error.
        shadowOf(landing).receiveResult(login, Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED with no data must lead to the error dialog and re-enable the Facebook
        // button.
        TestSupport.waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(dialogText().startsWith("Sorry, there was a problem creating an account"));
        assertTrue(landing.findViewById(R.id.landing_btn_facebook).isEnabled());
        // The host lacks the HTTP library ParseTwitterUtils' OAuth runs on: its outcome is posted.
        landing.findViewById(R.id.landing_btn_twitter).setEnabled(false);
        // The Twitter button is disabled by hand first, so that the error event re-enabling it can
        // be observed.
        CoPhotoApplication.getSocialMediaBus().post(new ParseTwitterLoginEvent(null, new Exception("Twitter is unreachable")));
        assertEquals("Twitter is unreachable", dialogText());
        assertTrue(landing.findViewById(R.id.landing_btn_twitter).isEnabled());

        // A login that made a user (an anonymous one stands in) leads to the user-name screen.
        ParseUser user = guest();
        // For each network, a login event carrying a user must start UsernameSignUpActivity with
        // only that network's extra set: Facebook on the first round, Twitter on the second. The
        // intent is read right after the post, without idling the looper.
        for (boolean twitter : new boolean[]{false, true}) {
            CoPhotoApplication.getSocialMediaBus().post(twitter
                    ? new ParseTwitterLoginEvent(user, null) : new ParseFacebookLoginEvent(user, null));
            Intent next = shadowOf(landing).getNextStartedActivity();
            assertEquals(UsernameSignUpActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(twitter, next.getBooleanExtra(UsernameSignUpActivity.EXTRA_TWITTER, false));
            assertEquals(!twitter, next.getBooleanExtra(UsernameSignUpActivity.EXTRA_FACEBOOK, false));
        }
    }

    @Test
    public void twitterSignUpChoosesANameAndGoesHomeWithFollowSetUp() throws Exception {
        User followed = TestSupport.signUp("auto");
        ParseUser.logOut();
        Activity landing = TestSupport.launch().get();
        // TwitterStep swaps in a Twitter whose authorize hands back this id's tokens at once. The
        // button click therefore goes straight to the Parse login, which creates a new user and
        // leads to the user-name screen.
        TwitterStep.give(TestSupport.uniqueName("tw"));
        landing.findViewById(R.id.landing_btn_twitter).performClick();
        TestSupport.waitFor("the user-name screen", () -> shadowOf(landing).peekNextStartedActivity() != null);
        UsernameSignUpActivity screen = open(UsernameSignUpActivity.class, landing);
        // The user that the Twitter login made is current now. Its objectId is used later to read
        // the server row after the name is chosen.
        ParseUser user = ParseUser.getCurrentUser();
        String name = TestSupport.uniqueName("social");
        type(screen, R.id.username_sign_up_et_username, name);
        // "john.smith" has no "@", so the local check rejects it and the button stays enabled.
        type(screen, R.id.username_sign_up_et_email, "john.smith");
        screen.findViewById(R.id.username_sign_up_btn_sign_up).performClick();
        assertEquals("Please enter a valid email address.", error(screen, R.id.username_sign_up_et_email));
        assertTrue(screen.findViewById(R.id.username_sign_up_btn_sign_up).isEnabled());

        type(screen, R.id.username_sign_up_et_email, name + "@example.com");
        signUpFollowingFirst(followed, screen, R.id.username_sign_up_btn_sign_up);
        User stored = ParseQuery.getQuery(User.class).get(user.getObjectId());
        assertEquals(name, stored.getUsername());
        assertTrue(stored.getBoolean("registered"));
        assertEquals(1, stored.getInt("totalFollowing"));
        // The user row is read with the master key, and its authData must still hold the twitter
        // link after the name and email are saved.
        assertTrue(TestSupport.masterGet("users/" + user.getObjectId()).getJSONObject("authData").has("twitter"));
        waitForInstallationUser(user.getObjectId());
    }

    @Test
    public void returningRegisteredFacebookUserGoesStraightHome() throws Exception {
        // Links a Facebook auth for a fresh id to an existing user and marks it registered, then
        // logs out.
        User user = TestSupport.signUp("back");
        String facebookId = TestSupport.uniqueName("fb");
        Map<String, String> auth = new HashMap<>();
        auth.put("id", facebookId);
        auth.put("access_token", "token");
        auth.put("expiration_date", "2030-01-01T00:00:00.000Z");
        user.linkWithInBackground("facebook", auth).waitForCompletion();
        user.put("registered", true);
        user.save();
        ParseUser.logOut();
        Activity landing = TestSupport.launch().get();
        landing.findViewById(R.id.landing_btn_facebook).performClick();
        Intent login = shadowOf(landing).getNextStartedActivity();

        // FacebookStep builds the SDK result carrying a token for the same Facebook id. Parse's
        // Facebook login then finds the existing user, and because registered is true the landing
        // screen goes straight home instead of to the user-name screen.
        shadowOf(landing).receiveResult(login, Activity.RESULT_OK, FacebookStep.result(facebookId));

        waitForHome(landing);
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        assertEquals(user.getUsername(), ParseUser.getCurrentUser().getUsername());
        waitForInstallationUser(user.getObjectId());
    }

    @Test
    public void configuredLogoutOnTheCommentScreenReturnsToLanding() throws Exception {
        User user = TestSupport.signUp("bye");
        // Waits until the installation row points at this user, so the later check for no user
        // shows a real change.
        user.registerInstall();
        waitForInstallationUser(user.getObjectId());
        CommentActivity screen;
        // Both config keys are set only while the activity is built, and are reset in finally. The
        // logout dialog must therefore already be shown by the time setup returns.
        TestSupport.setConfig("logOutMessage", "\"Please sign in again.\"");
        TestSupport.setConfig("shouldLogout", "true");
        try {
            screen = Robolectric.buildActivity(CommentActivity.class).setup().get();
        } finally {
            TestSupport.setConfig("shouldLogout", "false");
            TestSupport.setConfig("logOutMessage", "\"\"");
        }
        assertEquals("Please sign in again.", dialogText());

        // Dismissing the dialog leads to the logout checked below.
        ShadowDialog.getLatestDialog().dismiss();

        // The landing screen is started with FLAG_ACTIVITY_CLEAR_TASK, the comment screen
        // finishes, the current user clears, and the installation row loses its user pointer.
        TestSupport.waitFor("the landing screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
        TestSupport.waitFor("no current user", () -> ParseUser.getCurrentUser() == null);
        waitForInstallationUser(null);
    }
}
