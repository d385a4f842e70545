/*
 * Launches a sign-in IntentSender for a result as soon as the fragment is created. When the result
 * arrives, it removes itself and forwards the data to the callback only if the request code
 * matches and the data is not null. The no-argument constructor leaves the sender null, so a
 * fragment re-created by the system launches nothing.
 */
package com.galdemex.signwithgoogle;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;

public class LoginFragment extends Fragment {

    private IntentSender intentSender;
    private ILoginResponseCallback mCallback;
    private int requestCode;

    public LoginFragment(){

    }

    public LoginFragment(ILoginResponseCallback callback, int code, IntentSender intentSender){
        mCallback = callback;
        requestCode = code;
        this.intentSender = intentSender;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(intentSender == null){
            return;
        }
        // Fragment.startIntentSenderForResult needs API 24, so on older versions nothing is
        // launched and no result ever comes back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            try {
                startIntentSenderForResult(intentSender, requestCode, null, 0,0,0, new Bundle());
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sign-in is over: the fragment and the back-stack entry it was added with go.
        getFragmentManager().popBackStack(getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if(requestCode == this.requestCode && data != null){
            mCallback.onResponse(requestCode, data);
        }
    }
}
