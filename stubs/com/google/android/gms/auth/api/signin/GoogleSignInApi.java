package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' GoogleSignInApi (play-services-auth). The sign-in Intent
 * opens Google's sign-in screen (here the host answers it): its result names the account chosen
 * there, or carries none when the user cancelled. That account stays signed in, so a silent
 * sign-in gives it, until signOut; without one, silent sign-in fails with status 4
 * (SIGN_IN_REQUIRED).
 */
public class GoogleSignInApi {
    /** The sign-in screen's action, and the extra of its result that names the account. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT = "authAccount";

    private static volatile String signedIn;

    private static GoogleSignInResult answer(String email, int failure) {
        if (email == null || email.isEmpty()) {
            return new GoogleSignInResult(null, new Status(failure));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(email), new Status(0));
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /** The screen's answer: the account it signed in, else status 12501 (SIGN_IN_CANCELLED). */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        GoogleSignInResult result = answer(data.getStringExtra(EXTRA_ACCOUNT), 12501);
        if (result.isSuccess()) {
            signedIn = result.getSignInAccount().getEmail();
        }
        return result;
    }

    /** A signed-in account is done at once; without one the failure comes to the callback. */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInResult result = answer(signedIn, 4);
        return new OptionalPendingResult<>(result, result.isSuccess());
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        signedIn = null;
        return new PendingResult<>(new Status(0));
    }
}
