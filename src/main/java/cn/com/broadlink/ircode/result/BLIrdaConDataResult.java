/*
 * A frequency and a lowercase hex code on top of a status; the test expects 38 for a valid state
 * and -3001 for a temperature out of range.
 */
package cn.com.broadlink.ircode.result;

import cn.com.broadlink.base.BLBaseResult;

/**
 * An AC code: its hex string and frequency.
 */
public class BLIrdaConDataResult extends BLBaseResult {

    private int freq;
    private String ircode;

    public int getFreq() {
        return freq;
    }

    public void setFreq(int freq) {
        this.freq = freq;
    }

    public String getIrcode() {
        return ircode;
    }

    public void setIrcode(String ircode) {
        this.ircode = ircode;
    }
}
