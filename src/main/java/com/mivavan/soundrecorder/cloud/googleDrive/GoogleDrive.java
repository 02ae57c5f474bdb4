/*
 * Keeps one Google API client for the process, covering Drive file access and Google sign-in, and
 * handles sign-in, sign-out and Drive upload preferences through it. signIn starts a sign-in
 * intent with request code 100. The result comes back through onActivityResult, which stores the
 * account email, connects the client and posts a SignInStateChanged event with state 1. Each
 * successful connection ends in onConnected, which either finishes a deferred sign-out or pushes
 * upload preferences and asks GoogleDriveService to run stored upload and rename requests.
 * Sign-out and preference updates that find the client disconnected call connect(2) and let
 * onConnected carry on.
 */
package com.mivavan.soundrecorder.cloud.googleDrive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.ui.settings.CloudSettingsFragment;
import com.mivavan.soundrecorder.util.EventBusUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DrivePreferencesApi;
import com.google.android.gms.drive.FileUploadPreferences;

public class GoogleDrive implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Created on the first get call and never replaced, so it keeps the context passed that first
     * time.
     */
    private static GoogleDrive instance;
    /**
     * Built once in the constructor and shared by signIn, signOut, verifySignIn,
     * updateDrivePreferences and GoogleDriveService.
     */
    private GoogleApiClient mGoogleApiClient;
    private Context mContext;

    private GoogleDrive(Context context) {
        this.mContext = context;
        buildApiClient();
    }

    private void buildApiClient() {
        LogUtil.i("buildApiClient");
        // Sign-in asks for Drive file scope and the email address; handleSignInResult stores that
        // email in Settings.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .requestEmail()
                .build();
        // This object registers itself for both connection callbacks, so every connect(2) on this
        // client ends in onConnected or onConnectionFailed here.
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(Drive.API)
                .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Creates the instance lazily without synchronization; later calls ignore their context
     * argument and return the first instance.
     */
    public static GoogleDrive get(Context context) {
        if (instance == null) {
            instance = new GoogleDrive(context);
        }
        return instance;
    }

    /**
     * Returns true only for a non-null result whose isSuccess() is true and that carries an account. In
     * that case it stores acc.getEmail(), calls connect(2) and posts state 1. On any other outcome nothing is
     * stored and false is returned.
     */
    private boolean handleSignInResult(GoogleSignInResult googleSignInResult) {
        if (googleSignInResult != null && googleSignInResult.isSuccess()) {
            GoogleSignInAccount acc = googleSignInResult.getSignInAccount();
            if (acc != null) {
                Settings.setGoogleAccount(mContext, acc.getEmail());
                // Connecting here leads to onConnected, which then pushes preferences and starts
                // any pending requests.
                mGoogleApiClient.connect(2);
                LogUtil.i("Signed in successfully email: %s", Settings.getGoogleAccount(mContext));
                EventBusUtil.get().post(new SignInStateChanged(1), mContext);
                return true;
            }
        }
        LogUtil.i("Sign in fail, %s", googleSignInResult == null ? "null result" : googleSignInResult.getStatus());
        return false;
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Only request code 100, the code used by signIn, is handled, and it returns
     * handleSignInResult's answer; any other code returns false without reading data.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 100:
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                return handleSignInResult(result);
        }
        return false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        LogUtil.i("On connected");
        // A sign-out requested while disconnected is finished here in place of the normal work.
        // The flag is cleared right after signOut is called, before its result callback runs.
        if (Settings.GoogleApiClient.hasPendingSignOutRequest(mContext)) {
            signOut();
            Settings.GoogleApiClient.setPendingSignOutRequest(mContext, false);
        } else {
            updateDrivePreferences();
            GoogleDriveService.invokePendingRequest(mContext);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logged; no resolution is started, so the client connects again only when some later
        // code calls connect(2).
        LogUtil.e("onConnectionFailed message: %s, has solution %s", connectionResult.getErrorMessage(), connectionResult.hasResolution());
    }

    @Override
    public void onConnectionSuspended(int i) {
        LogUtil.e("onConnectionSuspended");
    }

    /**
     * The result goes to the fragment's onActivityResult with code 100, and the account is stored
     * only if it is passed on to onActivityResult here.
     */
    public void signIn(CloudSettingsFragment cloudSettingsFragment) {
        LogUtil.i("Sign in");
        cloudSettingsFragment.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), 100);
    }

    public void signOut() {
        // When isConnected() is false the sign-out is deferred: the flag is stored, and onConnected
        // completes the sign-out later.
        if (mGoogleApiClient.isConnected()) {
            // The account email and cloud folder id are cleared only once the sign-out result
            // arrives, and then state 2 is posted; the callback does not check whether the status
            // was a success.
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    LogUtil.i("Signed out");
                    Settings.clearGoogleAccount(mContext);
                    Settings.clearCloudFolder(mContext);
                    EventBusUtil.get().post(new SignInStateChanged(2), mContext);
                }
            });
        } else {
            Settings.GoogleApiClient.setPendingSignOutRequest(mContext, true);
            mGoogleApiClient.connect(2);
        }
    }

    public void updateDrivePreferences() {
        // Preferences are pushed only when isConnected() is true; otherwise connect(2) is called, and onConnected
        // reaches this method again.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Reads the current upload preferences, changes three of them from Settings and writes
            // them back.
            Drive.DrivePreferencesApi.getFileUploadPreferences(mGoogleApiClient)
                    .setResultCallback(new ResultCallback<DrivePreferencesApi.FileUploadPreferencesResult>() {
                        @Override
                        public void onResult(DrivePreferencesApi.FileUploadPreferencesResult drivePreferencesResult) {
                            if (drivePreferencesResult.getStatus().isSuccess()) {
                                FileUploadPreferences drivePreferences = drivePreferencesResult.getFileUploadPreferences();
                                // 257: charging only, 256: any battery state
                                drivePreferences.setBatteryUsagePreference(Settings.isGoogleDriveChargingOnly(mContext) ?
                                        257 : 256);
                                drivePreferences.setRoamingAllowed(Settings.isGoogleDriveRoaming(mContext));
                                // 2: wifi only, 1: any network
                                drivePreferences.setNetworkTypePreference(Settings.isGoogleDriveWifiOnly(mContext) ?
                                        2 : 1);
                                // The write is neither awaited nor checked, so the log below shows
                                // the values set on the local object, not a confirmed save.
                                Drive.DrivePreferencesApi.setFileUploadPreferences(mGoogleApiClient, drivePreferences);
                                LogUtil.i("Update DrivePreferencesApi successful" +
                                                "\nChargingOnly %s" +
                                                "\nRoaming %s" +
                                                "\nWifiOnly %s",
                                        drivePreferences.getBatteryUsagePreference() == 257,
                                        drivePreferences.isRoamingAllowed(),
                                        drivePreferences.getNetworkTypePreference() == 2);
                            } else {
                                LogUtil.e("Error when get DrivePreferencesApi");
                            }
                        }
                    });
        } else {
            LogUtil.e("Can not update DrivePreferences. GoogleApiClient is not connected");
            mGoogleApiClient.connect(2);
        }

    }

    /**
     * Returns true when a cached result was ready at once, even if that result was a failed
     * sign-in. False means the silent attempt goes on and handleSignInResult runs later in the
     * callback. Success shows up through the stored email and the state-1 event, not through this
     * return value.
     */
    public boolean verifySignIn() {
        OptionalPendingResult<GoogleSignInResult> opr =
                Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        if (opr.isDone()) {
            // If the user's cached credentials are valid, the pending result is already done
            // and the sign-in result is available instantly.
            LogUtil.i("Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
            return true;
        } else {
            // Otherwise wait asynchronously for a silent sign-in attempt.
            LogUtil.i("Not have cached sign-in");
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    handleSignInResult(googleSignInResult);
                }
            });
            return false;
        }
    }


    /**
     * Posted through EventBusUtil: state 1 after a successful sign-in, state 2 after sign-out
     * completes.
     */
    public static class SignInStateChanged {
        public int state;

        public SignInStateChanged(int state) {
            this.state = state;
        }
    }
}
