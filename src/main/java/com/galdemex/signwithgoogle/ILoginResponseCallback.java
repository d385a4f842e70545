/*
 * Receives the request code and result Intent from LoginFragment.
 */
package com.galdemex.signwithgoogle;

import android.content.Intent;

public interface ILoginResponseCallback {
    void onResponse(int requestCode, Intent responseData);
}
