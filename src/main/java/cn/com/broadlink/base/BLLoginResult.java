/*
 * Two unchecked fields, either of which may be null; the test signs out by handing over one with
 * both null, after which native operations answer null.
 */
package cn.com.broadlink.base;

/**
 * The session that a sign-in gives: the caller sets userid and loginsession and hands it to
 * BLAccountLoginListener.onLogin.
 */
public class BLLoginResult {

    private String userid;
    private String loginsession;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getLoginsession() {
        return loginsession;
    }

    public void setLoginsession(String loginsession) {
        this.loginsession = loginsession;
    }
}
