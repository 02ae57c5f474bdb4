package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' GoogleSignInApi (play-services-auth). Sign-in answers with
 * the account that the Java system property stubs.google.account names; with none set, sign-in
 * fails with status 4 (SIGN_IN_REQUIRED). The sign-in Intent opens no screen here: whoever hands a
 * result back to the caller gets that answer from getSignInResultFromIntent.
 */
public class GoogleSignInApi {

    private static GoogleSignInResult answer() {
        String email = System.getProperty("stubs.google.account");
        if (email == null || email.isEmpty()) {
            return new GoogleSignInResult(null, new Status(4));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(email), new Status(0));
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return data == null ? null : answer();
    }

    /** A cached sign-in is done at once; without an account the failure comes to the callback. */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInResult result = answer();
        return new OptionalPendingResult<>(result, result.isSuccess());
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }
}
