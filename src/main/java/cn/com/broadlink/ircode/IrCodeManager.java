/*
 * Gives one shared entry point to an infrared-code cloud service and to a native air-conditioner
 * script library. Catalog lookups (categories, brands, areas, set-top-box providers and channels,
 * script URLs, code recognition) each post a small JSON body with user, session and license
 * headers and return the raw reply body. Script files are downloaded with signed headers,
 * decrypted in place when a key is given, then parsed by BLIrdaConLib into capability ranges or
 * turned into hex codes. A callback registered with BLLet.Controller sends string actions to
 * JSON-in, JSON-out handlers, which read and change an endpoint's code record through
 * family-scoped group calls and cache the record and the script as files in the ircode directory.
 * licenseId comes from init, userId and loginSession from onLogin, and familyId from setFamilyId;
 * every request reads these shared fields when it is built.
 */
package cn.com.broadlink.ircode;

import cn.com.broadlink.base.BLAccountLoginListener;
import cn.com.broadlink.base.BLApiUrls;
import cn.com.broadlink.base.BLBaseHttpAccessor;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.base.BLCommonTools;
import cn.com.broadlink.base.BLFileUtils;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.base.BLTrustManager;
import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.ircode.result.BLDownLoadIRCodeResult;
import cn.com.broadlink.ircode.result.BLIrdaConDataResult;
import cn.com.broadlink.ircode.result.BLIrdaConProductResult;
import cn.com.broadlink.ircode.result.BLQueryGroupIRCodeInfo;
import cn.com.broadlink.ircode.result.BLQueryGroupIRCodeInfoResult;
import cn.com.broadlink.ircode.result.BLResponseResult;
import cn.com.broadlink.networkapi.NetworkIRCodeCallback;
import cn.com.broadlink.sdk.BLLet;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a login listener, so onLogin fills the user id and session that every request header
 * carries; getInstance hands out the one shared object.
 */
public final class IrCodeManager implements BLAccountLoginListener {

    /**
     * Sent as the "devtypeid" body field by getScriptUrl; the next two constants play the same
     * part for getStbScriptUrl and getCloudScriptUrl.
     */
    private static final int SCRIPT_DEVTYPE = 1;
    private static final int STB_SCRIPT_DEVTYPE = 2;
    private static final int CLOUD_SCRIPT_DEVTYPE = 3;
    /**
     * Every post and the script download use this timeout, in milliseconds.
     */
    private static final int TIMEOUT = 30 * 1000;
    /**
     * Prepended to the key taken from a code URL before decryptScriptFile hands it to
     * aeskeyDecrypt; the result is used as the AES key of the script.
     */
    private static final String KEY_PREFIX = "<key-prefix>";
    /**
     * An endpoint's family record is cached in the ircode directory as endpointId + this suffix,
     * beside its AC script, which is kept under the endpointId alone.
     */
    private static final String RECORD_CACHE_SUFFIX = ".info";

    /**
     * volatile is what lets the unlocked first check in getInstance see a fully built object once
     * another thread has published it.
     */
    private static volatile IrCodeManager instance;
    /**
     * Created by init, or lazily by parseIrdaInfo and outputIrdaData when init was never called;
     * these fields are plain shared state with no locking of their own.
     */
    BLIrdaConLib irdaLib = null;
    /**
     * Stays null until onLogin runs; both callback entry points refuse to act while this or
     * loginSession is null.
     */
    String userId = null;
    String loginSession = null;
    /**
     * Sent twice on every request, under the header names "licenseid" and "lid".
     */
    String licenseId = null;
    /**
     * Sent as the "familyid" header only by the family-scoped group calls and by
     * queryGroupIrCodeInfo; it is null until setFamilyId is called.
     */
    String familyId = null;

    private IrCodeManager() {
    }

    public static IrCodeManager getInstance() {
        // Double-checked locking: the common path skips the lock once the instance exists, and the
        // second check inside the lock stops two threads that both saw null from each building
        // one.
        if (null == instance) {
            synchronized (IrCodeManager.class) {
                if (null == instance) {
                    instance = new IrCodeManager();
                }
            }
        }
        return instance;
    }

    public void init(String licenseId) {
        // A second call replaces both the license id and the native library object; requests built
        // after it use the new license.
        this.licenseId = licenseId;
        this.irdaLib = new BLIrdaConLib();
    }

    /**
     * 家庭管理初始化
     */
    public void setFamilyId(String familyId) {
        // Cache files are named by endpoint id alone, so a record already cached on disk is read
        // back the same way whatever family id is set here.
        this.familyId = familyId;
    }

    private String postRequest(String url, Map<String, String> heads, String jsonParam) {
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            url = BLApiUrls.IRCode.getIRCodeCommonUrl(url);
        }
        Map<String, String> header_map = new HashMap<>();
        // These headers use lower-case names, while the public catalog calls below send "UserId"
        // and "LoginSession".
        header_map.put("userid", userId);
        header_map.put("loginsession", loginSession);
        header_map.put("licenseid", licenseId);
        header_map.put("lid", licenseId);

