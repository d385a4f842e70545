/*
 * Lifecycle observer that gives one launcher for intent-sender requests. The launcher is
 * registered with the given registry in onCreate and unregistered in onDestroy, and every result
 * is passed to onResult. The observer must be added to a lifecycle that reaches onCreate before
 * launch can do anything.
 */
package com.galdemex.signwithgoogle

import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class MActivityResultObserver(
    val registry: ActivityResultRegistry,
    val key:String = "key",
    val onResult: (ActivityResult) -> Unit
): DefaultLifecycleObserver {

    private var launcher: ActivityResultLauncher<IntentSenderRequest>? = null;

    override fun onCreate(owner: LifecycleOwner) {
        // This register overload takes no LifecycleOwner, so the registration stays until it is
        // unregistered, which onDestroy does.
        launcher = registry.register(key, ActivityResultContracts.StartIntentSenderForResult()){ onResult(it) };
    }

    fun launch(intentSenderRequest: IntentSenderRequest){
        Log.d("SignWithGoogle", "try launch request $launcher")
        // Before onCreate has run, launcher is still null, so the request is silently dropped.
        launcher?.launch(intentSenderRequest)
    }

    override fun onStart(owner: LifecycleOwner) {

    }

    override fun onResume(owner: LifecycleOwner) {
    }

    override fun onPause(owner: LifecycleOwner) {
    }

    override fun onStop(owner: LifecycleOwner) {
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        // Unregistering releases the key in the registry. The launcher reference is kept.
        launcher?.unregister();
    }
}
