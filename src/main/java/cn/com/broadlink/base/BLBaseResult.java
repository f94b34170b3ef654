/*
 * The base of every result type; a fresh instance has status 0, so it reads as success until a
 * failure code is set.
 */
package cn.com.broadlink.base;

/**
 * Status and message of a call; status 0 means success.
 */
public class BLBaseResult {

    private int status;
    private String msg;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean succeed() {
        return status == 0;
    }
}
