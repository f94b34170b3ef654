// Stand-in for the AC code library (a native library that can't be had). Its scripts are in a
// plain format of its own, a properties file:
//   code=<brand byte, hex>  min_temperature=16  max_temperature=30
//   status=0,1  mode=0,1,2,0  windspeed=0,1,2  windirect=0,1   (value lists, as the library's
//   fixed tables, padded with 0)
package cn.com.broadlink.blirdaconlib;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class BLIrdaConLib {

    /**
     * @return what the script at path allows, or null when it can't be read
     */
    public BLIrdaConProduct irda_con_get_info(String path) {
        return product(read(path));
    }

    /**
     * The code for state: brand byte, key, freq, power, mode, temperature, wind speed, wind
     * direction, then a checksum byte (their sum).
     * @return null when the script can't be read or the state is outside what it allows
     */
    public byte[] irda_low_data_output(String path, int key, int freq, BLIrdaConState state) {
        Properties script = read(path);
        BLIrdaConProduct product = product(script);
        if (product == null || state.temperature < product.min_temperature
                || state.temperature > product.max_temperature || !contains(product.status, state.status)
                || !contains(product.mode, state.mode) || !contains(product.windspeed, state.wind_speed)
                || !contains(product.windirect, state.wind_direct)) {
            return null;
        }
        try {
            int[] values = {Integer.parseInt(script.getProperty("code").trim(), 16), key, freq,
                    state.status, state.mode, state.temperature, state.wind_speed, state.wind_direct};
            byte[] code = new byte[values.length + 1];
            int sum = 0;
            for (int i = 0; i < values.length; i++) {
                code[i] = (byte) values[i];
                sum += values[i];
            }
            code[values.length] = (byte) sum;
            return code;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static BLIrdaConProduct product(Properties script) {
        if (script == null) {
            return null;
        }
        try {
            BLIrdaConProduct product = new BLIrdaConProduct();
            product.min_temperature = Integer.parseInt(script.getProperty("min_temperature").trim());
            product.max_temperature = Integer.parseInt(script.getProperty("max_temperature").trim());
            product.status = values(script, "status");
            product.mode = values(script, "mode");
            product.windspeed = values(script, "windspeed");
            product.windirect = values(script, "windirect");
            return product;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Properties read(String path) {
        try (InputStream in = new FileInputStream(path)) {
            Properties script = new Properties();
            script.load(in);
            return script;
        } catch (Exception e) {
            return null;
        }
    }

    private static int[] values(Properties script, String name) {
        String[] items = script.getProperty(name).split(",");
        int[] values = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            values[i] = Integer.parseInt(items[i].trim());
        }
        return values;
    }

    private static boolean contains(int[] values, int value) {
        for (int item : values) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }
}
