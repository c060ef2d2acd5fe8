/*
 * Runs the app's entry screen, where a person signs up or in by Facebook, Twitter, email, guest
 * login or an existing account. onCreate sends a returning registered user straight home, then
 * wires every button to onClick. onClick does nothing but show a dialog while offline. Facebook
 * and Twitter logins finish asynchronously: results come back as events on the shared social media
 * bus, which this activity listens to only between onResume and onStop. While a login runs, a
 * dimming overlay fades in and all five buttons are disabled; a failure, or a return to this
 * screen, undoes both.
 */
package com.quaratec.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.User;
import com.quaratec.events.ParseFacebookLoginEvent;
import com.quaratec.events.ParseTwitterLoginEvent;
import com.quaratec.utility.ConnectionUtils;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.SocialMediaUtils;
import com.quaratec.utility.Utils;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

public class LandingActivity extends AppCompatActivity implements View.OnClickListener
{

    /**
     * Passed as the last argument to Dlog calls to switch this class's log output on or off.
     */
    public static final boolean DEBUG_CLASS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = LandingActivity.class.getSimpleName();
    private ImageButton mIbFacebook, mIbTwitter, mIbEmail;
    private Button mBtnGuest, mBtnSignIn;
    private SocialMediaUtils mSocialMediaUtils;
    /**
     * Keeps bus registration paired: set only by onResume after registering and cleared by onStop,
     * so each unregister matches one register.
     */
    private boolean mSocialBusRegistered = false;
    private AlphaAnimation mProgressOverlayFadeIn;
    private AlphaAnimation mProgressOverlayFadeOut;
    private RelativeLayout mRlProgressOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utils.trackThisActivityWithGA(this);
        setContentView(R.layout.activity_landing);

        // Check if the User object is available and thus already logged in.
        User currentUser = (User) ParseUser.getCurrentUser();

        // Only skip to the home activity if the user object is available, the user has been registered
        // to have a user name and it is not new
        if (currentUser != null)
        {
            // A user counts as registered once this flag is true, which goHomeOrRegister also
            // checks before skipping the user name screen.
            boolean registered = currentUser.getBoolean("registered");

            if (!currentUser.isNew() && registered)
            {
                User.recordNewSession();
                // The rest of onCreate still runs after this call.
                CoPhotoApplication.gotoHome(this, true);
            }
        }

        // Login results do not come back through this object; they arrive as events handled by
        // onFacebookLogin and onTwitterLogin.
        mSocialMediaUtils = SocialMediaUtils.getInstance(this, null);

        ImageView ivBackground = (ImageView) findViewById(R.id.landing_iv_background);
        Glide.with(this).load(R.drawable.background).into(ivBackground);

        ImageView ivLogo = (ImageView) findViewById(R.id.landing_iv_app_title_logo);
        Drawable primaryLogo = ContextCompat.getDrawable(this, R.drawable.logo);
        Glide.with(this).load("").placeholder(primaryLogo).into(ivLogo);
        primaryLogo.setCallback(null);

        mRlProgressOverlay = (RelativeLayout) findViewById(R.id.landing_rl_dimming_loading_overlay);
        // Both fades run over 300 on the same overlay, from 0 to 1 opacity and back; they are
        // built once here and reused for every show and hide.
        mProgressOverlayFadeIn = Utils.setupFadeAnimation(300, 0f, 1f, mRlProgressOverlay);
        mProgressOverlayFadeOut = Utils.setupFadeAnimation(300, 1f, 0f, mRlProgressOverlay);
        hideDimmingOverlay();

        mIbFacebook = (ImageButton) findViewById(R.id.landing_btn_facebook);
        mIbTwitter = (ImageButton) findViewById(R.id.landing_btn_twitter);
        mIbEmail = (ImageButton) findViewById(R.id.landing_btn_email);
        mBtnGuest = (Button) findViewById(R.id.landing_btn_guest);
        // A null transformation shows the button text as written, without the capitalisation
        // buttons may apply by default.
        mBtnGuest.setTransformationMethod(null);
        mBtnSignIn = (Button) findViewById(R.id.landing_btn_sign_in);
        mBtnSignIn.setTransformationMethod(null);
        SpannableStringBuilder signInText = new SpannableStringBuilder(getString(R.string.landing_btn_sign_in_already_member));
        signInText.append("   ");
        // The bold span starts after the three spaces. For example, with a 14-character first
        // string and a 7-character second one, bold covers characters 17 to 24.
        // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge out of the bold.
        int startBoldPosition = signInText.length();
        signInText.append(getString(R.string.landing_btn_sign_in_sign_in));
        int endBoldPosition = signInText.length();
        signInText.setSpan(new StyleSpan(Typeface.BOLD), startBoldPosition, endBoldPosition,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mBtnSignIn.setText(signInText);

        mIbFacebook.setOnClickListener(this);
        mIbTwitter.setOnClickListener(this);
        mIbEmail.setOnClickListener(this);
        mBtnGuest.setOnClickListener(this);
        mBtnSignIn.setOnClickListener(this);
    }


