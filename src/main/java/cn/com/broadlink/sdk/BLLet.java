/*
 * Static entry points only: Controller passes a network callback straight to NativeIRCodeLayer and
 * names the folder for IR code files.
 */
package cn.com.broadlink.sdk;

import cn.com.broadlink.networkapi.NativeIRCodeLayer;
import cn.com.broadlink.networkapi.NetworkIRCodeCallback;

import java.io.File;

/**
 * The SDK's entry to the native layer and its folders.
 */
public final class BLLet {

    public static final class Controller {

        /**
         * The IR code folder: the system property "blircode.path", by default "blircode" under
         * java.io.tmpdir; made when missing.
         */
        public static String queryIRCodePath() {
            // The property is read on every call. mkdirs also makes any missing parents, and its
            // result is ignored, so the path comes back even when creation fails.
            File folder = new File(System.getProperty("blircode.path",
                    new File(System.getProperty("java.io.tmpdir"), "blircode").getPath()));
            folder.mkdirs();
            return folder.getPath();
        }

        public static void setIRCodeNetworkCallback(NetworkIRCodeCallback callback) {
            NativeIRCodeLayer.setIRCodeCallback(callback);
        }
    }
}
