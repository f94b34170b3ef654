/*
 * A single callback that receives the userid and session of each sign-in.
 */
package cn.com.broadlink.base;

/**
 * Told of each sign-in, so that it can send the session with its requests.
 */
public interface BLAccountLoginListener {

    void onLogin(BLLoginResult loginResult);
}
