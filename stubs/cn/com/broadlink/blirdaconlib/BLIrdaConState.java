// Stand-in for the AC code library's state (a native library that can't be had).
package cn.com.broadlink.blirdaconlib;

/**
 * The AC state to make a code for.
 */
public class BLIrdaConState {

    public int status;
    public int mode;
    public int temperature;
    public int wind_speed;
    public int wind_direct;
}