    @Override
    public void onClick(View v)
    {
        // Any button pressed while offline only shows the no-internet dialog, so no overlay or
        // disabled buttons are left behind.
        if (ConnectionUtils.isConnectedToInternet(LandingActivity.this))
        {

            switch (v.getId())
            {
                case R.id.landing_btn_facebook:
                    facebookSignUp();
                    break;

                case R.id.landing_btn_twitter:
                    twitterSignUp();
                    break;

                case R.id.landing_btn_email:
                    Utils.trackThisEventWithGA(LandingActivity.this, getString(R.string.ga_category_landing_activity),
                            getString(R.string.ga_action_click), getString(R.string.ga_label_email_sign_up));
                    // The overlay stays up while the email screen is open; onResume fades it out
                    // when this screen returns.
                    showDimmingOverlay();
                    CoPhotoApplication.startEmailSignUpActivity(LandingActivity.this);
                    break;

                case R.id.landing_btn_guest:
                    Utils.trackThisEventWithGA(LandingActivity.this, getString(R.string.ga_category_landing_activity),
                            getString(R.string.ga_action_click), getString(R.string.ga_label_guest_sign_in));
                    toggleButtonsEnabled(false);
                    showDimmingOverlay();
                    // The login is asynchronous, so the buttons stay disabled until done runs,
                    // which keeps a second tap from starting a second login.
                    ParseAnonymousUtils.logIn(new LogInCallback()
                    {

                        @Override
                        public void done(ParseUser user, ParseException e)
                        {
                            // A failed login undoes the overlay and the disabled buttons and says
                            // why, as the social logins do; home opens only for a logged-in guest.
                            if (e != null)
                            {
                                hideDimmingOverlay();
                                toggleButtonsEnabled(true);
                                Utils.showErrorMsgDialog(LandingActivity.this, e.getMessage());
                                return;
                            }
                            CoPhotoApplication.gotoHome(LandingActivity.this, false);
                        }
                    });
                    break;

                case R.id.landing_btn_sign_in:
                    Utils.trackThisEventWithGA(LandingActivity.this, getString(R.string.ga_category_landing_activity),
                            getString(R.string.ga_action_click), getString(R.string.ga_label_sign_in));
                    // No overlay is shown here, unlike email sign-up.
                    CoPhotoApplication.startSignInActivity(LandingActivity.this);
                    break;

                default:
                    break;
            }
        }
        else
        {
            Utils.showNoInternetDialog(LandingActivity.this);
        }

    }


    private void showDimmingOverlay()
    {
        // Both checks let this run safely before onCreate has built the overlay or its animation.
        if (mRlProgressOverlay != null)
        {
            if (mProgressOverlayFadeIn != null) mRlProgressOverlay.startAnimation(mProgressOverlayFadeIn);
        }
    }

    private void hideDimmingOverlay()
    {
        if (mRlProgressOverlay != null)
        {
            if (mProgressOverlayFadeOut != null) mRlProgressOverlay.startAnimation(mProgressOverlayFadeOut);
        }
    }

    private void toggleButtonsEnabled(boolean enabled)
    {
        if (mIbFacebook != null) mIbFacebook.setEnabled(enabled);
        if (mIbTwitter != null) mIbTwitter.setEnabled(enabled);
        if (mIbEmail != null) mIbEmail.setEnabled(enabled);
        if (mBtnGuest != null) mBtnGuest.setEnabled(enabled);
        if (mBtnSignIn != null) mBtnSignIn.setEnabled(enabled);
    }

    private void facebookSignUp()
    {
        showDimmingOverlay();
        Utils.trackThisEventWithGA(this, getString(R.string.ga_category_landing_activity),
                getString(R.string.ga_action_click), getString(R.string.ga_label_facebook_sign_up));

        Dlog.d(CLASS_NAME + ".facebookSignIn()", "CALLED. Disabling buttons.", DEBUG_METHOD_CALLS);

        toggleButtonsEnabled(false);
        // A user still stored locally is logged out first, after its install is unregistered, so
        // the Facebook login starts without that account.
        User user = (User) User.getCurrentUser();
        if (user != null)
        {
            Dlog.w(CLASS_NAME, "User object available remove local object", DEBUG_CLASS);
            ((User) User.getCurrentUser()).unregisterInstall();
            User.logOut();
            // Try to login to Parse once again immediately afterwards.
            if (!SocialMediaUtils.isFacebookLinkedWithParse())
            {
                if (mSocialMediaUtils != null) mSocialMediaUtils.loginToParseWithFacebook(false);
            }
        }
        else if (mSocialMediaUtils != null)
        {
            mSocialMediaUtils.loginToParseWithFacebook(false);
        }
    }

