package com.mivavan.soundrecorder.cloud.googleDrive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.ui.settings.CloudSettingsFragment;
import com.mivavan.soundrecorder.util.EventBusUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.l;
import com.google.android.gms.drive.b_2;
import com.google.android.gms.drive.g;
import com.google.android.gms.drive.j;

/**
 * Process-wide singleton that owns one client, built in the constructor, and registers itself for
 * that client's connection callbacks.
 */
public class GoogleDrive implements f.b_2, f.c_2 {
    private static GoogleDrive instance;
    private f mGoogleApiClient;
    private Context mContext;

    private GoogleDrive(Context context) {
        this.mContext = context;
        buildApiClient();
    }

    private void buildApiClient() {
        LogUtil.i("buildApiClient");
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.a_2(GoogleSignInOptions.p)
                .a(b_2.e)
                .b()
                .a();
        mGoogleApiClient = new f.a_2(mContext)
                .a((a_2) b_2.f)
                .a(c.c.b.b.a.a.a_2.e, signInOptions)
                .a((f.b_2) this)
                .a((f.c_2) this)
                .a();
    }

    /**
     * This is not synchronized. The first caller's Context is kept in the static instance, and
     * contexts passed by later callers are ignored.
     */
    public static GoogleDrive get(Context context) {
        if (instance == null) {
            instance = new GoogleDrive(context);
        }
        return instance;
    }

    /**
     * Returns true only for a non-null result whose f() is true and that carries an account. In
     * that case it stores acc.s(), calls a(2) and posts state 1. On any other outcome nothing is
     * stored and false is returned.
     */
    private boolean handleSignInResult(com.google.android.gms.auth.api.signin.b_2 googleSignInResult) {
        if (googleSignInResult != null && googleSignInResult.f()) {
            GoogleSignInAccount acc = googleSignInResult.a();
            if (acc != null) {
                Settings.setGoogleAccount(mContext, acc.s());
                mGoogleApiClient.a(2);
                LogUtil.i("Signed in successfully email: %s", Settings.getGoogleAccount(mContext));
                EventBusUtil.get().post(new SignInStateChanged(1), mContext);
                return true;
            }
        }
        LogUtil.i("Sign in fail, %s", googleSignInResult == null ? "null result" : googleSignInResult.b());
        return false;
    }

    public f getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Only request code 100, the one signIn starts with, is handled here; any other code returns
     * false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 100:
                com.google.android.gms.auth.api.signin.b_2 result = c.c.b.b.a.a.a_2.f.a(data);
                return handleSignInResult(result);
        }
        return false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        LogUtil.i("On connected");
        // A pending sign-out takes precedence, so drive preferences and pending requests are
        // skipped on this connection.
        if (Settings.GoogleApiClient.hasPendingSignOutRequest(mContext)) {
            signOut();
            Settings.GoogleApiClient.setPendingSignOutRequest(mContext, false);
        } else {
            updateDrivePreferences();
            GoogleDriveService.invokePendingRequest(mContext);
        }
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.b_2 connectionResult) {
        LogUtil.e("onConnectionFailed message: %s, has solution %s", connectionResult.r(), connectionResult.t());
    }

    @Override
    public void onConnectionSuspended(int i) {
        LogUtil.e("onConnectionSuspended");
    }

    public void signIn(CloudSettingsFragment cloudSettingsFragment) {
        LogUtil.i("Sign in");
        // Request code 100 must match the case in onActivityResult.
        cloudSettingsFragment.startActivityForResult(c.c.b.b.a.a.a_2.f.a(mGoogleApiClient), 100);
    }

    public void signOut() {
        // When g() is false the sign-out is deferred: the flag is stored, and onConnected
        // completes the sign-out later.
        if (mGoogleApiClient.g()) {
            c.c.b.b.a.a.a_2.f.c(mGoogleApiClient).a(new l<Status>() {
                @Override
                public void onResult(Status status) {
                    LogUtil.i("Signed out");
                    // The account and cloud folder are cleared only once the result arrives; then
                    // state 2 is posted.
                    Settings.clearGoogleAccount(mContext);
                    Settings.clearCloudFolder(mContext);
                    EventBusUtil.get().post(new SignInStateChanged(2), mContext);
                }
            });
        } else {
            Settings.GoogleApiClient.setPendingSignOutRequest(mContext, true);
            mGoogleApiClient.a(2);
        }
    }

    public void updateDrivePreferences() {
        // Preferences are pushed only when g() is true; otherwise a(2) is called, and onConnected
        // reaches this method again.
        if (mGoogleApiClient != null && mGoogleApiClient.g()) {
            b_2.h.a(mGoogleApiClient)
                    .a(new l<g.a_2>() {
                        @Override
                        public void onResult(g.a_2 drivePreferencesResult) {
                            if (drivePreferencesResult.b().s()) {
                                j drivePreferences = drivePreferencesResult.j();
                                // 257: charging only, 256: any battery state
                                drivePreferences.m(Settings.isGoogleDriveChargingOnly(mContext) ?
                                        257 : 256);
                                drivePreferences.a(Settings.isGoogleDriveRoaming(mContext));
                                // 2: wifi only, 1: any network
                                drivePreferences.l(Settings.isGoogleDriveWifiOnly(mContext) ?
                                        2 : 1);
                                // The same local object is written back and then logged, so the
                                // log shows what was sent, not a fresh read.
                                b_2.h.a(mGoogleApiClient, drivePreferences);
                                LogUtil.i("Update DrivePreferencesApi successful" +
                                                "\nChargingOnly %s" +
                                                "\nRoaming %s" +
                                                "\nWifiOnly %s",
                                        drivePreferences.o() == 257,
                                        drivePreferences.n(),
                                        drivePreferences.m() == 2);
                            } else {
                                LogUtil.e("Error when get DrivePreferencesApi");
                            }
                        }
                    });
        } else {
            LogUtil.e("Can not update DrivePreferences. GoogleApiClient is not connected");
            mGoogleApiClient.a(2);
        }

    }

    /**
     * Returns true only when the result was already available and handled synchronously. False
     * means handleSignInResult runs later in the callback, so the return value is not the sign-in
     * outcome.
     */
    public boolean verifySignIn() {
        com.google.android.gms.common.api.g<com.google.android.gms.auth.api.signin.b_2> opr =
                c.c.b.b.a.a.a_2.f.d(mGoogleApiClient);
        if (opr.c()) {
            // If the user's cached credentials are valid, the pending result is already done
            // and the sign-in result is available instantly.
            LogUtil.i("Got cached sign-in");
            com.google.android.gms.auth.api.signin.b_2 result = opr.b();
            handleSignInResult(result);
            return true;
        } else {
            // Otherwise wait asynchronously for a silent sign-in attempt.
            LogUtil.i("Not have cached sign-in");
            opr.a(new l<com.google.android.gms.auth.api.signin.b_2>() {
                @Override
                public void onResult(com.google.android.gms.auth.api.signin.b_2 googleSignInResult) {
                    handleSignInResult(googleSignInResult);
                }
            });
            return false;
        }
    }


    /**
     * The only states posted in this class are 1 after a successful sign-in and 2 after sign-out.
     */
    public static class SignInStateChanged {
        public int state;

        public SignInStateChanged(int state) {
            this.state = state;
        }
    }
}
