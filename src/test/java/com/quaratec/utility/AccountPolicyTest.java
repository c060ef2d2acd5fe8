/*
 * Pins down the rules that AccountPolicy enforces for the account screens. validate* results go
 * through getMessage, where an empty string means the value passed. Sign-up names, emails and
 * passwords have their own length and character rules, while a sign-in password is only checked
 * for length. isValid checks every given field and, when asked, allows at most two sign-ups a day,
 * tracked as date stamps in shared preferences.
 */
package com.quaratec.utility;

import android.app.Activity;
import android.content.SharedPreferences;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quaratec.R;
import com.quaratec.activities.EmailSignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.quaratec.utility.AccountPolicy.TYPE_EMAIL;
import static com.quaratec.utility.AccountPolicy.TYPE_PASSWORD;
import static com.quaratec.utility.AccountPolicy.TYPE_USERNAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the account screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountPolicyTest {

    /**
     * JUnit makes a new test instance per method, so each test gets a fresh activity and policy.
     */
    private final Activity mActivity = Robolectric.buildActivity(EmailSignUpActivity.class).setup().get();
    /**
     * The null fields are never read here, because this instance only serves the validate* and
     * getMessage calls.
     */
    private final AccountPolicy mPolicy = new AccountPolicy(mActivity, null, null, null);

    private String username(String name) {
        return mPolicy.getMessage(TYPE_USERNAME, mPolicy.validateUsername(name));
    }

    private String email(String email) {
        return mPolicy.getMessage(TYPE_EMAIL, mPolicy.validateEmail(email));
    }

    @Test
    public void userNameHasFiveToTwentyFourLettersDigitsDotsOrUnderscores() {
        // The second name is 24 letters long, so the upper bound is inclusive; the 25-letter name
        // below is rejected.
        assertEquals("", username("user_1.x"));
        assertEquals("", username("abcdefghijklmnopqrstuvwx"));
        assertEquals("Your user name must be at least 5 characters long.", username("abcd"));
        assertEquals("Your user name can be at most 24 characters long.", username("abcdefghijklmnopqrstuvwxy"));
        assertEquals(mPolicy.MESSAGE_USERNAME_INVALID, username("user-1"));
        // "a b" is both too short (3 characters) and contains a space, so the combined message
        // replaces the single ones.
        assertEquals("Your user name must be 5 to 24 characters long and contain only letters, numbers, '_' and '.'.",
                username("a b"));
        assertFalse(AccountPolicy.isValidUsername("abcd"));
        assertTrue(AccountPolicy.isValidUsername("user_1"));
    }

    @Test
    public void emailMustLookLikeAnAddress() {
        // A plus tag and several subdomains are accepted.
        assertEquals("", email("first+tag.last@mail.example.com"));
        // An empty address fails only the length rule, so it gets the single length message rather
        // than the multiple-errors one.
        assertEquals("Your email address must be at least 6 characters long.", email(""));
        assertEquals(mPolicy.MESSAGE_EMAIL_INVALID, email("bob@example"));
        assertEquals(mPolicy.MESSAGE_EMAIL_INVALID, email("john.smith"));
        assertEquals(mPolicy.MESSAGE_EMAIL_MULTIPLE_ERRORS, email("a@b.c"));
        assertFalse(AccountPolicy.isValidEmail("bob@example"));
    }

    @Test
    public void passwordNeedsThreeCharactersAndSignInSaysItIsTheExistingOne() {
        // Three characters with an uppercase letter and a digit is the smallest accepted sign-up
        // password.
        assertEquals("", mPolicy.getMessage(TYPE_PASSWORD, mPolicy.validateSignUpPassword("Ab1")));
        assertEquals("Your password must be at least 3 characters long.",
                mPolicy.getMessage(TYPE_PASSWORD, mPolicy.validateSignUpPassword("A1")));
        assertEquals("Your password must contain an uppercase letter.",
                mPolicy.getMessage(TYPE_PASSWORD, mPolicy.validateSignUpPassword("secret1")));
        // getErrorMessage reports the password for "secret", which has only lowercase letters,
        // while the name and email are valid.
        assertEquals(mPolicy.MESSAGE_PASSWORD_MULTIPLE_ERRORS,
                new AccountPolicy(mActivity, "bobby", "bob@example.com", "secret").getErrorMessage());
        assertEquals("Your password has at least 3 characters. Please check it.",
                mPolicy.getMessage(TYPE_PASSWORD, mPolicy.validateSignInPassword("ab")));
        // For sign-in a passing password yields null instead of an error code.
        assertNull(mPolicy.validateSignInPassword("abc"));
    }

    @Test
    public void isValidChecksEveryGivenFieldAndAtMostTwoSignUpsADay() {
        assertFalse(new AccountPolicy(mActivity, "abcd", "bob@example.com", "secret").isValid(mActivity, true));
        assertFalse(new AccountPolicy(mActivity, "bobby", "bob@example", "secret").isValid(mActivity, true));
        assertFalse(new AccountPolicy(mActivity, "bobby", "bob@example.com", "ab").isValid(mActivity, true));
        SharedPreferences dates = mActivity.getSharedPreferences("ArrayOfSignUpDates", Activity.MODE_PRIVATE);
        // The store is still empty after the three rejected attempts above, so a failed check
        // never records a sign-up date.
        assertTrue("each test starts with no sign-up stamped", dates.getAll().isEmpty());

        AccountPolicy valid = new AccountPolicy(mActivity, "bobby", "bob@example.com", "secret");
        assertTrue(valid.isValid(mActivity, true));
        assertTrue(valid.isValid(mActivity, true));
        assertNull(ShadowDialog.getLatestDialog());
        // A third sign-up on the same day is refused and explained in a MaterialDialog.
        assertFalse(valid.isValid(mActivity, true));
        assertEquals(mActivity.getString(R.string.prevent_user_creation_dialog),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        // The one-argument isValid skips the daily limit entirely.
        assertTrue("without the limit (social sign-up)", valid.isValid(mActivity));

        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals(today, dates.getString("dateTwo", ""));
        // With dateOne moved back to 20000101, only dateTwo is from today. One slot is free, so
        // the next call passes and stamps today again, and the call after it fails.
        dates.edit().putString("dateOne", "20000101").apply();
        assertTrue("a new day frees a slot", valid.isValid(mActivity, true));
        assertFalse(valid.isValid(mActivity, true));
    }
}