        if (null != heads) {
            // Caller headers are copied after the defaults, so a caller entry under the same name,
            // such as "lid", replaces the default value.
            header_map.putAll(heads);
        }
        return BLBaseHttpAccessor.post(url, header_map, jsonParam.getBytes(), TIMEOUT,
                new TrustManager[]{new BLTrustManager()});
    }

    /**
     * 获取红外控制的分类
     */
    public final BLResponseResult queryIrCodeType() {

        // Each catalog call follows this shape: status and msg come from the reply's "error" and
        // "msg" fields, respbody is kept as a raw string only on success, and a missing reply
        // gives -3006.
        BLResponseResult irResult = new BLResponseResult();

        try {
            JSONObject jsonObject = new JSONObject();
            // The category query sends a brandid of 0 as its only body field.
            jsonObject.put("brandid", 0);
            String content = jsonObject.toString();

            // The initial capacity is only a sizing hint; the map grows to hold its four entries.
            Map<String, String> header_map = new HashMap<String, String>(2);
            header_map.put("UserId", userId);
            header_map.put("LoginSession", loginSession);
            header_map.put("licenseid", licenseId);
            header_map.put("lid", licenseId);
            String result = BLBaseHttpAccessor.post(BLApiUrls.IRCode.URL_IRCODE_QUERY_TYPE(), header_map,
                    content.getBytes(), TIMEOUT, new TrustManager[]{new BLTrustManager()});
            if (result != null) {
                JSONObject object = new JSONObject(result);
                // optInt returns 0 when the reply has no "error" field, and optString with a null
                // fallback leaves msg null when "msg" is absent.
                irResult.setStatus(object.optInt("error"));
                irResult.setMsg(object.optString("msg", null));
                if (irResult.succeed()) {
                    // The body is handed back unparsed; callers decode the JSON text in respbody
                    // themselves.
                    irResult.setResponseBody(object.optString("respbody", null));
                }
            } else {
                // -3006 is the status used across this class whenever the server sent nothing
                // back.
                irResult.setStatus(-3006);
                irResult.setMsg("Server has no return data");
            }
        } catch (Exception e) {
            BLCommonTools.handleError(e);
            // Any exception, including a reply that is not valid JSON, ends with a null result, so
            // callers must check for null before reading a status.
            irResult = null;
        }
        return irResult;
    }

     /**
     * 获取品牌信息
     * @param devtypeid  红外码分类
     */
    public final BLResponseResult queryBrands(final int devtypeid) {

        // Same request and reply handling as queryIrCodeType; only the URL and body change.
        BLResponseResult irResult = new BLResponseResult();

        try {
            JSONObject jsonObject = new JSONObject();
            // devtypeid is the caller's category id, sent as the only body field.
            jsonObject.put("devtypeid", devtypeid);
            String content = jsonObject.toString();

            Map<String, String> header_map = new HashMap<String, String>(2);
            header_map.put("UserId", userId);
            header_map.put("LoginSession", loginSession);
            header_map.put("licenseid", licenseId);
            header_map.put("lid", licenseId);
            String result = BLBaseHttpAccessor.post(BLApiUrls.IRCode.URL_IRCODE_QUERY_BRAND(), header_map,
                    content.getBytes(), TIMEOUT, new TrustManager[]{new BLTrustManager()});
            if (result != null) {
                JSONObject object = new JSONObject(result);
                irResult.setStatus(object.optInt("error"));
                irResult.setMsg(object.optString("msg", null));
                if (irResult.succeed()) {
                    irResult.setResponseBody(object.optString("respbody", null));
                }
            } else {
                irResult.setStatus(-3006);
                irResult.setMsg("Server has no return data");
            }
        } catch (Exception e) {
            BLCommonTools.handleError(e);
            irResult = null;
        }
        return irResult;
    }
 
    /**
     * 获取地区列表
     */
    public final BLResponseResult getSubAreas(final int parentareaid) {

        // Same handling as the other catalog calls, against the sub-area URL.
        BLResponseResult irResult = new BLResponseResult();

        try {
            JSONObject jsonObject = new JSONObject();
            // The parent area id goes out under the field name "locateid".
            jsonObject.put("locateid", parentareaid);
            String content = jsonObject.toString();

            Map<String, String> header_map = new HashMap<String, String>(2);
            header_map.put("UserId", userId);
            header_map.put("LoginSession", loginSession);
            header_map.put("licenseid", licenseId);
            header_map.put("lid", licenseId);
            String result = BLBaseHttpAccessor.post(BLApiUrls.IRCode.URL_IRCODE_SUBAREAGET(), header_map,
                    content.getBytes(), TIMEOUT, new TrustManager[]{new BLTrustManager()});
            if (result != null) {
                JSONObject object = new JSONObject(result);
                irResult.setStatus(object.optInt("error"));
                irResult.setMsg(object.optString("msg", null));
                if (irResult.succeed()) {
                    irResult.setResponseBody(object.optString("respbody", null));
                }
            } else {
                irResult.setStatus(-3006);
                irResult.setMsg("Server has no return data");
            }
        } catch (Exception e) {
            BLCommonTools.handleError(e);
            irResult = null;
        }
        return irResult;
    }

    /**
     * 获取机顶盒服务商名称列表
     *
     * @param locateid 地区ID
     */
    public final BLResponseResult queryStb(final int locateid) {
        // Same handling as the other catalog calls; the area id selects which providers are
        // listed.
        BLResponseResult irResult = new BLResponseResult();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("locateid", locateid);
            String content = jsonObject.toString();

            Map<String, String> header_map = new HashMap<String, String>(2);
            header_map.put("UserId", userId);
            header_map.put("LoginSession", loginSession);
            header_map.put("licenseid", licenseId);
            header_map.put("lid", licenseId);
            String result = BLBaseHttpAccessor.post(BLApiUrls.IRCode.URL_IRCODE_STB_QUERY(), header_map,
                    content.getBytes(), TIMEOUT, new TrustManager[]{new BLTrustManager()});
            if (result != null) {
                JSONObject object = new JSONObject(result);
                irResult.setStatus(object.optInt("error"));
                irResult.setMsg(object.optString("msg", null));
                if (irResult.succeed()) {
                    irResult.setResponseBody(object.optString("respbody", null));
                }
            } else {
                irResult.setStatus(-3006);
                irResult.setMsg("Server has no return data");
            }
        } catch (Exception e) {
            BLCommonTools.handleError(e);
            irResult = null;
        }
        return irResult;
    }

    /**
     * 获取机顶盒品牌列表
     *
     * @param provider1stname  一级服务商名称
     * @param provider2ndname  二级服务商名称
     * @param provider3rdname  三级服务商名称
     */
    public final BLResponseResult queryStbBrands(final String provider1stname, final String provider2ndname,
                                                        final String provider3rdname) {
        // Same handling as the other catalog calls, with the three provider names as the body.
        BLResponseResult irResult = new BLResponseResult();

        try {
            JSONObject jsonObject = new JSONObject();
            // org.json drops a key whose value is null, so a provider name passed as null is left
            // out of the body instead of sent as null.
            jsonObject.put("provider1stname", provider1stname);
            jsonObject.put("provider2ndname", provider2ndname);
            jsonObject.put("provider3rdname", provider3rdname);
            String content = jsonObject.toString();

            Map<String, String> header_map = new HashMap<String, String>(2);
            header_map.put("UserId", userId);
            header_map.put("LoginSession", loginSession);
            header_map.put("licenseid", licenseId);
            header_map.put("lid", licenseId);
            String result = BLBaseHttpAccessor.post(BLApiUrls.IRCode.URL_IRCODE_STB_QUERY_BRAND(), header_map,
                    content.getBytes(), TIMEOUT, new TrustManager[]{new BLTrustManager()});
            if (result != null) {
                JSONObject object = new JSONObject(result);
                irResult.setStatus(object.optInt("error"));
                irResult.setMsg(object.optString("msg", null));
                if (irResult.succeed()) {
                    irResult.setResponseBody(object.optString("respbody", null));
                }
            } else {
                irResult.setStatus(-3006);
                irResult.setMsg("Server has no return data");
            }
        } catch (Exception e) {
            BLCommonTools.handleError(e);
            irResult = null;
        }
        return irResult;
    }

    /**
     * 获取机顶盒频道信息
     * @param locateid 地区ID
     * @param providerid 服务商ID
     */
    public final BLResponseResult queryStbChannels(final int locateid, final int providerid) {
        // Same handling as the other catalog calls; the body carries both the area id and the
        // provider id.
        BLResponseResult irResult = new BLResponseResult();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("locateid", locateid);
            jsonObject.put("providerid", providerid);
            String content = jsonObject.toString();

            Map<String, String> header_map = new HashMap<String, String>(2);
            header_map.put("UserId", userId);
            header_map.put("LoginSession", loginSession);
            header_map.put("licenseid", licenseId);
            header_map.put("lid", licenseId);
            String result = BLBaseHttpAccessor.post(BLApiUrls.IRCode.URL_IRCODE_STB_CHANNEL_LIST(), header_map,
                    content.getBytes(), TIMEOUT, new TrustManager[]{new BLTrustManager()});
            if (result != null) {
                JSONObject object = new JSONObject(result);
                irResult.setStatus(object.optInt("error"));
                irResult.setMsg(object.optString("msg", null));
                if (irResult.succeed()) {
                    irResult.setResponseBody(object.optString("respbody", null));
                }
            } else {
                irResult.setStatus(-3006);
                irResult.setMsg("Server has no return data");
            }
        } catch (Exception e) {
            BLCommonTools.handleError(e);
            irResult = null;
        }
        return irResult;
    }

    /**
     * 获取脚本根据脚本品牌ID
     *
     * @param brandid  脚本品牌
     */
    public final BLResponseResult getScriptUrl(final int brandid) {

        // Same handling as the other catalog calls; the reply body holds what the script URL query
        // returns for this brand.
        BLResponseResult irResult = new BLResponseResult();

        try {
            JSONObject jsonObject = new JSONObject();
            // devtypeid is fixed at SCRIPT_DEVTYPE here, and brandid is the only input from the
            // caller.
            jsonObject.put("devtypeid", SCRIPT_DEVTYPE);
            jsonObject.put("brandid", brandid);
            String content = jsonObject.toString();

            Map<String, String> header_map = new HashMap<String, String>(2);
            header_map.put("UserId", userId);
            header_map.put("LoginSession", loginSession);
            header_map.put("licenseid", licenseId);
            header_map.put("lid", licenseId);
            String result = BLBaseHttpAccessor.post(BLApiUrls.IRCode.URL_IRCODE_SCRIPT_GET_URL(), header_map,
                    content.getBytes(), TIMEOUT, new TrustManager[]{new BLTrustManager()});
            if (result != null) {
                JSONObject object = new JSONObject(result);
                irResult.setStatus(object.optInt("error"));
                irResult.setMsg(object.optString("msg", null));
                if (irResult.succeed()) {
                    irResult.setResponseBody(object.optString("respbody", null));
                }
            } else {
                irResult.setStatus(-3006);
                irResult.setMsg("Server has no return data");
            }
        } catch (Exception e) {
            BLCommonTools.handleError(e);
            irResult = null;
        }
        return irResult;
    }

    /**
     * 获取机顶盒脚本文件
     *
     * @param locateid        地区
     * @param providerid      服务商
     * @param brandid         品牌id
     */
    public final BLResponseResult getStbScriptUrl(final int locateid, final int providerid,
                                                         final int brandid) {
        // Same handling as the other catalog calls, with STB_SCRIPT_DEVTYPE, area and provider in
        // the body.
        BLResponseResult irResult = new BLResponseResult();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("devtypeid", STB_SCRIPT_DEVTYPE);
            jsonObject.put("locateid", locateid);
            jsonObject.put("providerid", providerid);
            // brandid is sent only when positive; with brandid 0 the body holds just devtypeid,
            // locateid and providerid.
            if (brandid > 0) {
                jsonObject.put("brandid", brandid);
            }
            String content = jsonObject.toString();

            Map<String, String> header_map = new HashMap<String, String>(2);
            header_map.put("UserId", userId);
            header_map.put("LoginSession", loginSession);
            header_map.put("licenseid", licenseId);
            header_map.put("lid", licenseId);
            String result = BLBaseHttpAccessor.post(BLApiUrls.IRCode.URL_IRCODE_STB_SCRIPT_GET_URL(), header_map,
                    content.getBytes(), TIMEOUT, new TrustManager[]{new BLTrustManager()});
            if (result != null) {
                JSONObject object = new JSONObject(result);
                irResult.setStatus(object.optInt("error"));
                irResult.setMsg(object.optString("msg", null));
                if (irResult.succeed()) {
                    irResult.setResponseBody(object.optString("respbody", null));
                }
            } else {
                irResult.setStatus(-3006);
                irResult.setMsg("Server has no return data");
            }
        } catch (Exception e) {
            BLCommonTools.handleError(e);
            irResult = null;
        }
        return irResult;
    }

     /**
     * 获取云遥控脚本文件根据品牌
     * @param brandid 品牌id
     */
    public final BLResponseResult getCloudScriptUrl(final int brandid) {

        // Same handling as getScriptUrl but with CLOUD_SCRIPT_DEVTYPE and its own URL.
        BLResponseResult irResult = new BLResponseResult();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("devtypeid", CLOUD_SCRIPT_DEVTYPE);
            jsonObject.put("brandid", brandid);
            String content = jsonObject.toString();

            Map<String, String> header_map = new HashMap<String, String>(2);
            header_map.put("UserId", userId);
            header_map.put("LoginSession", loginSession);
            header_map.put("licenseid", licenseId);
            header_map.put("lid", licenseId);
            String result = BLBaseHttpAccessor.post(BLApiUrls.IRCode.CLOUD_IRCODE_SCRIPT_GET_URL(), header_map,
                    content.getBytes(), TIMEOUT, new TrustManager[]{new BLTrustManager()});
            if (result != null) {
                JSONObject object = new JSONObject(result);
                irResult.setStatus(object.optInt("error"));
                irResult.setMsg(object.optString("msg", null));
                if (irResult.succeed()) {
                    irResult.setResponseBody(object.optString("respbody", null));
                }
            } else {
                irResult.setStatus(-3006);
                irResult.setMsg("Server has no return data");
            }
        } catch (Exception e) {
            BLCommonTools.handleError(e);
            irResult = null;
        }
        return irResult;
    }

    /**
     * 根据红外码获取模板信息
     *
     * @param ircode 红外码
     */
    public final BLResponseResult recognizeIrCode(String ircode) {

        // Unlike the other catalog calls, the body is not JSON but the bytes that
        // parseStringToByte produces from the ircode string.
        BLResponseResult irResult = new BLResponseResult();

        try {
            Map<String, String> header_map = new HashMap<String, String>(2);
            header_map.put("UserId", userId);
            header_map.put("LoginSession", loginSession);
            header_map.put("licenseid", licenseId);
            header_map.put("lid", licenseId);

            // "?mtag=app" is appended to the recognize URL.
            String result = BLBaseHttpAccessor.post(BLApiUrls.IRCode.URL_IRCODE_RECOGNIZE() + "?mtag=app",
                    header_map, BLCommonTools.parseStringToByte(ircode), TIMEOUT, new TrustManager[]{new BLTrustManager()});
            if (result != null) {
                JSONObject object = new JSONObject(result);
                irResult.setStatus(object.optInt("error"));
                irResult.setMsg(object.optString("msg", null));
                if (irResult.succeed()) {
                    irResult.setResponseBody(object.optString("respbody", null));
                }
            } else {
                irResult.setStatus(-3006);
                irResult.setMsg("Server has no return data");
            }
        } catch (Exception e) {
            BLCommonTools.handleError(e);
            irResult = null;
        }
        return irResult;
    }
 
    /**
     * 下载ircode文件
     *
     * @param url         下载地址
     * @param filepath    文件保存的路径
     * @param key         脚本解密的key，为空时不解密
     */
    public final BLDownLoadIRCodeResult downloadIrCode(String url, String filepath, String key) {
        // Downloads a script to filepath and maps the HTTP status to an SDK status; on 200 it also
        // decrypts the file when key is not null.
        BLDownLoadIRCodeResult irResult = new BLDownLoadIRCodeResult();

        String download_url = url;
        // A url without an "http" prefix is treated as a server path: buildDownloadUrl adds the
        // base and "&mtag=gz", then appendKeyParam adds "mkey". For example "/a/b?id=1" with key K
        // becomes base + "/a/b?id=1&mtag=gz&mkey=K". A full address is used as given, and no key
        // is added to it.
        if (!url.startsWith("http")) {
            download_url = buildDownloadUrl(url);
            download_url = appendKeyParam(download_url, key);
        }

        // Whole seconds since the epoch, as a decimal string; 12345678 ms gives "12345".
        String ts = String.valueOf(System.currentTimeMillis() / 1000);

        String download_url_temp = download_url;
        // The signature covers the URL without its query string, so "…/x/y?mtag=gz&mkey=K" is
        // signed as "…/x/y"; indexOf must be above 0, so a "?" at position 0 leaves the whole
        // string in place.
        if (download_url.indexOf("?") > 0) {
            download_url_temp = download_url.substring(0, download_url.indexOf("?"));
        }

        // The SHA1 input joins the query-free URL, the timestamp, a fixed string and the license
        // id, in that order; the timestamp header carries the same ts value.
        String sign = BLCommonTools.SHA1(download_url_temp + ts + "<sign-salt>" + licenseId);

        // Download headers use lower-case names and add language, timestamp and sign to the user,
        // session and license fields.
        Map<String, String> header_map = new HashMap<>(6);
        header_map.put("language", BLCommonTools.getLanguage());
        header_map.put("licenseid", licenseId);
        header_map.put("lid", licenseId);
        header_map.put("timestamp", ts);
        header_map.put("sign", sign);
        header_map.put("userid", userId);
        header_map.put("loginsession", loginSession);

        // The download writes the response body to filepath and returns the HTTP status code,
        // which selects the branch below.
        int respcode = BLBaseHttpAccessor.download(download_url, header_map, null, filepath, null, TIMEOUT,
                new TrustManager[]{new BLTrustManager()});
        // Only 200 counts as success; 414 to 418 map to their own SDK statuses, and every other
        // code, other 2xx codes included, gives -3001.
        switch (respcode) {
            case HttpURLConnection.HTTP_OK:
                try {
                    irResult.setStatus(0);
                    irResult.setMsg("success");
                    // Decryption runs only when key is not null. decryptScriptFile reports failure
                    // by returning null instead of throwing, and that is answered as an unzip error.
                    if (key != null) {
                        filepath = decryptScriptFile(filepath, key);
                    }
                    // savePath is set before the null check, so a failed decryption leaves
                    // savePath null together with status -3112.
                    irResult.setSavePath(filepath);
                    if (filepath == null) {
                        irResult.setStatus(-3112);
                        irResult.setMsg("unzip error");
                    }
                } catch (Exception e) {
                    // An exception thrown while decrypting is reported the same way as a null
                    // return, as -3112.
                    BLCommonTools.handleError(e);
                    irResult.setStatus(-3112);
                    irResult.setMsg("unzip error");
                }
                break;
            case 414:
                irResult.setStatus(-3106);
                irResult.setMsg("found resource error");
                break;
            case 415:
                irResult.setStatus(-3002);
                irResult.setMsg("param fomat error");
                break;
            case 416:
                irResult.setStatus(-3108);
                irResult.setMsg("leak necessary param");
                break;
            case 417:
                irResult.setStatus(-3109);
                irResult.setMsg("token out of date");
                break;
            case 418:
                irResult.setStatus(-3110);
                irResult.setMsg("wrong method");
                break;
            default:
                irResult.setStatus(-3001);
                irResult.setMsg("unknown error");
                break;
        }
        return irResult;
    }

    /**
     * 根据脚本解析出空调相关的信息
     * @param scriptpath 必填 ircode文件的路径
     * @return 空调配置的参数，详细看BLIrdaConProduct
     */
    public final BLIrdaConProductResult parseIrdaInfo(String scriptpath) {

        // The native library is created here if init was never called, so parsing works without
        // init.
        BLIrdaConProductResult irResult = new BLIrdaConProductResult();
        if (irdaLib == null) {
            irdaLib = new BLIrdaConLib();
        }
        // A null from the native parser is the only failure signal; it becomes -3001.
        BLIrdaConProduct irdaInfo = irdaLib.irda_con_get_info(scriptpath);
        if (irdaInfo != null) {
            irResult.setStatus(0);
            irResult.setMsg("Success");
            irResult.setIrdaInfo(irdaInfo);
        } else {
            irResult.setStatus(-3001);
            irResult.setMsg("parese irda failed");
        }
        return irResult;
    }
 
    /**
     * 根据脚本和空调状态输出空调码
     * @param scriptpath 必填 ircode文件的路径
     * @param keyPressed 按键
     * @param eIrdaState 空调状态
     * @return 空调码（十六进制字符串）及频率
     */
    public final BLIrdaConDataResult outputIrdaData(String scriptpath, int keyPressed, final BLIrdaConState eIrdaState) {

        // Produces the code for one key press from a script and a full AC state.
        BLIrdaConDataResult irResult = new BLIrdaConDataResult();
        if (irdaLib == null) {
            irdaLib = new BLIrdaConLib();
        }
        // The carrier frequency is fixed at 38; the same value goes to the native call and into
        // the result.
        int freq = 38;
        byte[] ircodeByte = irdaLib.irda_low_data_output(scriptpath, keyPressed, freq, eIrdaState);
        if (ircodeByte != null) {
            irResult.setStatus(0);
            irResult.setMsg("Success");
            irResult.setFreq(freq);
            // The native bytes are returned as a hex string, so a single byte 0x1f comes back as
            // two characters.
            irResult.setIrcode(BLCommonTools.bytes2HexString(ircodeByte));
        } else {
            irResult.setStatus(-3001);
            irResult.setMsg("parese irda failed");
        }
        return irResult;
    }

    /**
     * 查询设备绑定的ircode信息，本地已有缓存时读取缓存
     * @param endpointId 设备id
     * @return ircode相关的信息
     */
    private BLQueryGroupIRCodeInfoResult queryGroupIrCodeInfo(String endpointId) {
        // The server reply is cached on disk at irCodeFilePath(endpointId + RECORD_CACHE_SUFFIX).
        // The method returns null when the endpoint id does not map to a file directly under the
        // ircode directory, or when any exception occurs. It gives -3006 when the server sends
        // nothing, or status 0 without data.
        BLQueryGroupIRCodeInfoResult irResult = new BLQueryGroupIRCodeInfoResult();

        try {
            // Group calls send familyid as well as user, session and license; the id is null when
            // setFamilyId was never called.
            Map<String, String> header_map = new HashMap<String, String>(3);

            header_map.put("userid", this.userId);
            header_map.put("loginsession", this.loginSession);
            header_map.put("licenseid", this.licenseId);
            header_map.put("lid", this.licenseId);
            header_map.put("familyid", this.familyId);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("endpointId", endpointId);
            String content = jsonObject.toString();

            String result = null;

            // The group query goes through the family base URL, not the infrared-code one.
            String queryUrl = BLApiUrls.Family.getFamilyCommonUrl("/appsync/group/ircode/query");
            // The cache name is the endpoint id plus ".info"; irCodeFilePath rejects a name that
            // would land outside the ircode directory.
            String cachePath = irCodeFilePath(endpointId + RECORD_CACHE_SUFFIX);
            if (cachePath == null) {
                BLCommonTools.error("queryGroupIRCodeInfo invalid endpointId");
                return null;
            }
            File file = new File(cachePath);
            // Only a reply with status 0 is written to the cache, so a failed query is retried on
            // the next call. An existing cache file is read back as it is; the calls that change the
            // endpoint's record on the server delete it.
            if (!file.exists()) {
                result = BLBaseHttpAccessor.post(queryUrl, header_map, content.getBytes(), TIMEOUT,
                        new TrustManager[]{new BLTrustManager()});
                if (null != result) {
                    // Group endpoints report their outcome in "status", where the catalog
                    // endpoints use "error".
                    if (0 == new JSONObject(result).optInt("status")) {
                        // The file is created first and then filled with the raw reply bytes, so a
                        // later read returns exactly what the server sent.
                        file.createNewFile();
                        BLFileUtils.saveBytesToFile(result.getBytes(), file);
                    }
                }
            } else {
                // The cached bytes go through the same parsing path below as a fresh reply.
                result = new String(BLFileUtils.readFileBytes(file));
            }

            if (result != null) {
                JSONObject object = new JSONObject(result);
                irResult.setStatus(object.optInt("status"));
                irResult.setMsg(object.optString("msg", null));
                if (irResult.succeed()) {
                    // A reply whose status is 0 but whose "data" is missing becomes -3006 below,
                    // so a success result always carries its info.
                    JSONObject data = object.optJSONObject("data");
                    if(data != null){
                        BLQueryGroupIRCodeInfo info = new BLQueryGroupIRCodeInfo();

                        info.setEndpointId(data.optString("endpointId", null));
                        info.setCodeDesc(data.optString("ircodeDesc", null));

                        // With no irData, or an empty array, the info still comes back with an
                        // empty function list.
                        JSONArray irDataArray = data.optJSONArray("irData");
                        if (irDataArray != null && irDataArray.length() > 0) {
                            for(int i = 0; i < irDataArray.length(); i ++) {
                                JSONObject irDataInfo = irDataArray.getJSONObject(i);
                                // Each item is an inner-class instance tied to this info object.
                                BLQueryGroupIRCodeInfo.BLIRDataInfo irDataInfoRet = info.new BLIRDataInfo();

                                irDataInfoRet.setFunction(irDataInfo.optString("function", null));

                                // only the first code of each function is used
                                JSONArray codeListArray = irDataInfo.getJSONArray("codeList");
                                if (null != codeListArray && codeListArray.length() > 0) {
                                    JSONObject codeInfo = codeListArray.getJSONObject(0);
                                    irDataInfoRet.setCode(codeInfo.optString("code", null));
                                }

                                // Items keep the server's order, so a later function lookup finds
                                // the first matching entry.
                                info.getIrData().add(irDataInfoRet);
                            }
                        }
                        irResult.setInfo(info);
                    } else {
                        irResult.setStatus(-3006);
                        irResult.setMsg("Server has no return data");
                    }
                }
            } else {
                irResult.setStatus(-3006);
                irResult.setMsg("Server has no return data");
            }

            // Reached for every parsed or no-reply case; only exceptions fall through to the null
            // return.
            BLCommonTools.debug(irResult.getMsg());
            return irResult;
        } catch (JSONException e) {
            BLCommonTools.handleError(e);
        } catch (Exception e) {
            BLCommonTools.handleError(e);
        }
        BLCommonTools.debug("result is null");
        return null;
    }

    /**
     * 服务端上绑定ircode到用户当前的家庭
     * @param ircodeInfo ircode信息
     * @return 基类
     */
    private BLBaseResult addGroupIrCode(BLQueryGroupIRCodeInfo ircodeInfo) {

        // Binds a record to the endpoint in the current family; returns null only when building
        // the JSON or parsing the reply throws JSONException.
        BLBaseResult irResult = new BLBaseResult();
        try {

            Map<String, String> header_map = new HashMap<String, String>(3);
            header_map.put("userid", this.userId);
            header_map.put("loginsession", this.loginSession);
            header_map.put("licenseid", this.licenseId);
            header_map.put("lid", this.licenseId);
            header_map.put("familyid", this.familyId);

            JSONObject reqObj = new JSONObject();

            // ircodeDesc is sent only when set; bindAcIrCode sets it to {"codeUrl": …} and
            // createIrCodeList to the caller's irInfo text.
            reqObj.put("endpointId", ircodeInfo.getEndpointId());
            if (ircodeInfo.getCodeDesc() != null)
                reqObj.put("ircodeDesc", ircodeInfo.getCodeDesc());

            // An empty function list leaves "irData" out of the body; bindAcIrCode relies on this
            // to send only the endpoint and its description.
            if(ircodeInfo.getIrData().size() > 0) {
                JSONArray dataArray = new JSONArray();
                for(BLQueryGroupIRCodeInfo.BLIRDataInfo data : ircodeInfo.getIrData()) {
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("function", data.getFunction());

                    // Each function is wrapped in a codeList of exactly one entry, matching the
                    // read side, which takes only the first code.
                    JSONObject codeObj = new JSONObject();
                    codeObj.put("code",data.getCode());
                    JSONArray codeListArray = new JSONArray();
                    codeListArray.put(codeObj);

                    dataObj.put("codeList", codeListArray);
                    dataArray.put(dataObj);
                }
                reqObj.put("irData", dataArray);
            }

            String content = reqObj.toString();

            String result = BLBaseHttpAccessor.post(BLApiUrls.Family.getFamilyCommonUrl("/appsync/group/ircode/add"),
                    header_map, content.getBytes(), TIMEOUT, new TrustManager[]{new BLTrustManager()});

            if (result != null) {
                JSONObject object = new JSONObject(result);
                irResult.setStatus(object.optInt("status"));
                irResult.setMsg(object.optString("msg", null));
                if (irResult.succeed()) {
                    // On success both the cached record and the cached script are removed, so the
                    // next queryAcStatus fetches the record again and downloads the script named
                    // by the new codeUrl.
                    deleteIrCodeFiles(ircodeInfo.getEndpointId() + RECORD_CACHE_SUFFIX,
                            ircodeInfo.getEndpointId());
                }
            } else {
                irResult.setStatus(-3006);
                irResult.setMsg("Server has no return data");
            }
        } catch (JSONException e) {
            BLCommonTools.handleError(e);
            irResult = null;
        }
        return irResult;
    }

    /**
     * 服务端上更新绑定的ircode功能
     * @param ircodeInfo ircode信息
     * @return 基类
     */
    private BLBaseResult updateGroupIrCodeFunctions(BLQueryGroupIRCodeInfo ircodeInfo) {

        // Replaces the function-to-code list of an existing binding; the description is not sent.
        BLBaseResult irResult = new BLBaseResult();

        try {
            Map<String, String> header_map = new HashMap<String, String>(3);
            header_map.put("userid", this.userId);
            header_map.put("loginsession", this.loginSession);
            header_map.put("licenseid", this.licenseId);
            header_map.put("lid", this.licenseId);
            header_map.put("familyid", this.familyId);

            JSONObject reqObj = new JSONObject();
            reqObj.put("endpointId", ircodeInfo.getEndpointId());

            if(ircodeInfo.getIrData().size() > 0) {
                JSONArray dataArray = new JSONArray();
                for(BLQueryGroupIRCodeInfo.BLIRDataInfo data : ircodeInfo.getIrData()) {
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("function", data.getFunction());

                    JSONObject codeObj = new JSONObject();
                    codeObj.put("code", data.getCode());
                    JSONArray codeListArray = new JSONArray();
                    codeListArray.put(codeObj);

                    dataObj.put("codeList", codeListArray);
                    dataArray.put(dataObj);
                }
                reqObj.put("irData", dataArray);
            }

            String content = reqObj.toString();

            String result = BLBaseHttpAccessor.post(
                    BLApiUrls.Family.getFamilyCommonUrl("/appsync/group/ircode/updatefunction"),
                    header_map, content.getBytes(), TIMEOUT, new TrustManager[]{new BLTrustManager()});

            if (result != null) {
                JSONObject object = new JSONObject(result);
                irResult.setStatus(object.optInt("status"));
                irResult.setMsg(object.optString("msg", null));
                if (irResult.succeed()) {
                    // Only the cached record is removed; the downloaded script file stays in
                    // place.
                    deleteIrCodeFiles(ircodeInfo.getEndpointId() + RECORD_CACHE_SUFFIX);
                }
            } else {
                irResult.setStatus(-3006);
                irResult.setMsg("Server has no return data");
            }
        } catch (JSONException e) {
            BLCommonTools.handleError(e);
            // Here a JSON error yields a result with status -3001 rather than null, so
            // updateIrCodeFunction reads the status without a null check.
            irResult.setStatus(-3001);
        }
        return irResult;
    }

    /**
     * 服务端上解绑定ircode
     * @param endpointId 设备id
     * @return 基类
     */
    private BLBaseResult deleteGroupIrCode(String endpointId) {

        // Removes the endpoint's whole binding on the server; on success both cached files are
        // deleted, as in addGroupIrCode.
        BLBaseResult irResult = new BLBaseResult();

        try {

            Map<String, String> header_map = new HashMap<String, String>(3);

            header_map.put("userid", this.userId);
            header_map.put("loginsession", this.loginSession);
            header_map.put("licenseid", this.licenseId);
            header_map.put("lid", this.licenseId);
            header_map.put("familyid", this.familyId);

            JSONObject requestJO = new JSONObject();
            requestJO.put("endpointId", endpointId);
            String content = requestJO.toString();

            String result = BLBaseHttpAccessor.post(BLApiUrls.Family.getFamilyCommonUrl("/appsync/group/ircode/del"),
                    header_map, content.getBytes(), TIMEOUT, new TrustManager[]{new BLTrustManager()});

            if (result != null) {
                JSONObject object = new JSONObject(result);
                irResult.setStatus(object.optInt("status"));
                irResult.setMsg(object.optString("msg", null));
                if (irResult.succeed()) {
                    deleteIrCodeFiles(endpointId + RECORD_CACHE_SUFFIX, endpointId);
                }
            } else {
                irResult.setStatus(-3006);
                irResult.setMsg("Server has no return data");
            }
        } catch (JSONException e) {
            BLCommonTools.handleError(e);
            irResult = null;
        }
        return irResult;
    }

    /**
     * 服务端上删除绑定ircode的功能
     * @param endpointId 设备id
     * @param functions 要删除的功能
     * @return 基类
     */
    private BLBaseResult deleteGroupIrCodeFunctions(String endpointId, ArrayList<String> functions) {

        // Removes selected functions from a binding; returns null when a JSONException is thrown.
        BLBaseResult irResult = new BLBaseResult();

        try {

            Map<String, String> header_map = new HashMap<String, String>(3);

            header_map.put("userid", this.userId);
            header_map.put("loginsession", this.loginSession);
            header_map.put("licenseid", this.licenseId);
            header_map.put("lid", this.licenseId);
            header_map.put("familyid", this.familyId);

            JSONObject requestJO = new JSONObject();
            requestJO.put("endpointId", endpointId);
            JSONArray functionArray = new JSONArray();
            // Each name becomes an object with only a "function" field: ["power","mute"] is sent
            // as [{"function":"power"},{"function":"mute"}], and an empty list as [].
            for(String item : functions) {
                JSONObject functionObj = new JSONObject();
                functionObj.put("function", item);
                functionArray.put(functionObj);
            }
            requestJO.put("irData", functionArray);
            String content = requestJO.toString();

            String result = BLBaseHttpAccessor.post(BLApiUrls.Family.getFamilyCommonUrl("/appsync/group/ircode/delfunction"),
                    header_map, content.getBytes(), TIMEOUT, new TrustManager[]{new BLTrustManager()});

            if (result != null) {
                JSONObject object = new JSONObject(result);
                irResult.setStatus(object.optInt("status"));
                irResult.setMsg(object.optString("msg", null));
                if (irResult.succeed()) {
                    // As after an update, the cached record is dropped and the script file kept.
                    deleteIrCodeFiles(endpointId + RECORD_CACHE_SUFFIX);
                }
            } else {
                irResult.setStatus(-3006);
                irResult.setMsg("Server has no return data");
            }
        } catch (JSONException e) {
            BLCommonTools.handleError(e);
            irResult = null;
        }
        return irResult;
    }

    /**
     * 注册到底层以后，底层查询ircode等信息然后通知来查询
     */
    public void registerCallback() {
        // Installs one callback object with two entry points, one for AC actions and one for
        // general code actions; each takes an action name and a JSON string and returns a JSON
        // string or null.
        BLLet.Controller.setIRCodeNetworkCallback(new NetworkIRCodeCallback() {
            @Override
            public String acIRCodeOperation(String action, String param) {
                // A null action or param, or a missing login, returns null before any handler
                // runs, so the caller gets no status JSON in these cases.
                if (action == null || param == null) {
                    BLCommonTools.error("acIRCodeOperation input action or param is null");
                    return null;
                }
                if (IrCodeManager.this.userId == null || IrCodeManager.this.loginSession == null) {
                    BLCommonTools.error("acIRCodeOperation not login");
                    return null;
                }
                // Action names match without regard to case, so "ACSTATUS" reaches queryAcStatus
                // too; an unknown name returns null.
                if (action.equalsIgnoreCase("acStatus")) {
                    return queryAcStatus(param);
                } else if (action.equalsIgnoreCase("acIrCodeQuery")) {
                    return queryAcIrCode(param);
                } else if (action.equalsIgnoreCase("acIrCodeBind")) {
                    return bindAcIrCode(param);
                } else {
                    BLCommonTools.error("Not support action: " + action);
                    return null;
                }
            }

            @Override
            public String irCodeOperation(String action, String param) {
                if (action == null || param == null) {
                    BLCommonTools.error("irCodeOperation input action or param is null");
                    return null;
                }
                if (IrCodeManager.this.userId == null || IrCodeManager.this.loginSession == null) {
                    BLCommonTools.error("irCodeOperation not login");
                    return null;
                }
                // Five actions map to the record handlers below; as with the AC entry point, an
                // unmatched name returns null.
                if (action.equalsIgnoreCase("irCodeListQuery")) {
                    return queryIrCodeList(param);
                } else if (action.equalsIgnoreCase("irCodeCreate")) {
                    return createIrCodeList(param);
                } else if (action.equalsIgnoreCase("irCodeUpdate")) {
                    return updateIrCodeFunction(param);
                } else if (action.equalsIgnoreCase("irCodeListDelete")) {
                    return deleteIrCodeList(param);
                } else if (action.equalsIgnoreCase("irCodeQuery")) {
                    return queryIrCodeFunction(param);
                } else {
                    BLCommonTools.error("Not support action: " + action);
                    return null;
                }
            }
        });
    }

    /**
     * Describes an AC endpoint: it loads the record, reads codeUrl from its description, makes
     * sure the script is on disk, parses it, and returns status, codeUrl, temperature range and
     * the pwr, mode, wind_speed and wdirect lists. Every failure returns null, not a status JSON.
     */
    public final String queryAcStatus(String params) {
        try {
            JSONObject jParam = new JSONObject(params);
            String endpoint = jParam.optString("did", null);
            if (endpoint == null) {
                BLCommonTools.error("queryAcStatus did is null");
                return null;
            }

            // This may answer from the ".info" cache without any network call.
            BLQueryGroupIRCodeInfoResult ircodeInfoResult = queryGroupIrCodeInfo(endpoint);
            if (ircodeInfoResult == null) {
                BLCommonTools.error("queryGroupIRCodeInfo result is null");
                return null;
            }
            if (!ircodeInfoResult.succeed()) {
                BLCommonTools.error("queryGroupIRCodeInfo result is failed");
                return null;
            }

            BLQueryGroupIRCodeInfo irCodeInfo = ircodeInfoResult.getInfo();
            if (irCodeInfo == null) {
                BLCommonTools.error("queryGroupIRCodeInfo result data is null");
                return null;
            }

            String codeDesc = irCodeInfo.getCodeDesc();
            if (codeDesc == null) {
                BLCommonTools.error("queryGroupIRCodeInfo CodeDesc is null");
                return null;
            }

            // The stored description must be JSON text; a parse failure lands in the catch and
            // returns null.
            JSONObject codeDescJson = new JSONObject(codeDesc);
            String codeUrl = codeDescJson.optString("codeUrl", null);
            // The decryption key is taken from the code URL and also passed to downloadIrCode,
            // which decrypts only when it is not null.
            String keyCode = BLFileUtils.getFileKeyByUrlNew(codeUrl);

            // The script is cached under the endpoint id alone, beside the endpoint id + ".info"
            // record file.
            String scriptPath = irCodeFilePath(endpoint);
            if (scriptPath == null) {
                BLCommonTools.error("queryAcStatus did is invalid");
                return null;
            }
            File file = new File(scriptPath);
            // An existing script is used without checking it against codeUrl; addGroupIrCode and
            // deleteGroupIrCode remove it so a changed binding downloads a new one.
            if (!file.exists()) {
                //download
                BLDownLoadIRCodeResult downloadResult = downloadIrCode(codeUrl, scriptPath, keyCode);
                if (downloadResult.succeed()) {
                    BLCommonTools.debug("downloadIRCodeScript success: " + downloadResult.getSavePath());
                } else {
                    BLCommonTools.error("downloadIRCodeScript failed: " + downloadResult.getMsg());
                    return null;
                }
            }

            // Parses the script at scriptPath itself, not the path held in the download result.
            BLIrdaConProductResult infoResult = parseIrdaInfo(scriptPath);
            if (!infoResult.succeed()) {
                BLCommonTools.error("queryACIRCodeInfomation failed: " + infoResult.getMsg());
                return null;
            }

            int minTemp = infoResult.getIrdaInfo().min_temperature;
            int maxTemp = infoResult.getIrdaInfo().max_temperature;

            JSONObject info = new JSONObject();
            info.put("status", 0);
            info.put("codeUrl", codeUrl);
            info.put("minTemp", minTemp);
            info.put("maxTemp", maxTemp);

            //pwr array
            JSONArray pwrArray = new JSONArray();
            // Every entry of the status array is copied; the "pwr" key is set inside the loop, so
            // an empty status array leaves it out of the reply.
            for (int i = 0; i < infoResult.getIrdaInfo().status.length; i++) {
                pwrArray.put(infoResult.getIrdaInfo().status[i]);
                info.put("pwr", pwrArray);
            }

            //mode array
            JSONArray modeArray = new JSONArray();
            // Copying stops at the first zero after index 0, while a zero at index 0 is kept as a
            // value; [0, 1, 2, 0, 0] gives [0, 1, 2]. The two loops below apply the same rule.
            for (int i = 0; i < infoResult.getIrdaInfo().mode.length; i++) {
                int mode = infoResult.getIrdaInfo().mode[i];
                if (i != 0 && mode == 0) {
                    break;
                }
                modeArray.put(mode);
            }
            info.put("mode", modeArray);

            //windspeed array
            JSONArray windspeedArray = new JSONArray();
            for (int i = 0; i < infoResult.getIrdaInfo().windspeed.length; i++) {
                int windspeed = infoResult.getIrdaInfo().windspeed[i];
                if (i != 0 && windspeed == 0) {
                    break;
                }
                windspeedArray.put(windspeed);
            }
            info.put("wind_speed", windspeedArray);

            //windirect array
            JSONArray windirectArray = new JSONArray();
            for (int i = 0; i < infoResult.getIrdaInfo().windirect.length; i++) {
                int windirect = infoResult.getIrdaInfo().windirect[i];
                if (i != 0 && windirect == 0) {
                    break;
                }
                windirectArray.put(windirect);
            }
            info.put("wdirect", windirectArray);

            return info.toString();
        } catch (JSONException e) {
            BLCommonTools.handleError(e);
        }
        return null;
    }

    /**
     * Turns a requested AC state into a hex code from the cached script; unlike queryAcStatus it
     * always answers with a status JSON, and -3001 when the params are not valid JSON.
     */
    public final String queryAcIrCode(String params) {
        JSONObject ret = new JSONObject();
        try {
            JSONObject jsonParam = new JSONObject(params);
            String did = jsonParam.optString("did", null);
            if (did == null) {
                BLCommonTools.error("queryAcStatus did is null");
                ret.put("status", -3002);
                return ret.toString();
            }
            // Missing fields take defaults: power, mode, wind speed, direction and key 0, and
            // temperature 26, so {"did":"d1","power":1} asks for power 1 at 26.
            int power = jsonParam.optInt("power", 0);
            int temp = jsonParam.optInt("temp", 26);
            int mode = jsonParam.optInt("mode", 0);
            int windSpeed = jsonParam.optInt("wind_speed", 0);
            int windirect = jsonParam.optInt("wdirect", 0);
            int key = jsonParam.optInt("key", 0);

            String scriptPath = irCodeFilePath(did);
            if (scriptPath == null) {
                BLCommonTools.error("queryAcIrCode did is invalid");
                ret.put("status", -3002);
                return ret.toString();
            }
            File file = new File(scriptPath);
            // No download happens here; the script must already exist, normally fetched by
            // queryAcStatus, or the answer is -3113.
            if (!file.exists()) {
                BLCommonTools.error("ircode script not exit");
                ret.put("status", -3113);
                return ret.toString();
            }

            BLIrdaConState irdaState = new BLIrdaConState();
            irdaState.status = power;
            irdaState.mode = mode;
            irdaState.temperature = temp;
            irdaState.wind_speed = windSpeed;
            irdaState.wind_direct = windirect;

            BLIrdaConDataResult result = outputIrdaData(scriptPath, key, irdaState);
            // The status is copied as it is; "irData" is added only on success.
            ret.put("status", result.getStatus());
            if (result.succeed()) {
                ret.put("irData", result.getIrcode());
            }
            return ret.toString();
        } catch (JSONException e) {
            BLCommonTools.handleError(e);
        }
        return "{\"status\": -3001}";
    }

    /**
     * Binds a code URL to an endpoint by storing {"codeUrl": …} as its description, with no
     * function list.
     */
    public final String bindAcIrCode(String params) {
        JSONObject ret = new JSONObject();
        try {
            JSONObject jsonParam = new JSONObject(params);
            String did = jsonParam.optString("did", null);
            if (did == null) {
                BLCommonTools.error("bindAcIRCode did is null");
                ret.put("status", -3002);
                return ret.toString();
            }
            String codeUrl = jsonParam.optString("codeUrl", null);
            if (codeUrl == null) {
                BLCommonTools.error("bindAcIRCode codeUrl is null");
                ret.put("status", -3002);
                return ret.toString();
            }
            BLQueryGroupIRCodeInfo irCode = new BLQueryGroupIRCodeInfo();
            irCode.setEndpointId(did);
            JSONObject codeDesc = new JSONObject();
            codeDesc.put("codeUrl", codeUrl);
            irCode.setCodeDesc(codeDesc.toString());
            // A null result, from a JSONException inside addGroupIrCode, is reported as -3001.
            BLBaseResult result = addGroupIrCode(irCode);
            if (result != null) {
                ret.put("status", result.getStatus());
            } else {
                ret.put("status", -3001);
            }
            return ret.toString();
        } catch (JSONException e) {
            BLCommonTools.handleError(e);
        }
        //unknown
        return "{\"status\": -3001}";
    }

     /**
     * 查询ircode的信息
     * @param params
     * did：设备id(不填返回错误)；
     * @return
     * status:ircode的状态值；
     * irDataList:ircode分类功能列表，下面的item信息字段：
     * code-ircode值，function-功能；
     * irInfo：ircode相关描述信息；
     */
    public final String queryIrCodeList(String params) {
        // A null record result is reported as -3002; a failed one passes its own status through,
        // for example -3006 when the server sent nothing.
        JSONObject ret = new JSONObject();
        try {
            JSONObject jsonParam = new JSONObject(params);
            String did = jsonParam.optString("did", null);
            if (did == null) {
                BLCommonTools.error("queryAcStatus did is null");
                ret.put("status", -3002);
                return ret.toString();
            }
            BLQueryGroupIRCodeInfoResult ircodeInfoResult = queryGroupIrCodeInfo(did);
            if (ircodeInfoResult == null) {
                BLCommonTools.error("queryGroupIRCodeInfo result is null");
                ret.put("status", -3002);
                return ret.toString();
            }
            if (!ircodeInfoResult.succeed()) {
                BLCommonTools.error("queryGroupIRCodeInfo result is failed");
                ret.put("status", ircodeInfoResult.getStatus());
                return ret.toString();
            }

            // getInfo is read without a null check; a success reply without data has already been
            // turned into -3006 by queryGroupIrCodeInfo.
            ArrayList<BLQueryGroupIRCodeInfo.BLIRDataInfo> list = ircodeInfoResult.getInfo().getIrData();
            JSONArray arrayIrData = new JSONArray();
            for (BLQueryGroupIRCodeInfo.BLIRDataInfo irData : list) {
                JSONObject irDataItem = new JSONObject();
                // org.json drops null values, so an item whose code is null carries only
                // "function".
                irDataItem.put("code", irData.getCode());
                irDataItem.put("function", irData.getFunction());
                arrayIrData.put(irDataItem);
            }
            ret.put("status", 0);
            ret.put("irDataList", arrayIrData);

            String codeDesc = ircodeInfoResult.getInfo().getCodeDesc();
            if (codeDesc != null) {
                // The stored description is parsed back into an object; text that is not JSON ends
                // in the catch and the fixed -3001 answer.
                ret.put("irInfo", new JSONObject(codeDesc));
            }
            return ret.toString();
        } catch (JSONException e) {
            BLCommonTools.handleError(e);
        }
        //unknown
        return "{\"status\": -3001}";
    }

    /**
     * 查询ircode功能映射
     * @param params
     * did：设备id(不填返回错误)；
     * function：码的功能分类(不填返回错误)；
     * @return
     * status:ircode的状态值 0-成功, -3007-不支持该功能；
     * irData：功能的ircode；
     */
    public final String queryIrCodeFunction(String params) {
        // Finds the code bound to one function of an endpoint, with the same did and record checks
        // as queryIrCodeList.
        JSONObject ret = new JSONObject();
        try {
            JSONObject jsonParam = new JSONObject(params);
            String did = jsonParam.optString("did", null);
            if (did == null) {
                BLCommonTools.error("queryIRCodeFunction did is null");
                ret.put("status", -3002);
                return ret.toString();
            }
            String function = jsonParam.optString("function", null);
            if (function == null) {
                BLCommonTools.error("queryIRCodeFunction function is null");
                ret.put("status", -3002);
                return ret.toString();
            }

            BLQueryGroupIRCodeInfoResult ircodeInfoResult = queryGroupIrCodeInfo(did);

            if (ircodeInfoResult == null) {
                BLCommonTools.error("queryIRCodeFunction result is null");
                ret.put("status", -3002);
                return ret.toString();
            }

            if (!ircodeInfoResult.succeed()) {
                BLCommonTools.error("queryIRCodeFunction result is failed");
                ret.put("status", ircodeInfoResult.getStatus());
                return ret.toString();
            }

            ArrayList<BLQueryGroupIRCodeInfo.BLIRDataInfo> list = ircodeInfoResult.getInfo().getIrData();
            // -3007 stays the answer unless a function matches; the first case-insensitive match
            // wins, so "Power" finds "power".
            ret.put("status", -3007);
            for (BLQueryGroupIRCodeInfo.BLIRDataInfo irData : list) {
                if (irData.getFunction().equalsIgnoreCase(function)) {
                    ret.put("status", 0);
                    ret.put("irData", irData.getCode());
                    break;
                }
            }
            return ret.toString();
        } catch (JSONException e) {
            BLCommonTools.handleError(e);
        }
        //unknown
        return "{\"status\": -3001}";
    }

    /**
     * 更新ircode分类功能列表
     * @param params
     * did：设备id；
     * irDataList：更新码项列表（同创建码列表项）
     * @return
     * status:ircode的状态值；
     */
    public final String updateIrCodeFunction(String params) {
        // Replaces the endpoint's function list; irDataList must be present, and an empty array
        // sends a body with no "irData".
        JSONObject ret = new JSONObject();
        try {
            JSONObject jsonParam = new JSONObject(params);
            String did = jsonParam.optString("did", null);
            if (did == null) {
                BLCommonTools.error("updateIRCodeFunction did is null");
                ret.put("status", -3002);
                return ret.toString();
            }
            JSONArray irdaArray = jsonParam.optJSONArray("irDataList");
            if(irdaArray == null) {
                BLCommonTools.error("createIRCodeList irdaArray is null");
                ret.put("status", -3002);
                return ret.toString();
            }

            BLQueryGroupIRCodeInfo irCodeInfo = new BLQueryGroupIRCodeInfo();
            irCodeInfo.setEndpointId(did);

            if (irdaArray != null && irdaArray.length() >0) {
                for (int i = 0; i < irdaArray.length(); i++) {
                    JSONObject irdaItem = irdaArray.getJSONObject(i);
                    BLQueryGroupIRCodeInfo.BLIRDataInfo dataInfo = irCodeInfo.new BLIRDataInfo();
                    dataInfo.setCode(irdaItem.optString("code", null));
                    dataInfo.setFunction(irdaItem.optString("function", null));
                    // icon and name are kept on each item, but updateGroupIrCodeFunctions puts
                    // only function and code into the request.
                    dataInfo.setIcon(irdaItem.optString("icon", null));
                    dataInfo.setName(irdaItem.optString("name", null));
                    irCodeInfo.getIrData().add(dataInfo);
                }

            }

            BLBaseResult result = updateGroupIrCodeFunctions(irCodeInfo);
            // updateGroupIrCodeFunctions never returns null, so the status is read directly.
            ret.put("status", result.getStatus());
            return ret.toString();
        } catch (JSONException e) {
            BLCommonTools.handleError(e);
        }
        //unknown
        return "{\"status\": -3001}";
    }

    /**
     * 创建ircode分类功能列表
     * @param params
     * did：设备id；
     * irDataList：码项的列表，不能为空, code-ircode值，function-功能， icon- 显示图标, name-名称
     * irInfo：ircode描述信息,不能为空
     * @return
     * status:ircode的状态值；
     */
    public final String createIrCodeList(String params) {
        // Creates a binding from a function list and a description; did, irDataList and irInfo
        // must all be present or the answer is -3002.
        JSONObject ret = new JSONObject();
        try {
            JSONObject jsonParam = new JSONObject(params);
            String did = jsonParam.optString("did", null);
            if (did == null) {
                BLCommonTools.error("createIRCodeList did is null");
                ret.put("status", -3002);
                return ret.toString();
            }
            JSONArray irdaArray = jsonParam.optJSONArray("irDataList");
            if(irdaArray == null) {
                BLCommonTools.error("createIRCodeList irdaArray is null");
                ret.put("status", -3002);
                return ret.toString();
            }

            JSONObject irCodeInfo = jsonParam.optJSONObject("irInfo");
            if (irCodeInfo == null) {
                BLCommonTools.error("createIRCodeList irInfo is null");
                ret.put("status", -3002);
                return ret.toString();
            }

            BLQueryGroupIRCodeInfo irCode = new BLQueryGroupIRCodeInfo();
            irCode.setEndpointId(did);
            // The irInfo object is stored as its JSON text, which queryAcStatus and
            // queryIrCodeList parse back later.
            irCode.setCodeDesc(irCodeInfo.toString());

            if (irdaArray != null && irdaArray.length() >0) {
                for (int i = 0; i < irdaArray.length(); i++) {
                    JSONObject irdaItem = irdaArray.getJSONObject(i);
                    BLQueryGroupIRCodeInfo.BLIRDataInfo dataInfo = irCode.new BLIRDataInfo();
                    dataInfo.setCode(irdaItem.optString("code", null));
                    dataInfo.setFunction(irdaItem.optString("function", null));
                    dataInfo.setIcon(irdaItem.optString("icon", null));
                    dataInfo.setName(irdaItem.optString("name", null));
                    irCode.getIrData().add(dataInfo);
                }

            }

            BLBaseResult result = addGroupIrCode(irCode);
            if (result != null) {
                ret.put("status", result.getStatus());
            } else {
                ret.put("status", -3001);
            }
            return ret.toString();
        } catch (JSONException e) {
            BLCommonTools.handleError(e);
        }
        //unknown
        return "{\"status\": -3001}";
    }

    /**
     * 删除ircode分类功能列表
     * @param params
     * did：设备id；
     * functionList：分类功能列表（不能为空）
     * @return
     * status:ircode的状态值；
     */
    public final String deleteIrCodeList(String params) {
        // Removes the named functions from an endpoint; functionList must be present, and each
        // entry is read as a string.
        JSONObject ret = new JSONObject();
        try {
            JSONObject jsonParam = new JSONObject(params);
            String did = jsonParam.optString("did", null);
            if (did == null) {
                BLCommonTools.error("delIRCodeList did is null");
                ret.put("status", -3002);
                return ret.toString();
            }
            JSONArray funcList = jsonParam.optJSONArray("functionList");
            if (funcList == null) {
                BLCommonTools.error("delIRCodeList functionList is null");
                ret.put("status", -3002);
                return ret.toString();
            }

            ArrayList<String> deleteList = new ArrayList<>();
            for (int i = 0; i < funcList.length(); i ++) {
                deleteList.add(funcList.getString(i));
            }

            BLBaseResult result = deleteGroupIrCodeFunctions(did, deleteList);
            // A null result, from a JSONException inside deleteGroupIrCodeFunctions, becomes
            // -3001.
            if (result != null) {
                ret.put("status", result.getStatus());
            } else {
                ret.put("status", -3001);
            }
            return ret.toString();
        } catch (JSONException e) {
            BLCommonTools.handleError(e);
        }
        //unknown
        return "{\"status\": -3001}";
    }

    // Decrypts the downloaded script in place; the encrypted original is kept as "<path>.bak".
    private static String decryptScriptFile(String filepath, String keyCode) {
        // Returns the same path on success and null on every failure, which downloadIrCode reports
        // as -3112.
        if (filepath == null) {
            return null;
        }
        try {
            File file = new File(filepath);
            if (file.exists() == false) {
                BLCommonTools.debug("ircode script not exit");
                return null;
            }

            String filepathTemp = filepath + ".bak";
            File bakFile = new File(filepathTemp);
            // An older backup is removed first so the rename has a free target; after the rename
            // no file is left at filepath until decryption writes it again.
            if (bakFile.exists()) {
                bakFile.delete();
            }
            file.renameTo(bakFile);

            // The encrypted bytes are read from the backup, not from the original path.
            byte[] scriptData = BLFileUtils.readFileBytes(bakFile);
            if (scriptData == null) {
                return null;
            }

            keyCode = KEY_PREFIX + keyCode;

            // The same 16-byte IV is used for every script.
            byte ivCode[] = {
                    (byte) 0xea, (byte) 0xa4, (byte) 0x7a, (byte) 0x3a,
                    (byte) 0xeb, (byte) 0x08, (byte) 0x22, (byte) 0xa2,
                    (byte) 0x19, (byte) 0x18, (byte) 0xc5, (byte) 0xd7,
                    (byte) 0x1d, (byte) 0x36, (byte) 0x15, (byte) 0xaa};

            // The prefixed key is turned into the real AES key by aeskeyDecrypt, then the script
            // is decrypted with PKCS7 padding.
            String realKey = BLCommonTools.aeskeyDecrypt(keyCode);
            byte[] content = BLCommonTools.aesPKCS7PaddingDecryptToByte(realKey, ivCode, scriptData);
            // On failure here the encrypted data stays only in the backup, so a later
            // queryAcStatus finds no script and downloads it again.
            if (content == null) {
                return null;
            }

            File irfile = new File(filepath);
            if (irfile.exists()) {
                irfile.delete();
            }
            // The decrypted bytes are written to a new file at the original path.
            irfile.createNewFile();

            boolean bSave = BLFileUtils.saveBytesToFile(content, irfile);
            if (bSave == false) {
                return null;
            }

            return filepath;
        } catch (Exception e) {
            BLCommonTools.handleError(e);
            return null;
        }
    }

    /**
     * Resolves a name inside the ircode directory and returns it only when its canonical parent is
     * that directory: "abc.info" gives the directory plus "abc.info", while "../x" or "a/b" give
     * null.
     */
    private static String irCodeFilePath(String name) {
        // The directory comes from the controller on every call, so each name is checked against
        // its current value.
        String base = BLLet.Controller.queryIRCodePath() + File.separator;
        String path = base + name;
        try {
            File parent = new File(path).getCanonicalFile().getParentFile();
            if (parent != null && parent.equals(new File(base).getCanonicalFile())) {
                return path;
            }
        } catch (IOException e) {
            // An IOException while resolving canonical paths also yields null.
            BLCommonTools.handleError(e);
        }
        return null;
    }

    /**
     * Deletes the named files of the ircode directory, the cached copies of an endpoint's record
     * and script, after the record changed on the server, so the next query reads it again.
     */
    private static void deleteIrCodeFiles(String... names) {
        for (String name : names) {
            String path = irCodeFilePath(name);
            // Names rejected by irCodeFilePath are skipped; a missing file only makes delete
            // return false, and that result is not checked.
            if (path != null) {
                new File(path).delete();
            }
        }
    }

    /**
     * A path that already names "mtag" is returned as given; otherwise the base URL is prefixed
     * with one slash between them and "&mtag=gz" is appended, so "a/b?x=1" becomes base +
     * "/a/b?x=1&mtag=gz".
     */
    private static String buildDownloadUrl(final String url) {
        if (!url.contains("mtag")) {
            String url_temp = BLApiUrls.IRCode.URL_IRCODE_BASE();
            if (url.startsWith("/")) {
                url_temp += (url + "&mtag=gz");
            } else {
                url_temp += ("/" + url + "&mtag=gz");
            }
            return url_temp;
        }
        return url;
    }

    /**
     * Adds the key once: a URL that already holds "mkey" is kept, one with "?" gets "&mkey=K", and
     * one without gets "?mkey=K".
     */
    private static String appendKeyParam(final String url, final String key) {
        String url_temp = url;
        if (!url.contains("mkey")) {
            if (url.contains("?")) {
                url_temp += ("&mkey=" + key);
            } else {
                url_temp += ("?mkey=" + key);
            }
        }
        return url_temp;
    }

    @Override
    public final void onLogin(BLLoginResult loginResult) {
        userId = loginResult.getUserid();
        loginSession = loginResult.getLoginsession();
    }
}
