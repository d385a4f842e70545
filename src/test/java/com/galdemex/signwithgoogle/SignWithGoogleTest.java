/*
 * Checks SignWithGoogleManager inside Robolectric. HostActivity keeps each IntentSender launch;
 * finishScreen() then builds the SignInScreen activity that launch targets and dispatches its
 * result back under the same who and request code, as Android would. The screen's result comes
 * from SignInScreen's static idToken and status, which are reset before each test together with a
 * sign-out, so no account carries over. Every client added through addClient hears each login
 * result, recorded in heard as "status text". The last test drives MActivityResultObserver alone
 * against a hand-made ActivityResultRegistry.
 */
package com.galdemex.signwithgoogle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;

import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInScreen;
import com.google.android.gms.common.api.CommonStatusCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

/** Sign-in through the stand-in's screen, One Tap at init, logout, the result observer. */
@RunWith(RobolectricTestRunner.class)
public class SignWithGoogleTest {
    /**
     * Each result the manager reports, as status and text joined by a space.
     */
    private final List<String> heard = new ArrayList<>();
    private final ILoginResult client = (status, s) -> heard.add(status + " " + s);
    private ActivityController<HostActivity> controller;
    private HostActivity activity;

    /** Keeps the IntentSender launches that Robolectric's framework drops. */
    public static class HostActivity extends Activity {
        /**
         * Null and 0 until a launch; finishScreen reads all three.
         */
        IntentSender sender;
        String who;
        int requestCode;

        @Override
        public void startIntentSenderForResultInner(IntentSender intent, String who, int requestCode,
                Intent fillInIntent, int flagsMask, int flagsValues, Bundle options) {
            // Kept instead of launched, so a test can finish the launched screen itself.
            this.sender = intent;
            this.who = who;
            this.requestCode = requestCode;
        }
    }

    @Before
    public void freshStart() throws Exception {
        // SignInScreen's results are static and must be reset; the sign-out clears any account
        // left by a previous test.
        SignInScreen.idToken = null;
        SignInScreen.status = CommonStatusCodes.CANCELED;
        Identity.getSignInClient(Robolectric.buildActivity(Activity.class).get()).signOut();
        newStart();
    }

    /** A new start of the game: a new activity and no SignWithGoogleManager yet. */
    private void newStart() throws Exception {
        Field instance = SignWithGoogleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // setup() brings the activity to resumed before init receives it.
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        SignWithGoogleManager.getInstance().init(activity);
        SignWithGoogleManager.getInstance().addClient(client);
        // Runs what init posted, including a launch when an account has signed in before.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment loginFragment() {
        // Looked up by the tag under which the manager adds its fragment.
        return activity.getFragmentManager().findFragmentByTag("signwithgoogle");
    }