    private void twitterSignUp()
    {
        showDimmingOverlay();
        Utils.trackThisEventWithGA(this, getString(R.string.ga_category_landing_activity),
                getString(R.string.ga_action_click), getString(R.string.ga_label_twitter_sign_up));

        // Handle a Twitter sign-up
        toggleButtonsEnabled(false);

        try
        {
            // A missing helper is turned into an exception so that it takes the same error path as
            // a failed Twitter login: a dialog, then the overlay hidden and the buttons enabled.
            if (mSocialMediaUtils == null) throw new Exception("Social Media Utils is null");
            mSocialMediaUtils.loginToParseWithTwitter();
        }
        catch (Exception e)
        {
            if (BuildConfig.DEBUG_MODE) e.printStackTrace();
            Utils.showErrorMsgDialog(LandingActivity.this,
                    "Sorry, we can't sign up with Twitter right now. Please press the email button to sign up with email.");
            hideDimmingOverlay();
            toggleButtonsEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The same result is forwarded to the Twitter login button, Parse's Facebook helper and
        // the Facebook callback manager, because this screen may have started either social login.
        if (mSocialMediaUtils != null) mSocialMediaUtils.setTwitterLoginButtonResult(requestCode, resultCode, data);
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        if (mSocialMediaUtils != null && mSocialMediaUtils.getFacebookCallbackManager() != null)
            mSocialMediaUtils.getFacebookCallbackManager().onActivityResult(
                    requestCode, resultCode, data);
    }

    /**
     * A registered user who is not new goes home as at start; any other user is asked for a user
     * name first.
     */
    private void goHomeOrRegister(ParseUser user, String socialExtra)
    {
        // The cast requires the logged-in ParseUser to be a User.
        if (!user.isNew() && user.getBoolean("registered"))
        {
            ((User) user).registerInstall();
            CoPhotoApplication.gotoHome(this, true);
            return;
        }
        // Go to new screen asking for the user to register a user name.
        Intent registerIntent = new Intent(LandingActivity.this, UsernameSignUpActivity.class);
        // The extra's key tells the user name screen which social network the account came from;
        // its value is always true.
        registerIntent.putExtra(socialExtra, true);
        startActivity(registerIntent);
    }

    @Subscribe
    public void onFacebookLogin(ParseFacebookLoginEvent event)
    {
        // A success needs both no exception and a user; a missing user with no exception falls to
        // the generic message below.
        if (event.getException() == null && event.getParseUser() != null)
        {
            goHomeOrRegister(event.getParseUser(), UsernameSignUpActivity.EXTRA_FACEBOOK);
        }
        else
        {
            // There was an error logging in to parse with facebook. Hide the overlay and enable buttons
            hideDimmingOverlay();
            toggleButtonsEnabled(true);
            // The exception's own message is shown when there is one; otherwise a fixed message is
            // shown.
            if (event.getException() != null)
            {
                Utils.showErrorMsgDialog(LandingActivity.this, event.getException().getMessage());
            }
            else
            {
                Utils.showErrorMsgDialog(LandingActivity.this,
                        "Sorry, there was a problem creating an account for you.\n\nPlease try again later.");
            }
        }
    }

    /** Handles the result of a Twitter login to Parse. */
    @Subscribe
    public void onTwitterLogin(ParseTwitterLoginEvent event)
    {
        // Same rule as the Facebook handler: no exception and a non-null user lead on, anything
        // else re-enables the screen and shows an error.
        if (event.getException() == null && event.getParseUser() != null)
        {
            goHomeOrRegister(event.getParseUser(), UsernameSignUpActivity.EXTRA_TWITTER);
        }
        else
        {
            // There was an error logging in to parse with twitter. Hide the overlay and enable buttons
            hideDimmingOverlay();
            toggleButtonsEnabled(true);
            if (event.getException() != null)
            {
                Utils.showErrorMsgDialog(LandingActivity.this, event.getException().getMessage());
            }
            else
            {
                Utils.showErrorMsgDialog(LandingActivity.this,
                        "Sorry, there was a problem creating an account for you.\n\nPlease try again later.");
            }
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Events reach the two @Subscribe handlers only after this registration.
        if (!mSocialBusRegistered)
        {
            CoPhotoApplication.getSocialMediaBus().register(this);
            mSocialBusRegistered = true;
        }

        // Whatever overlay an earlier action left visible, such as one from email sign-up, is
        // faded out here, and the buttons are enabled on every resume.
        if (isOverlayShowing()) hideDimmingOverlay();

        toggleButtonsEnabled(true);
    }

    private boolean isOverlayShowing()
    {
        // Visibility alone decides this; the overlay's current opacity is not checked.
        return mRlProgressOverlay != null && mRlProgressOverlay.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (mSocialBusRegistered)
        {
            try
            {
                // Otto's unregister throws IllegalArgumentException for an object that is not
                // registered; it is caught so that onStop always finishes and clears the flag.
                CoPhotoApplication.getSocialMediaBus().unregister(this);
            }
            catch (IllegalArgumentException e)
            {
                if (BuildConfig.DEBUG_MODE) e.printStackTrace();
            }
            mSocialBusRegistered = false;
        }
    }

}
