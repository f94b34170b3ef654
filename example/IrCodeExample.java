/*
 * Calls run in the order they depend on: init, family id and callback first, then the session
 * through onLogin, because native operations answer null while signed out. The url of the first
 * script of brand 11 is read from the look-up reply and bound to the AC before acStatus and
 * acIrCodeQuery, which need a bound script; the TV record is created before its power code is read
 * back.
 */
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.ircode.IrCodeManager;
import cn.com.broadlink.networkapi.NativeIRCodeLayer;

import org.json.JSONArray;

/**
 * The caller's part against the cloud stand-in: start, sign-in, a look-up, a script address, then
 * what the native layer asks for an AC and a TV.
 */
public class IrCodeExample {

    public static void main(String[] args) {
        IrCodeManager manager = IrCodeManager.getInstance();
        manager.init("example-license");
        manager.setFamilyId("example-family");
        manager.registerCallback();
        // The sign-in service is not part of this module: the caller hands on the session it got.
        BLLoginResult login = new BLLoginResult();
        login.setUserid("example-user");
        login.setLoginsession("example-session");
        manager.onLogin(login);

        System.out.println("brands of type 1: " + manager.queryBrands(1).getResponseBody());
        String scripts = manager.getScriptUrl(11).getResponseBody();
        System.out.println("scripts of brand 11: " + scripts);
        // The reply body is a JSON array of objects with name and url; the first url is the script
        // bound below.
        String codeUrl = new JSONArray(scripts).getJSONObject(0).getString("url");

        System.out.println("acIrCodeBind: " + NativeIRCodeLayer.acIRCodeOperation("acIrCodeBind",
                "{\"did\":\"example-ac\",\"codeUrl\":\"" + codeUrl + "\"}"));
        System.out.println("acStatus: " + NativeIRCodeLayer.acIRCodeOperation("acStatus", "{\"did\":\"example-ac\"}"));
        System.out.println("acIrCodeQuery: " + NativeIRCodeLayer.acIRCodeOperation("acIrCodeQuery",
                "{\"did\":\"example-ac\",\"power\":1,\"temp\":24,\"mode\":1,\"wind_speed\":2}"));
        System.out.println("irCodeCreate: " + NativeIRCodeLayer.irCodeOperation("irCodeCreate",
                "{\"did\":\"example-tv\",\"irInfo\":{\"brand\":\"Vistar\"},"
                        + "\"irDataList\":[{\"function\":\"power\",\"code\":\"2600080020001000\"}]}"));
        System.out.println("irCodeQuery: " + NativeIRCodeLayer.irCodeOperation("irCodeQuery",
                "{\"did\":\"example-tv\",\"function\":\"power\"}"));
    }
}
