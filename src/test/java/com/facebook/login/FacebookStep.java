package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import java.util.Arrays;
import java.util.Date;

/**
 * Test-only: Facebook itself is not rebuilt. Its own step, the login in FacebookActivity, is given
 * as the result that activity returns: a token for this Facebook account.
 */
public class FacebookStep {

    public static Intent result(String facebookId) {
        AccessToken token = new AccessToken("token-" + facebookId, FacebookSdk.getApplicationId(), facebookId,
                Arrays.asList("public_profile", "email"), null, AccessTokenSource.WEB_VIEW,
                new Date(System.currentTimeMillis() + 86400000L), new Date());
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(null, token));
    }
}
