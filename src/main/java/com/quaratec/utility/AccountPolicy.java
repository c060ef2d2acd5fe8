/*
 * Checks usernames, email addresses and passwords for sign-up and sign-in forms, and turns the
 * failures into localized messages. The validate methods return lists of REASON_ codes, or null
 * when the value passes. getMessage maps a field type plus a code or a list to one of the MESSAGE_
 * strings that the constructors load from string resources. getErrorMessage runs the three checks
 * on the values the instance holds and joins the non-empty messages, with the sign-in flag
 * choosing the length-only password rule. isValid and getInvalidFields give plain pass or fail
 * answers, and isValid can also cap sign-ups per day through shared preferences.
 */
package com.quaratec.utility;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quaratec.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountPolicy {

    /**
     * Field type codes that getMessage switches on; getInvalidFields also returns them to name the
     * fields that failed.
     */
    public static final int TYPE_USERNAME = 0;
    public static final int TYPE_EMAIL = 1;
    public static final int TYPE_PASSWORD = 2;

    /**
     * Reason codes put into the lists the validate methods return. A single code or a one-element
     * list selects a specific message, while a longer list selects the field's MULTIPLE_ERRORS
     * message.
     */
    public static final int REASON_NULL_EMPTY = 0;
    public static final int REASON_TOO_SHORT = 1;
    public static final int REASON_TOO_LONG = 2;
    public static final int REASON_NOT_X = 3;
    public static final int REASON_PW_NUMBER = 4;
    public static final int REASON_PW_UPPERCASE = 5;
    public static final int REASON_PW_OLD_TOO_SHORT = 6;

    /**
     * Minimum length of Username.
     */
    public static final int USERNAME_MINIMUM_LENGTH = 5;

    /**
     * Maximum length of Username.
     */
    private static final int USERNAME_MAXIMUM_LENGTH = 24;


    public static final int EMAIL_MINIMUM_LENGTH = 6;

    /**
     * Minimum length of password 3.
     */
    public static final int PASSWORD_MINIMUM_LENGTH = 3;

    /**
     * Minimum length of new password 3.
     */
    public static final int PASSWORD_NEW_MINIMUM_LENGTH = 3;

    /**
     * Regular expression to check if Username is only letters, numbers, '_' and '.'
     */
    public static final String USERNAME_PATTERN = "^[a-zA-Z0-9_.]*$";

    /**
     * The full regular expression to check if Username is 5-24 characters in length, only letters, numbers, '_' and '.'
     */
    public static final String USERNAME_TOTAL_PATTERN = "^[a-zA-Z0-9_.]{" + USERNAME_MINIMUM_LENGTH + "," + USERNAME_MAXIMUM_LENGTH + "}$";

    /**
     * Regular Expression which must be matched for email.
     */
    public static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Regular expression to check if password has an uppercase letter
     */
    public static final String PASSWORD_UPPERCASE_PATTERN = "[A-Z]";

    /**
     * Regular expression to check if password has a digit
     */
    public static final String PASSWORD_NUMBER_PATTERN = "[0-9]";

    /**
     * The full regular expression to check if password has an uppercase letter, a digit and a length of 3 and up
     */
    public static final String PASSWORD_TOTAL_PATTERN = "^(?=.*[0-9])(?=.*[A-Z]).{" + PASSWORD_MINIMUM_LENGTH + ",}$";

    /**
     * Message strings filled by the setup methods from resources. A group stays null when the
     * chosen constructor does not load it or the context is null, so getMessage can return null as
     * well as "".
     */
    public String MESSAGE_USERNAME_NULL_EMPTY;
    public String MESSAGE_USERNAME_TOO_SHORT;
    public String MESSAGE_USERNAME_TOO_LONG;
    public String MESSAGE_USERNAME_INVALID;
    public String MESSAGE_USERNAME_MULTIPLE_ERRORS;

    public String MESSAGE_PASSWORD_NULL_EMPTY;
    public String MESSAGE_PASSWORD_TOO_SHORT;
    public String MESSAGE_PASSWORD_OLD_TOO_SHORT;
    public String MESSAGE_PASSWORD_MISSING_NUMBER;
    public String MESSAGE_PASSWORD_MISSING_UPPERCASE;
    public String MESSAGE_PASSWORD_MISSING_X;
    public String MESSAGE_PASSWORD_MULTIPLE_ERRORS;

    public String MESSAGE_EMAIL_NULL_EMPTY;
    public String MESSAGE_EMAIL_TOO_SHORT;
    public String MESSAGE_EMAIL_INVALID;
    public String MESSAGE_EMAIL_MULTIPLE_ERRORS;

    /**
     * The constructors turn a null argument into "", but a field that its constructor does not
     * take stays null, and isValid and getFieldsToCheck skip null fields.
     */
    private String mUsername;
    private String mEmail;
    private String mPassword;

    /**
     * Used to load the message resources and by showErrorStateOnInvalidFields.
     */
    private Context mContext;

    /**
     * Set through setFieldType and setReason and read only by getMessageToUser; both start at 0
     * when no setter is called.
     */
    private int mFieldType;
    private int mReason;

    /**
     * When true, password checks use the length-only sign-in rule instead of the digit and
     * uppercase rule.
     */
    private boolean mSignIn = false;

    /**
     * Takes all three values and loads every message group. Because null becomes "", a missing
     * username is reported as too short, not as null: "" fails the full pattern, has length 0,
     * which is below 5, and passes the character pattern, so validateUsername gives
     * [REASON_TOO_SHORT].
     */
    public AccountPolicy(Context context, String uname, String email, String password) {
        mContext = context;
        mUsername = uname == null ? "" : uname;
        mEmail = email == null ? "" : email;
        mPassword = password == null ? "" : password;
        setupAllMessages();
    }

    /**
     * Leaves mEmail null, so isValid and getFieldsToCheck skip email and no email messages are
     * loaded. getErrorMessage still calls validateEmail(null), which gives [REASON_NULL_EMPTY];
     * the email lookup has no case for that code, so no email text is added.
     */
    public AccountPolicy(Context context, String uname, String password) {
        mContext = context;
        mUsername = uname == null ? "" : uname;
        mPassword = password == null ? "" : password;

        setupUsernameMessages();
        setupPasswordMessages();
    }

    /**
     * Leaves mEmail and mPassword null and loads only the username messages. In getErrorMessage
     * the password list [REASON_NULL_EMPTY] maps to MESSAGE_PASSWORD_NULL_EMPTY, which is still
     * null here, and TextUtils.isEmpty treats null as empty, so no password text is added.
     */
    public AccountPolicy(Context context, String uname) {
        mContext = context;
        mUsername = uname == null ? "" : uname;

        setupUsernameMessages();
    }

    /**
     * The too-short, old-too-short and multiple-errors resources are format strings that receive
     * PASSWORD_MINIMUM_LENGTH (3). With a null context every password message stays null.
     */
    private void setupPasswordMessages() {
        if (null != mContext) {
            MESSAGE_PASSWORD_NULL_EMPTY = mContext.getString(R.string.policy_message_password_null_empty);
            MESSAGE_PASSWORD_TOO_SHORT = String.format(mContext.getString(R.string.policy_message_password_too_short), PASSWORD_MINIMUM_LENGTH);
            MESSAGE_PASSWORD_OLD_TOO_SHORT = String.format(mContext.getString(R.string.policy_message_password_old_too_short), PASSWORD_MINIMUM_LENGTH);
            MESSAGE_PASSWORD_MISSING_NUMBER = mContext.getString(R.string.policy_message_password_missing_number);
            MESSAGE_PASSWORD_MISSING_UPPERCASE = mContext.getString(R.string.policy_message_password_missing_uppercase);
            MESSAGE_PASSWORD_MISSING_X = mContext.getString(R.string.policy_message_password_missing_x);
            MESSAGE_PASSWORD_MULTIPLE_ERRORS = String.format(mContext.getString(R.string.policy_message_password_multiple_errors), PASSWORD_MINIMUM_LENGTH);
        }
    }

    /**
     * The multiple-errors text receives both bounds, 5 and 24, in that order, and the too-long
     * text receives 24.
     */
    private void setupUsernameMessages() {
        if (null != mContext) {
            MESSAGE_USERNAME_NULL_EMPTY = mContext.getString(R.string.policy_message_username_null_empty);
            MESSAGE_USERNAME_TOO_SHORT = String.format(mContext.getString(R.string.policy_message_username_too_short), USERNAME_MINIMUM_LENGTH);
            MESSAGE_USERNAME_TOO_LONG = String.format(mContext.getString(R.string.policy_message_username_too_long), USERNAME_MAXIMUM_LENGTH);
            MESSAGE_USERNAME_INVALID = mContext.getString(R.string.policy_message_username_invalid);
            MESSAGE_USERNAME_MULTIPLE_ERRORS = String.format(mContext.getString(R.string.policy_message_username_multiple_errors), USERNAME_MINIMUM_LENGTH, USERNAME_MAXIMUM_LENGTH);
        }
    }

    /**
     * Only the too-short text is formatted, with EMAIL_MINIMUM_LENGTH (6).
     */
    private void setupEmailMessages() {
        if (null != mContext) {
            MESSAGE_EMAIL_NULL_EMPTY = mContext.getString(R.string.policy_message_email_null_empty);
            MESSAGE_EMAIL_TOO_SHORT = String.format(mContext.getString(R.string.policy_message_email_too_short), EMAIL_MINIMUM_LENGTH);
            MESSAGE_EMAIL_INVALID = mContext.getString(R.string.policy_message_email_invalid);
            MESSAGE_EMAIL_MULTIPLE_ERRORS = mContext.getString(R.string.policy_message_email_multiple_errors);
        }
    }

    /**
     * Each group writes only its own fields, so the order of the three calls does not matter.
     */
    private void setupAllMessages() {
        setupUsernameMessages();
        setupEmailMessages();
        setupPasswordMessages();
    }

    /**
     * Gives "" when either stored value is -1, and otherwise does the single-code lookup. With
     * neither setter called both values are 0, and the username lookup has no case for
     * REASON_NULL_EMPTY, so the result is "".
     */
    public String getMessageToUser() {
        String message = "";
        if (mFieldType == -1 || mReason == -1) {
            return message;
        }
        message = getMessage(mFieldType, mReason);

        return message;
    }

    /**
     * Routes one reason code to the field's lookup; an unknown field type gives "".
     */
    public String getMessage(int fieldType, int reason) {
        String reasonMsg;

        switch (fieldType) {
            case TYPE_USERNAME:
                reasonMsg = getUsernameMessage(reason);
                break;
            case TYPE_EMAIL:
                reasonMsg = getEmailMessage(reason);
                break;
            case TYPE_PASSWORD:
                reasonMsg = getPasswordMessage(reason);
                break;
            default:
                reasonMsg = "";
                break;
        }// end switch

        return reasonMsg;
    }

    /**
     * Routes a list of codes, as returned by the validate methods, to the field's lookup. A null
     * list, which means the value passed, gives "".
     */
    public String getMessage(int fieldType, ArrayList<Integer> reasons) {
        String reasonMsg;
        switch (fieldType) {
            case TYPE_USERNAME:
                reasonMsg = getUsernameMessage(reasons);
                break;
            case TYPE_EMAIL:
                reasonMsg = getEmailMessage(reasons);
                break;
            case TYPE_PASSWORD:
                reasonMsg = getPasswordMessage(reasons);
                break;
            default:
                reasonMsg = "";
                break;
        }// end switch

        return reasonMsg;
    }

    /**
     * The single-code lookup covers fewer codes than the list version: REASON_NULL_EMPTY and
     * REASON_PW_OLD_TOO_SHORT fall through to "".
     */
    private String getPasswordMessage(int eReason) {
        switch (eReason) {
            case REASON_TOO_SHORT:
                return MESSAGE_PASSWORD_TOO_SHORT;
            case REASON_NOT_X:
                return MESSAGE_PASSWORD_MISSING_X;
            case REASON_PW_NUMBER:
                return MESSAGE_PASSWORD_MISSING_NUMBER;
            case REASON_PW_UPPERCASE:
                return MESSAGE_PASSWORD_MISSING_UPPERCASE;
        }// end switch

        return "";
    }


    /**
     * More than one code always gives the multiple-errors text, whatever the codes are. For
     * example, validateSignUpPassword("ab") yields three codes (too short, no digit and no
     * uppercase), so the combined message is returned. validateSignInPassword("ab") yields only
     * REASON_PW_OLD_TOO_SHORT, which maps to its own message.
     */
    private String getPasswordMessage(ArrayList<Integer> eReason) {
        if (null == eReason || eReason.size() <= 0) {
            return "";
        }

        if (eReason.size() > 1) {
            return MESSAGE_PASSWORD_MULTIPLE_ERRORS;
        }

        switch (eReason.get(0)) {
            case REASON_NULL_EMPTY:
                return MESSAGE_PASSWORD_NULL_EMPTY;
            case REASON_TOO_SHORT:
                return MESSAGE_PASSWORD_TOO_SHORT;
            case REASON_NOT_X:
                return MESSAGE_PASSWORD_MISSING_X;
            case REASON_PW_NUMBER:
                return MESSAGE_PASSWORD_MISSING_NUMBER;
            case REASON_PW_UPPERCASE:
                return MESSAGE_PASSWORD_MISSING_UPPERCASE;
            case REASON_PW_OLD_TOO_SHORT:
                return MESSAGE_PASSWORD_OLD_TOO_SHORT;
        }// end switch

        return "";
    }

    /**
     * Returns properly formatted email errors.
     */
    private String getEmailMessage(int eReason) {

        switch (eReason) {
            case REASON_TOO_SHORT:
                return MESSAGE_EMAIL_TOO_SHORT;
            case REASON_NOT_X:
                return MESSAGE_EMAIL_INVALID;
        }// end switch

        return "";
    }

    /**
     * REASON_NULL_EMPTY has no email case here either, so validateEmail(null) produces "". For
     * "bob@x", validateEmail yields REASON_TOO_SHORT (length 5) and REASON_NOT_X, so the
     * multiple-errors text is returned.
     */
    private String getEmailMessage(ArrayList<Integer> eReason) {

        if (null == eReason || eReason.size() <= 0) {
            return "";
        }

        if (eReason.size() > 1) {
            return MESSAGE_EMAIL_MULTIPLE_ERRORS;
        }

        switch (eReason.get(0)) {
            case REASON_TOO_SHORT:
                return MESSAGE_EMAIL_TOO_SHORT;
            case REASON_NOT_X:
                return MESSAGE_EMAIL_INVALID;
        }// end switch

        return "";
    }

    /**
     * Returns properly formatted username error description
     */
    private String getUsernameMessage(int eReason) {
        
        switch (eReason) {
            case REASON_TOO_SHORT:
                return MESSAGE_USERNAME_TOO_SHORT;
            case REASON_TOO_LONG:
                return MESSAGE_USERNAME_TOO_LONG;
        }// end switch

        return "";
    }

    /**
     * For "ab!", validateUsername yields REASON_TOO_SHORT (length 3) and REASON_NOT_X ('!' is
     * outside the allowed set), so the multiple-errors text is returned. A one-code list maps to
     * the matching text.
     */
    private String getUsernameMessage(ArrayList<Integer> eReason) {
        if (null == eReason || eReason.size() <= 0) {
            return "";
        }

        if (eReason.size() > 1) {
            return MESSAGE_USERNAME_MULTIPLE_ERRORS;
        }

        switch (eReason.get(0)) {
            case REASON_NULL_EMPTY:
                return MESSAGE_USERNAME_NULL_EMPTY;
            case REASON_TOO_SHORT:
                return MESSAGE_USERNAME_TOO_SHORT;
            case REASON_TOO_LONG:
                return MESSAGE_USERNAME_TOO_LONG;
            case REASON_NOT_X:
                return MESSAGE_USERNAME_INVALID;
        }// end switch

        return "";
    }

    /**
     * Validate a username by screening out invalid characters and ensuring length.
     */
    public static boolean isValidUsername(String username) {

        if (null != username) {
            final Pattern usernameTotalPattern = Pattern.compile(USERNAME_TOTAL_PATTERN);
            final Matcher totalMatcher = usernameTotalPattern.matcher(username);

            return totalMatcher.matches();
        }
        return false;
    }

    /**
     * Validate a username and return the reason codes describing the errors, or null if valid.
     */
    public ArrayList<Integer> validateUsername(String username) {
        
        ArrayList<Integer> result = new ArrayList<>();

        if (null != username) {
            final Pattern usernameTotalPattern = Pattern.compile(USERNAME_TOTAL_PATTERN);
            final Matcher totalMatcher = usernameTotalPattern.matcher(username);

            if (totalMatcher.matches()) {
                //valid
                return null;
            }

            // These bounds mirror the {5,24} quantifier in USERNAME_TOTAL_PATTERN. A value can be
            // out of range and also hold bad characters, which gives two codes.
            if (username.length() < USERNAME_MINIMUM_LENGTH) {
                result.add(REASON_TOO_SHORT);
            }

            if (username.length() > USERNAME_MAXIMUM_LENGTH) {
                result.add(REASON_TOO_LONG);
            }

            // The character pattern uses '*', so it accepts any length, including "", and reports
            // only bad characters.
            final Pattern usernamePattern = Pattern.compile(USERNAME_PATTERN);
            final Matcher matcher = usernamePattern.matcher(username);

            if (!matcher.matches()) {
                result.add(REASON_NOT_X);
            }// end if

            if (result.size() <= 0) {
                result = null;
            }
        }// end if
        else {
            result.add(REASON_NULL_EMPTY);
        }// end else

        return result;
    }


    /**
     * Tests an Email string to determine if it matches the required pattern.
     */
    public static boolean isValidEmail(String email) {
        if (null != email) {
            final Pattern emailPattern = Pattern.compile(EMAIL_PATTERN);
            final Matcher totalMatcher = emailPattern.matcher(email);

            return totalMatcher.matches();
        }
        return false;
    }

    /**
     * Returns null when EMAIL_PATTERN matches, and otherwise a non-empty list. Null input gives
     * [REASON_NULL_EMPTY], and the fallback below makes sure some code is always present.
     */
    public ArrayList<Integer> validateEmail(String email) {
        ArrayList<Integer> result = new ArrayList<>();

        if (null != email) {
            final Pattern emailPattern = Pattern.compile(EMAIL_PATTERN);
            final Matcher totalMatcher = emailPattern.matcher(email);

            if (totalMatcher.matches()) {
                //valid
                return null;
            }

            if (email.length() < EMAIL_MINIMUM_LENGTH) {
                result.add(REASON_TOO_SHORT);
            }

            // The username character set has no '@', so this adds REASON_NOT_X for any input that
            // contains '@'.
            final Pattern usernamePattern = Pattern.compile(USERNAME_PATTERN);
            final Matcher matcher = usernamePattern.matcher(email);

            if (!matcher.matches()) {
                result.add(REASON_NOT_X);
            }// end if

            if (result.size() <= 0) {
                // EMAIL_PATTERN did not match: with no other reason found, the address is invalid.
                result.add(REASON_NOT_X);
            }
        }// end if
        else {
            result.add(REASON_NULL_EMPTY);
        }// end else

        return result;
    }

    /**
     * Tests an Password string to determine if it matches the required pattern.
     * Password requires at least one uppercase letter and one digit.
     */
    public static boolean isValidNewPassword(String password) {
        if (null != password) {
            final Pattern passwordTotalPattern = Pattern.compile(PASSWORD_TOTAL_PATTERN);
            final Matcher totalMatcher = passwordTotalPattern.matcher(password);

            boolean matches = totalMatcher.matches();

            return matches;
        }
        return false;
    }

    /**
     * Checks null and length >= 3 for old passwords
     */
    public static boolean isValidPassword(String password) {
        if (null != password) {
            if (password.length() >= PASSWORD_MINIMUM_LENGTH) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validate a password and return error code describing the error.
     */
    public ArrayList<Integer> validateSignUpPassword(String password) {
        // A short length, a missing digit and a missing uppercase letter each add a code. "Ab"
        // gives [REASON_TOO_SHORT, REASON_PW_NUMBER]; "abc1" gives [REASON_PW_UPPERCASE].
        ArrayList<Integer> result = new ArrayList<>();
        // Null gives [REASON_NULL_EMPTY]. The digit and uppercase checks use find, so, like the
        // lookaheads, they look anywhere in the string.
        if (null != password) {
            final Pattern passwordPattern = Pattern.compile(PASSWORD_TOTAL_PATTERN);
            final Matcher totalMatcher = passwordPattern.matcher(password);


            if (totalMatcher.matches()) {
                return null;
            }

            if (password.length() < PASSWORD_MINIMUM_LENGTH) {
                result.add(REASON_TOO_SHORT);
            }

            if (!Pattern.compile(PASSWORD_NUMBER_PATTERN).matcher(password).find()) {
                result.add(REASON_PW_NUMBER);
            }

            if (!Pattern.compile(PASSWORD_UPPERCASE_PATTERN).matcher(password).find()) {
                result.add(REASON_PW_UPPERCASE);
            }

            if (result.size() <= 0) {
                // PASSWORD_TOTAL_PATTERN did not match: with no other reason found, the password
                // holds a character it does not allow (a line break).
                result.add(REASON_NOT_X);
            }
        } else {
            result.add(REASON_NULL_EMPTY);
        }

        return result;
    }

    /**
     * Applies the sign-in rule, which checks length only: "ab" gives [REASON_PW_OLD_TOO_SHORT],
     * "abc" gives null and null gives [REASON_NULL_EMPTY].
     */
    public ArrayList<Integer> validateSignInPassword(String password) {
        ArrayList<Integer> result = new ArrayList<>();
        if (null != password) {

            if (password.length() < PASSWORD_MINIMUM_LENGTH) {
                result.add(REASON_PW_OLD_TOO_SHORT);
            }

            if (result.size() <= 0) {
                result = null;
            }
        } else {
            result.add(REASON_NULL_EMPTY);
        }

        return result;
    }

    /**
     * Checks the held values in the order username, email, password and puts a blank line between
     * non-empty messages. Take username "jo", a valid email and sign-up password "abc". The
     * username gives its too-short text; the email list is null, so its "" is skipped; "abc" lacks
     * a digit and an uppercase letter, so it gives the password multiple-errors text. The result
     * is the username text, "\n\n", then the password text.
     */
    public String getErrorMessage() {
        final StringBuilder errorReason = new StringBuilder();

        final String usernameErrorReason = getMessage(TYPE_USERNAME, validateUsername(mUsername));
        if (!TextUtils.isEmpty(usernameErrorReason)) {
            errorReason.append(usernameErrorReason);
        }

        final String emailErrorReason = getMessage(TYPE_EMAIL, validateEmail(mEmail));
        if (!TextUtils.isEmpty(emailErrorReason)) {
            if (errorReason.length() > 0) {
                errorReason.append("\n\n");
            }
            errorReason.append(emailErrorReason);
        }

        final String passwordErrorReason;
        // Sign-in mode checks the length only; sign-up mode also needs a digit and an uppercase
        // letter.
        if (isSignIn()) {
            passwordErrorReason = getMessage(TYPE_PASSWORD, validateSignInPassword(mPassword));
        } else {
            passwordErrorReason = getMessage(TYPE_PASSWORD, validateSignUpPassword(mPassword));
        }
        if (!TextUtils.isEmpty(passwordErrorReason)) {
            if (errorReason.length() > 0) {
                errorReason.append("\n\n");
            }
            errorReason.append(passwordErrorReason);
        }

        return errorReason.toString();
    }

    private boolean isSignIn() {
        return mSignIn;
    }

    /**
     * Validates without the daily sign-up cap, so it never writes preferences or shows a dialog.
     */
    public boolean isValid(Activity activity) {
        return isValid(activity, false);
    }

    /**
     * Null fields are skipped, and the first failing field returns false. The password is checked
     * with the length-only isValidPassword whichever mode is set. The sign-up cap runs only when
     * every field passes.
     */
    public boolean isValid(Activity activity, boolean preventUserCreation) {
        if (mUsername != null) {
            if (!isValidUsername(mUsername)) {
                return false;
            }
        }
        if (mEmail != null) {
            if (!isValidEmail(mEmail)) {
                return false;
            }
        }
        if (mPassword != null) {
            if (!isValidPassword(mPassword)) {
                return false;
            }
        }

        // The cap keeps two date slots, and a slot that does not hold today's date is taken and
        // the call passes. The first call of a day writes dateOne and returns true. The second
        // finds dateOne equal and writes dateTwo. The third finds both equal and shows the dialog.
        if (preventUserCreation) {
            final SharedPreferences prefs = activity.getSharedPreferences("ArrayOfSignUpDates", activity.MODE_PRIVATE);
            // Dates are compared as yyyyMMdd strings built from the device clock, so a slot from
            // another day never equals today's string.
            final SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");

            final String currentDate = fmt.format(new Date());
            final String dateOne = prefs.getString("dateOne", "");
            final String dateTwo = prefs.getString("dateTwo", "");


            // at most two sign ups are allowed per day
            if (!currentDate.equals(dateOne)) {
                // Each passing call takes a slot, so calling isValid with the cap twice for one
                // sign-up uses up both slots. apply updates the in-memory preferences at once, so
                // the next call sees the slot.
                prefs.edit().putString("dateOne", currentDate).apply();
                return true;
            } else if (!currentDate.equals(dateTwo)) {
                prefs.edit().putString("dateTwo", currentDate).apply();
                return true;
            }


            Utils.trackThisEventWithGA(activity, activity.getClass().getName(), activity.getString(R.string.ga_action_report), activity.getString(R.string.ga_label_report_stop_user_creation));

            // The positive button starts the intent from Utils.getContactSupportIntent; the
            // negative button's handler is empty.
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                    .content(R.string.prevent_user_creation_dialog)
                    .positiveText(R.string.contact_us)
                    .negativeText(R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            activity.startActivity(Utils.getContactSupportIntent(activity));
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    });

            final MaterialDialog dialog = builder.build();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            dialog.show();
            // show does not block, so false is returned while the dialog is still open.
            return false;
        }
        return true;
    }

    /**
     * A null list checks every non-null field. Failing fields come back as type codes in the order
     * given. Unknown codes are ignored, a repeated code can be reported twice, and a listed field
     * whose value is null fails, because each static check returns false on null.
     */
    public ArrayList<Integer> getInvalidFields(ArrayList<Integer> fieldsToCheck) {
        final ArrayList<Integer> invalid = new ArrayList<>();
        if (fieldsToCheck == null){
            fieldsToCheck = getFieldsToCheck();
        }
        for (int field : fieldsToCheck){

            switch (field){
                case TYPE_USERNAME:
                    if (!isValidUsername(mUsername)){
                        invalid.add(TYPE_USERNAME);
                    }
                    break;
                case TYPE_EMAIL:
                    if (!isValidEmail(mEmail)){
                        invalid.add(TYPE_EMAIL);
                    }
                    break;
                case TYPE_PASSWORD:
                    // The password rule follows the sign-in flag: length only when signing in, and
                    // digit, uppercase and length when signing up.
                    if (isSignIn()) {
                        if (!isValidPassword(mPassword)) {
                            invalid.add(TYPE_PASSWORD);
                        }
                    }else {
                        if (!isValidNewPassword(mPassword)) {
                            invalid.add(TYPE_PASSWORD);
                        }
                    }
                    break;
            }
        }
        return invalid;
    }

    /**
     * Runs the same checks as getInvalidFields(null), over the non-null fields in the order
     * username, password, email.
     */
    public ArrayList<Integer> getInvalidFields(){
        final ArrayList<Integer> fieldsToCheck = getFieldsToCheck();

        final ArrayList<Integer> invalid = new ArrayList<>();

        for (int field : fieldsToCheck){
            switch (field){
                case TYPE_USERNAME:
                    if (!isValidUsername(mUsername)){
                        invalid.add(TYPE_USERNAME);
                    }
                    break;
                case TYPE_EMAIL:
                    if (!isValidEmail(mEmail)){
                        invalid.add(TYPE_EMAIL);
                    }
                    break;
                case TYPE_PASSWORD:
                    if (isSignIn()) {
                        if (!isValidPassword(mPassword)) {
                            invalid.add(TYPE_PASSWORD);
                        }
                    }else {
                        if (!isValidNewPassword(mPassword)) {
                            invalid.add(TYPE_PASSWORD);
                        }
                    }
            }
        }
        return invalid;
    }

    /**
     * Index 0 of getCompoundDrawables is the left drawable, and it is handed to
     * Utils.drawableToError for each field. getInvalidFields returns type codes, so a caller has
     * to turn them into EditText views before calling this.
     */
    public void showErrorStateOnInvalidFields(ArrayList<EditText> invalid){
        for (EditText t : invalid){
            Utils.drawableToError(mContext, t.getCompoundDrawables()[0]);
        }
    }

    /**
     * Only null values are left out; an empty string is still checked and fails. The order is
     * username, password, email.
     */
    private ArrayList<Integer> getFieldsToCheck() {
        final ArrayList<Integer> fieldsToCheck = new ArrayList<>();
        if (mUsername!=null){
            fieldsToCheck.add(TYPE_USERNAME);
        }
        if (mPassword!=null){
            fieldsToCheck.add(TYPE_PASSWORD);
        }
        if (mEmail!=null){
            fieldsToCheck.add(TYPE_EMAIL);
        }
        return fieldsToCheck;
    }

    public String getUsername() {
        return mUsername;
    }

    /**
     * Unlike the constructors, the setters store null as given, which removes the field from
     * isValid and getFieldsToCheck.
     */
    public void setUsername(String username) {
        mUsername = username;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * Returns this, so it can be chained with setReason before getMessageToUser.
     */
    public AccountPolicy setFieldType(int fieldType) {
        mFieldType = fieldType;
        return this;
    }


    public AccountPolicy setReason(int reason) {
        mReason = reason;
        return this;
    }

    /**
     * Read by getErrorMessage and by both getInvalidFields methods; isValid ignores it.
     */
    public void setSignIn(boolean signIn) {
        mSignIn = signIn;
    }
}
