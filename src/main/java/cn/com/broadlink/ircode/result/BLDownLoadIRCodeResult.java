/*
 * Adds the saved file's path to a status; the test expects it to be null when the download ends in
 * a key mismatch (-3112).
 */
package cn.com.broadlink.ircode.result;

import cn.com.broadlink.base.BLBaseResult;

/**
 * A script download's result: where the script was saved.
 */
public class BLDownLoadIRCodeResult extends BLBaseResult {

    private String savePath;

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }
}
