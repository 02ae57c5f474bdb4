package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' GoogleSignInAccount (play-services-auth): the signed-in
 * account, known by its email.
 */
public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
