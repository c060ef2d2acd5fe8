package com.quaratec.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.User;
import com.quaratec.parse.ParseDao;
import com.quaratec.utility.AccountPolicy;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Creates an account from a user name, an email and a password, then goes home.
 */
public class EmailSignUpActivity extends AppCompatActivity {
    public static final String CLASS_NAME = EmailSignUpActivity.class.getSimpleName();
    public static final boolean DEBUG_THIS = false;

    private EditText mUsername;
    private EditText mEmail;
    private EditText mPassword;
    private View mSignUpButton;
    private View mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.trackThisActivityWithGA(this);
        setContentView(R.layout.activity_email_sign_up);

        mUsername = (EditText) findViewById(R.id.email_sign_up_et_username);
        mEmail = (EditText) findViewById(R.id.email_sign_up_et_email);
        mPassword = (EditText) findViewById(R.id.email_sign_up_et_password);
        mProgress = findViewById(R.id.email_sign_up_progress);
        mSignUpButton = findViewById(R.id.email_sign_up_btn_sign_up);
        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
    }

    /**
     * Shows each field's policy message on the field. With none, the daily sign-up limit is checked
     * and the account is created off the main thread.
     */
    private void signUp() {
        String username = mUsername.getText().toString().trim();
        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();

        AccountPolicy policy = new AccountPolicy(this, username, email, password);
        boolean hasError = showFieldError(mUsername, policy.getMessage(AccountPolicy.TYPE_USERNAME, policy.validateUsername(username)));
        hasError |= showFieldError(mEmail, policy.getMessage(AccountPolicy.TYPE_EMAIL, policy.validateEmail(email)));
        hasError |= showFieldError(mPassword, policy.getMessage(AccountPolicy.TYPE_PASSWORD, policy.validateSignUpPassword(password)));
        if (hasError || !policy.isValid(this, true)) return;

        mSignUpButton.setEnabled(false);
        mProgress.setVisibility(View.VISIBLE);
        new SignUpTask().execute(username, email, password);
    }

    static boolean showFieldError(EditText field, String message) {
        boolean hasError = !TextUtils.isEmpty(message);
        field.setError(hasError ? message : null);
        return hasError;
    }

    /** A taken or bad name or email shows on its field; any other error in a dialog. */
    static void showSignUpError(Activity activity, EditText username, EditText email, Exception e) {
        int code = e instanceof ParseException ? ((ParseException) e).getCode() : 0;
        if (code == ParseException.USERNAME_TAKEN) {
            username.setError(e.getMessage());
        } else if (code == ParseException.EMAIL_TAKEN || code == ParseException.INVALID_EMAIL_ADDRESS) {
            email.setError(e.getMessage());
        } else {
            Utils.showErrorMsgDialog(activity, e.getMessage());
        }
    }

    /**
     * Registers the new user, links this installation to it and sets up its first follows, then
     * goes home. Failures of these steps are only logged.
     */
    static void finishRegistration(final AppCompatActivity activity) {
        final User user = (User) ParseUser.getCurrentUser();
        user.setRegistered(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) Dlog.e(CLASS_NAME + ".finishRegistration()", "setRegistered: " + e.getMessage(), DEBUG_THIS);
                user.registerInstall();
                CloudManager.setupFollowersAndFollowing(new FunctionCallback<Object>() {
                    @Override
                    public void done(Object result, ParseException e) {
                        if (e != null) Dlog.e(CLASS_NAME + ".finishRegistration()", "setupFollowersAndFollowing: " + e.getMessage(), DEBUG_THIS);
                        CoPhotoApplication.gotoHome(activity, true);
                    }
                });
            }
        });
    }

    private class SignUpTask extends AsyncTask<String, Void, Exception> {
        @Override
        protected Exception doInBackground(String... params) {
            try {
                // The user name also serves as the display name.
                ParseDao.userSignup(params[0], params[2], params[1], params[0], null, null, null);
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (e == null) {
                finishRegistration(EmailSignUpActivity.this);
                return;
            }
            Dlog.e(CLASS_NAME + ".SignUpTask", "Exception: " + e.getMessage(), DEBUG_THIS);
            mProgress.setVisibility(View.GONE);
            mSignUpButton.setEnabled(true);
            showSignUpError(EmailSignUpActivity.this, mUsername, mEmail, e);
        }
    }
}
