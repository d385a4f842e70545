// Stand-in for Google sign-in (com.google.android.gms.auth.api.identity), since these machines have
// no Google Play: only the members this project calls. Both sign-in paths give a PendingIntent for
// SignInScreen; One Tap limited to authorized accounts gives it only after a sign-in and before
// signOut, and the full sign-in needs a connected network.
package com.google.android.gms.auth.api.identity

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task

object Identity {
    @JvmStatic fun getSignInClient(activity: Activity) = SignInClient(activity)
}

class SignInClient internal constructor(private val context: Context) {
    private fun screen() = PendingIntent.getActivity(context, 0, Intent(context, SignInScreen::class.java),
        PendingIntent.FLAG_IMMUTABLE)

    /** Fails with NETWORK_ERROR while the device has no connected network. */
    fun getSignInIntent(request: GetSignInIntentRequest): Task<PendingIntent> =
        if (context.getSystemService(ConnectivityManager::class.java).activeNetworkInfo?.isConnected != true)
            Task.failed(ApiException(CommonStatusCodes.NETWORK_ERROR))
        else Task.of(screen())

    fun beginSignIn(request: BeginSignInRequest): Task<BeginSignInResult> =
        if (request.googleIdTokenRequestOptions.filterByAuthorizedAccounts && !signedIn)
            Task.failed(ApiException(CommonStatusCodes.SIGN_IN_REQUIRED))
        else Task.of(BeginSignInResult(screen()))

    fun signOut(): Task<Void?> {
        signedIn = false
        return Task.of(null)
    }

    /** Reads SignInScreen's result: the ID token it carries, or the status it carries. */
    @Throws(ApiException::class)
    fun getSignInCredentialFromIntent(data: Intent?): SignInCredential {
        val token = data?.getStringExtra(SignInScreen.EXTRA_ID_TOKEN)
            ?: throw ApiException(data?.getIntExtra(SignInScreen.EXTRA_STATUS, CommonStatusCodes.CANCELED) ?: CommonStatusCodes.CANCELED)
        signedIn = true
        return SignInCredential(token)
    }

    companion object {
        /** Whether an account has signed in on this device and not signed out since. */
        private var signedIn = false
    }
}

/**
 * The stand-in's sign-in screen. It shows nothing and finishes at once as its user would: signed in
 * with the account whose ID token the caller put in idToken, or, with none, backed out with status
 * (CANCELED unless the caller set another).
 */
class SignInScreen : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val token = idToken
        setResult(if (token != null) RESULT_OK else RESULT_CANCELED,
            Intent().putExtra(EXTRA_ID_TOKEN, token).putExtra(EXTRA_STATUS, status))
        finish()
    }

    companion object {
        const val EXTRA_ID_TOKEN = "idToken"
        const val EXTRA_STATUS = "status"
        @JvmField var idToken: String? = null
        @JvmField var status = CommonStatusCodes.CANCELED
    }
}

class SignInCredential(val googleIdToken: String)

class BeginSignInResult(val pendingIntent: PendingIntent)

// Each request class is its own builder: builder() makes one, the setters fill it, build() hands it
// over. Only what the stand-in reads is kept.
class GetSignInIntentRequest private constructor() {
    /**
     * The id is dropped: the token handed back is whatever SignInScreen.idToken holds, while
     * Google issues its ID token for this server client id.
     */
    fun setServerClientId(serverClientId: String) = this
    fun build() = this

    companion object {
        @JvmStatic fun builder() = GetSignInIntentRequest()
    }
}

class BeginSignInRequest private constructor() {
    lateinit var googleIdTokenRequestOptions: GoogleIdTokenRequestOptions
        private set
    fun setGoogleIdTokenRequestOptions(options: GoogleIdTokenRequestOptions) = apply { googleIdTokenRequestOptions = options }
    /**
     * Ignored here; Google signs in without a tap when this is set and only one account fits.
     */
    fun setAutoSelectEnabled(enabled: Boolean) = this
    fun build() = this

    class GoogleIdTokenRequestOptions private constructor() {
        var filterByAuthorizedAccounts = false
            private set
        fun setSupported(supported: Boolean) = this
        fun setServerClientId(serverClientId: String) = this
        fun setFilterByAuthorizedAccounts(filter: Boolean) = apply { filterByAuthorizedAccounts = filter }
        fun build() = this

        companion object {
            @JvmStatic fun builder() = GoogleIdTokenRequestOptions()
        }
    }

    companion object {
        @JvmStatic fun builder() = BeginSignInRequest()
    }
}
