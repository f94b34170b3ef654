// Stand-in for the native layer's callback interface (the native network library can't be had).
package cn.com.broadlink.networkapi;

/**
 * What the native layer calls when a device asks for IR code data: an action and its JSON
 * param in, a JSON answer out (null when refused).
 */
public interface NetworkIRCodeCallback {

    String acIRCodeOperation(String action, String param);

    String irCodeOperation(String action, String param);
}
