/*
 * Receives a sign-in status code with a token or message.
 */
package com.galdemex.signwithgoogle;

public interface ILoginResult {
    void onLogined(int status, String s);
}
