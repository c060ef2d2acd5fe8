package com.quaratec.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quaratec.R;
import com.quaratec.parse.ParseDao;
import com.quaratec.utility.AccountPolicy;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.parse.ParseUser;

import java.util.UUID;

/**
 * After a Facebook or Twitter login the new user picks a user name (and gives an email when the
 * network gave none). The account gets a random password, since the user signs in through the
 * social network.
 */
public class UsernameSignUpActivity extends AppCompatActivity {
    public static final String CLASS_NAME = UsernameSignUpActivity.class.getSimpleName();
    public static final boolean DEBUG_THIS = false;

    public static final String EXTRA_FACEBOOK = "facebook";
    public static final String EXTRA_TWITTER = "twitter";

    private EditText mUsername;
    private EditText mEmail;
    private View mSignUpButton;
    private View mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.trackThisActivityWithGA(this);
        setContentView(R.layout.activity_username_sign_up);

        TextView intro = (TextView) findViewById(R.id.username_sign_up_tv_intro);
        intro.setText(getIntent().getBooleanExtra(EXTRA_TWITTER, false)
                ? R.string.username_sign_up_intro_twitter : R.string.username_sign_up_intro_facebook);
        mUsername = (EditText) findViewById(R.id.username_sign_up_et_username);
        mEmail = (EditText) findViewById(R.id.username_sign_up_et_email);
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null && user.getEmail() != null) mEmail.setText(user.getEmail());
        mProgress = findViewById(R.id.username_sign_up_progress);
        mSignUpButton = findViewById(R.id.username_sign_up_btn_sign_up);
        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
    }

    private void signUp() {
        String username = mUsername.getText().toString().trim();
        String email = mEmail.getText().toString().trim();
        String password = UUID.randomUUID().toString();

        AccountPolicy policy = new AccountPolicy(this, username, email, password);
        boolean hasError = EmailSignUpActivity.showFieldError(mUsername,
                policy.getMessage(AccountPolicy.TYPE_USERNAME, policy.validateUsername(username)));
        hasError |= EmailSignUpActivity.showFieldError(mEmail,
                policy.getMessage(AccountPolicy.TYPE_EMAIL, policy.validateEmail(email)));
        if (hasError || !policy.isValid(this)) return;

        mSignUpButton.setEnabled(false);
        mProgress.setVisibility(View.VISIBLE);
        new SocialSignUpTask().execute(username, email, password);
    }

    private class SocialSignUpTask extends AsyncTask<String, Void, Exception> {
        @Override
        protected Exception doInBackground(String... params) {
            try {
                ParseUser user = ParseUser.getCurrentUser();
                String name = user != null && user.getString("name") != null ? user.getString("name") : params[0];
                ParseDao.userSocialSignup(params[0], params[2], params[1], name, null);
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (e == null) {
                EmailSignUpActivity.finishRegistration(UsernameSignUpActivity.this);
                return;
            }
            Dlog.e(CLASS_NAME + ".SocialSignUpTask", "Exception: " + e.getMessage(), DEBUG_THIS);
            mProgress.setVisibility(View.GONE);
            mSignUpButton.setEnabled(true);
            EmailSignUpActivity.showSignUpError(UsernameSignUpActivity.this, mUsername, mEmail, e);
        }
    }
}
