// Stand-in for the AC code library's product info (a native library that can't be had).
package cn.com.broadlink.blirdaconlib;

/**
 * What an AC script allows: the temperature range and the power, mode, wind speed and wind
 * direction values.
 */
public class BLIrdaConProduct {

    public int min_temperature;
    public int max_temperature;
    public int[] status;
    public int[] mode;
    public int[] windspeed;
    public int[] windirect;
}
