/*
 * Keeps respbody as raw JSON text for the caller to parse; the test expects null with status -1
 * when nothing matches.
 */
package cn.com.broadlink.ircode.result;

import cn.com.broadlink.base.BLBaseResult;

/**
 * A cloud look-up's result: respbody as text.
 */
public class BLResponseResult extends BLBaseResult {

    private String responseBody;

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }
}
