/*
 * Runs Google Identity sign-in for an Activity and passes the outcome to every registered
 * ILoginResult. The first init builds the sign-in client and two requests, then starts a One Tap
 * check of already authorised accounts on the UI thread; doLogin opens the full account picker.
 * Both launch their pending intent through a LoginFragment added under the tag "signwithgoogle",
 * whose result returns to onResponse. onResponse extracts the Google ID token and reports 0 with
 * the token, -1 on cancel, or -2 with an error message; a One Tap failure is only logged.
 */
package com.galdemex.signwithgoogle;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.GetSignInIntentRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SignWithGoogleManager implements ILoginResponseCallback {

    /**
     * Passed to every LoginFragment; onResponse ignores any other request code.
     */
    private static final int LOGIN_REQ_CODE = 11110;
    private static final String TAG = "SignWithGoogle";

    private static SignWithGoogleManager instance;
    /**
     * Makes the client and request setup in init happen once per process.
     */
    private boolean initialized;
    private SignInClient oneTapClient;
    /**
     * The One Tap request: asks for an ID token for the server client, offers only accounts that
     * have already authorised this app, and may sign in automatically when one account matches.
     */
    private BeginSignInRequest signInRequest;
    /**
     * Request for the full account picker used by doLogin, which is not limited to accounts that
     * have already authorised.
     */
    private GetSignInIntentRequest signUpRequest;
    /**
     * Replaced on every init, so the newest Activity hosts later login fragments.
     */
    private WeakReference<Activity> activityWeakReference;
    private MActivityResultObserver activityResultObserver;

    private LoginFragment loginFragment;

    /**
     * Notified in the order added; a client added twice is called twice, and removeClient drops
     * one occurrence per call.
     */
    private List<ILoginResult> clients = new ArrayList<>();

    /**
     * Server client ID carried by both requests, so the ID token returned is issued for this
     * client.
     */
    private static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    public static SignWithGoogleManager getInstance(){
        if(instance == null){
            instance = new SignWithGoogleManager();
        }
        return instance;
    }

    SignWithGoogleManager(){

    }

    public void addClient(ILoginResult iLoginResult){
        this.clients.add(iLoginResult);
    }

    public void removeClient(ILoginResult iLoginResult){
        this.clients.remove(iLoginResult);
    }

    /**
     * Only the first call creates the client and runs One Tap; a later call, e.g. from a re-created
     * Activity, only makes that Activity the host of the login fragment.
     */
    public void init(Activity activity){
        activityWeakReference = new WeakReference<>(activity);
        if(initialized){
            return;
        }
        initialized = true;
        oneTapClient = Identity.getSignInClient(activity);

        signInRequest = BeginSignInRequest.builder()
                .setGoogleIdTokenRequestOptions(
                        BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                                .setSupported(true)
                                .setServerClientId(WEB_CLIENT_ID)
                                .setFilterByAuthorizedAccounts(true)
                                .build())
                .setAutoSelectEnabled(true)
                .build();

        signUpRequest = GetSignInIntentRequest.builder()
                .setServerClientId(WEB_CLIENT_ID)
                .build();

        // runOnUiThread runs the check at once when init is already on the UI thread, and
        // otherwise posts it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkLogin();
            }
        });
    }

    /**
     * Opens the full account picker; the result reaches onResponse through a LoginFragment added
     * to the host Activity. A failure to open it reaches the clients as -2.
     */
    public void doLogin(){
        // Needs init first, since oneTapClient is only created there.
        oneTapClient.getSignInIntent(signUpRequest)
                .addOnSuccessListener(new OnSuccessListener<PendingIntent>() {
                    @Override
                    public void onSuccess(PendingIntent pendingIntent) {
                        try {
                            // The fragment starts the pending intent in its own onCreate, and the
                            // back-stack entry under the same tag is what it pops when the result
                            // comes back.
                            loginFragment = new LoginFragment(SignWithGoogleManager.this, LOGIN_REQ_CODE, pendingIntent.getIntentSender());
                            // Any exception here, including a null Activity from the weak
                            // reference, is reported to the clients as -2.
                            FragmentTransaction ft = activityWeakReference.get().getFragmentManager().beginTransaction();
                            ft.add(loginFragment, "signwithgoogle");
                            ft.addToBackStack("signwithgoogle");
                            ft.commit();
                        } catch (Exception e) {
                            Log.d(TAG, "error " + e.getLocalizedMessage());
                            notifyClient(-2, e.getLocalizedMessage());
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, e.getLocalizedMessage());
                        notifyClient(-2, e.getLocalizedMessage());
                    }
                });
    }

    /**
     * Only signs out the client; no ILoginResult is notified.
     */
    public void logout(){
        oneTapClient.signOut();
    }

    /**
     * The listeners are bound to the Activity, so Play services drops them once that Activity
     * stops. When the check succeeds, the One Tap UI is launched the same way as in doLogin; when
     * it fails, for example because no authorised account exists, clients are not told.
     */
    private void checkLogin(){
        oneTapClient.beginSignIn(signInRequest)
                .addOnSuccessListener(activityWeakReference.get(), new OnSuccessListener<BeginSignInResult>() {
                    @Override
                    public void onSuccess(BeginSignInResult beginSignInResult) {
                        try {
                            loginFragment = new LoginFragment(SignWithGoogleManager.this, LOGIN_REQ_CODE, beginSignInResult.getPendingIntent().getIntentSender());
                            FragmentTransaction ft = activityWeakReference.get().getFragmentManager().beginTransaction();
                            ft.add(loginFragment, "signwithgoogle");
                            ft.addToBackStack("signwithgoogle");
                            ft.commit();
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                    }
                })
                .addOnFailureListener(activityWeakReference.get(), new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, e.getLocalizedMessage());
                    }
                });
    }

    /**
     * Calls each client on the calling thread with the status and the token or message.
     */
    private void notifyClient(int code, String message){
        for(ILoginResult client : clients){
            client.onLogined(code, message);
        }
    }

    @Override
    public void onResponse(int requestCode, Intent data) {
        switch (requestCode) {
            case LOGIN_REQ_CODE:
                try {
                    SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(data);
                    String idToken = credential.getGoogleIdToken();
                    // An exception thrown by a client while handling status 0 is caught and
                    // reported to every client as -2.
                    try {
                        notifyClient(0, idToken);
                    } catch (Exception e) {
                        Log.d(TAG, "TTTT " + e.getLocalizedMessage());
                        notifyClient(-2, e.getLocalizedMessage());
                    }
                } catch (ApiException e) {
                    Log.d(TAG, e.getStatusCode() + "," + e.getLocalizedMessage());
                    switch (e.getStatusCode()) {
                        case CommonStatusCodes.SIGN_IN_REQUIRED:
                            notifyClient(-2, e.getLocalizedMessage());
                            break;
                        case CommonStatusCodes.CANCELED:
                            notifyClient(-1, "use cancelled");
                            break;
                        default:
                            notifyClient(-2, e.getLocalizedMessage());
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }
}
