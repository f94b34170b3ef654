/*
 * Pairs a status with an endpoint's record; info stays null until it is set, so check succeed()
 * before reading it.
 */
package cn.com.broadlink.ircode.result;

import cn.com.broadlink.base.BLBaseResult;

/**
 * The IR code record bound to an endpoint in the family.
 */
public class BLQueryGroupIRCodeInfoResult extends BLBaseResult {

    private BLQueryGroupIRCodeInfo info;

    public BLQueryGroupIRCodeInfo getInfo() {
        return info;
    }

    public void setInfo(BLQueryGroupIRCodeInfo info) {
        this.info = info;
    }
}
