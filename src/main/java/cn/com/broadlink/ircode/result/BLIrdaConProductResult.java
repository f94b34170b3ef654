/*
 * Holds the BLIrdaConProduct read from a downloaded AC script, which the test checks for 18 to 28
 * degrees; a missing file gives -3001.
 */
package cn.com.broadlink.ircode.result;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;

/**
 * What an AC script allows.
 */
public class BLIrdaConProductResult extends BLBaseResult {

    private BLIrdaConProduct irdaInfo;

    public BLIrdaConProduct getIrdaInfo() {
        return irdaInfo;
    }

    public void setIrdaInfo(BLIrdaConProduct irdaInfo) {
        this.irdaInfo = irdaInfo;
    }
}
