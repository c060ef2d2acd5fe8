package com.quaratec.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.User;
import com.quaratec.navigation.Navigator;
import com.quaratec.parse.ParseDao;
import com.quaratec.utility.AccountPolicy;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.parse.ParseUser;

/**
 * Signs in with a user name or an email, and a password, then goes home.
 */
public class SignInActivity extends AppCompatActivity {
    public static final String CLASS_NAME = SignInActivity.class.getSimpleName();
    public static final boolean DEBUG_THIS = false;

    private EditText mUsername;
    private EditText mPassword;
    private View mSignInButton;
    private View mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.trackThisActivityWithGA(this);
        setContentView(R.layout.activity_sign_in);

        mUsername = (EditText) findViewById(R.id.sign_in_et_username);
        mPassword = (EditText) findViewById(R.id.sign_in_et_password);
        mProgress = findViewById(R.id.sign_in_progress);
        mSignInButton = findViewById(R.id.sign_in_btn_sign_in);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        findViewById(R.id.sign_in_tv_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Navigator().navigateToForgotPassword(SignInActivity.this);
            }
        });
    }

    /**
     * A name with '@' is checked as an email, anything else as a user name.
     */
    private void signIn() {
        String name = mUsername.getText().toString().trim();
        String password = mPassword.getText().toString();
        boolean byEmail = name.contains("@");

        AccountPolicy policy = new AccountPolicy(this, name, name, password);
        policy.setSignIn(true);
        boolean hasError = EmailSignUpActivity.showFieldError(mUsername, byEmail
                ? policy.getMessage(AccountPolicy.TYPE_EMAIL, policy.validateEmail(name))
                : policy.getMessage(AccountPolicy.TYPE_USERNAME, policy.validateUsername(name)));
        hasError |= EmailSignUpActivity.showFieldError(mPassword,
                policy.getMessage(AccountPolicy.TYPE_PASSWORD, policy.validateSignInPassword(password)));
        if (hasError) return;

        mSignInButton.setEnabled(false);
        mProgress.setVisibility(View.VISIBLE);
        new SignInTask(byEmail).execute(name, password);
    }

    private class SignInTask extends AsyncTask<String, Void, Exception> {
        private final boolean mByEmail;

        SignInTask(boolean byEmail) {
            mByEmail = byEmail;
        }

        @Override
        protected Exception doInBackground(String... params) {
            try {
                String username = mByEmail ? ParseDao.getUserNameByEmail(params[0]) : params[0];
                ParseDao.userSignin(username, params[1]);
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (e == null) {
                ((User) ParseUser.getCurrentUser()).registerInstall();
                CoPhotoApplication.gotoHome(SignInActivity.this, true);
                return;
            }
            Dlog.e(CLASS_NAME + ".SignInTask", "Exception: " + e.getMessage(), DEBUG_THIS);
            mProgress.setVisibility(View.GONE);
            mSignInButton.setEnabled(true);
            Utils.showErrorMsgDialog(SignInActivity.this, e.getMessage());
        }
    }
}
