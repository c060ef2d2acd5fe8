package com.quaratec.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quaratec.R;
import com.quaratec.parse.ParseDao;
import com.quaratec.utility.AccountPolicy;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;

/**
 * Asks the server to email a password reset link.
 */
public class ForgotCredentialsActivity extends AppCompatActivity {
    public static final String CLASS_NAME = ForgotCredentialsActivity.class.getSimpleName();
    public static final boolean DEBUG_THIS = false;

    private EditText mEmail;
    private View mResetButton;
    private View mProgress;

    public static Intent getCallingIntent(Context context) {
        return new Intent(context, ForgotCredentialsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.trackThisActivityWithGA(this);
        setContentView(R.layout.activity_forgot_credentials);

        mEmail = (EditText) findViewById(R.id.forgot_credentials_et_email);
        mProgress = findViewById(R.id.forgot_credentials_progress);
        mResetButton = findViewById(R.id.forgot_credentials_btn_reset);
        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    private void resetPassword() {
        String email = mEmail.getText().toString().trim();
        AccountPolicy policy = new AccountPolicy(this, null, email, null);
        if (EmailSignUpActivity.showFieldError(mEmail,
                policy.getMessage(AccountPolicy.TYPE_EMAIL, policy.validateEmail(email)))) return;

        mResetButton.setEnabled(false);
        mProgress.setVisibility(View.VISIBLE);
        new ResetTask().execute(email);
    }

    private class ResetTask extends AsyncTask<String, Void, Exception> {
        @Override
        protected Exception doInBackground(String... params) {
            try {
                ParseDao.resetUserPassword(params[0]);
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            mProgress.setVisibility(View.GONE);
            mResetButton.setEnabled(true);
            if (e == null) {
                Toast.makeText(ForgotCredentialsActivity.this, R.string.forgot_credentials_sent, Toast.LENGTH_LONG).show();
                finish();
            } else {
                Dlog.e(CLASS_NAME + ".ResetTask", "Exception: " + e.getMessage(), DEBUG_THIS);
                Utils.showErrorMsgDialog(ForgotCredentialsActivity.this, e.getMessage());
            }
        }
    }
}
