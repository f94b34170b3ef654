// Stand-in for the native layer (the native network library can't be had): it keeps the callback
// that the SDK registers and passes it an action and param, as the native layer does when a
// device asks.
package cn.com.broadlink.networkapi;

public final class NativeIRCodeLayer {

    private static volatile NetworkIRCodeCallback callback;

    public static void setIRCodeCallback(NetworkIRCodeCallback irCodeCallback) {
        callback = irCodeCallback;
    }

    public static String acIRCodeOperation(String action, String param) {
        return callback == null ? null : callback.acIRCodeOperation(action, param);
    }

    public static String irCodeOperation(String action, String param) {
        return callback == null ? null : callback.irCodeOperation(action, param);
    }
}