    /** Opens the screen the fragment launched and hands its result back, as Android does. */
    private void finishScreen() {
        // Needs a launch to have happened, otherwise sender is null.
        Intent screenIntent = shadowOf(((RoboIntentSender) activity.sender).getPendingIntent()).getSavedIntent();
        assertEquals(SignInScreen.class.getName(), screenIntent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SignInScreen.class, screenIntent).setup().get();
        // Hands the screen's result code and intent back under the launch's who and request code.
        shadowOf(activity).internalCallDispatchActivityResult(activity.who, activity.requestCode,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private void signIn(String idToken) {
        SignWithGoogleManager.getInstance().doLogin();
        // Lets the fragment make its launch before the screen's token is set.
        shadowOf(Looper.getMainLooper()).idle();
        SignInScreen.idToken = idToken;
        finishScreen();
    }

    @Test
    public void loginResultReachesEveryClient() throws Exception {
        List<String> other = new ArrayList<>();
        ILoginResult removed = (status, s) -> other.add(s);
        SignWithGoogleManager.getInstance().addClient(removed);
        // The removed client must not hear the result.
        SignWithGoogleManager.getInstance().removeClient(removed);
        SignWithGoogleManager.getInstance().addClient((status, s) -> other.add(status + " " + s));

        signIn("id-token-1");
        assertNotNull(loginFragment());
        // The fragment launches under request code 11110.
        assertEquals(11110, activity.requestCode);
        assertEquals(Collections.singletonList("0 id-token-1"), heard);
        assertEquals(Collections.singletonList("0 id-token-1"), other);

        // A null token with status CANCELED gives -1; a null token with status 7 gives -2, with
        // the status in the text.
        signIn(null);
        SignInScreen.status = 7;
        signIn(null);
        assertEquals(Arrays.asList("0 id-token-1", "-1 use cancelled", "-2 7: sign-in did not complete"), heard);

        // With no active network, the result is checked right after doLogin, without idling or
        // finishing a screen.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        SignWithGoogleManager.getInstance().doLogin();
        assertEquals("-2 7: sign-in did not complete", heard.get(3));
    }

    @Test
    public void loginRunsInTheActivityThatInitLastGot() {
        // The activity is re-created, e.g. on rotation, and the game starts sign-in with the new one.
        controller.destroy();
        // init with the new activity must replace the old one, since the launch is read from this
        // activity's saved sender.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        SignWithGoogleManager.getInstance().init(activity);
        signIn("id-token-1");
        assertEquals(Collections.singletonList("0 id-token-1"), heard);
    }

    @Test
    public void loginFragmentDropsForeignOrEmptyResults() {
        SignWithGoogleManager.getInstance().doLogin();
        shadowOf(Looper.getMainLooper()).idle();
        Intent data = new Intent().putExtra(SignInScreen.EXTRA_ID_TOKEN, "id-token-1");
        // Request code 42 is not the fragment's, and the next result carries no data; neither may
        // reach a client.
        shadowOf(activity).internalCallDispatchActivityResult(activity.who, 42, Activity.RESULT_OK, data);
        shadowOf(activity).internalCallDispatchActivityResult(activity.who, activity.requestCode, Activity.RESULT_OK, null);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void initOffersOneTapToAnAccountThatSignedIn() throws Exception {
        // No account has signed in yet, so init launched nothing.
        assertNull(activity.sender);
        signIn("id-token-1");

        newStart();
        // After a sign-in, init alone adds the fragment and launches under 11110, without doLogin.
        assertNotNull(loginFragment());
        assertEquals(11110, activity.requestCode);
        SignInScreen.idToken = "id-token-2";
        finishScreen();
        assertEquals(Arrays.asList("0 id-token-1", "0 id-token-2"), heard);
    }

    @Test
    public void logoutSignsOut() throws Exception {
        signIn("id-token-1");
        SignWithGoogleManager.getInstance().logout();

        newStart();
        // After logout, a new start neither adds the fragment nor launches.
        assertNull(loginFragment());
        assertNull(activity.sender);
    }

    @Test
    public void resultObserverLaunchesThroughTheRegistryWhileCreated() {
        List<Object> launched = new ArrayList<>();
        // onLaunch only records the request code and input, so the test can dispatch the result by
        // hand.
        ActivityResultRegistry registry = new ActivityResultRegistry() {
            @Override
            public <I, O> void onLaunch(int requestCode, ActivityResultContract<I, O> contract, I input, ActivityOptionsCompat options) {
                launched.add(requestCode);
                launched.add(input);
            }
        };
        List<ActivityResult> results = new ArrayList<>();
        MActivityResultObserver observer = new MActivityResultObserver(registry, "signin", result -> {
            results.add(result);
            return Unit.INSTANCE;
        });
        PendingIntent screen = PendingIntent.getActivity(activity, 0, new Intent(activity, SignInScreen.class), PendingIntent.FLAG_IMMUTABLE);
        IntentSenderRequest request = new IntentSenderRequest.Builder(screen).build();

        observer.launch(request);
        // Before onCreate nothing is registered, so the launch never reaches the registry.
        assertTrue(launched.isEmpty());

        // onCreate registers with the registry, so launches now pass through onLaunch.
        observer.onCreate(() -> null);
        observer.launch(request);
        assertSame(request, launched.get(1));
        Intent data = new Intent();
        // The recorded request code routes the result to the observer's callback, with the same
        // intent object.
        assertTrue(registry.dispatchResult((Integer) launched.get(0), Activity.RESULT_OK, data));
        assertEquals(Activity.RESULT_OK, results.get(0).getResultCode());
        assertSame(data, results.get(0).getData());

        observer.onDestroy(() -> null);
        // After onDestroy the registry has no callback for that code, so dispatchResult returns
        // false.
        assertFalse(registry.dispatchResult((Integer) launched.get(0), Activity.RESULT_OK, data));
    }
}
