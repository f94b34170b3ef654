/*
 * Starts the local cloud server from IrCodeCloud on a free port, points blircode.cloud.url and
 * blircode.path at it and at a temporary folder, and signs in once for the class. All tests share
 * that manager, server and folder, and the server keeps family records between tests, so each test
 * uses its own device ids and any test that signs out signs back in.
 */
package cn.com.broadlink.ircode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.ircode.result.BLDownLoadIRCodeResult;
import cn.com.broadlink.ircode.result.BLIrdaConDataResult;
import cn.com.broadlink.ircode.result.BLResponseResult;
import cn.com.broadlink.networkapi.NativeIRCodeLayer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import cloud.IrCodeCloud;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job through IrCodeManager as a caller joins it, against the cloud stand-in.
 */
public class IrCodeManagerTest {

    /**
     * As a class rule, the folder exists before start() runs and is deleted after the last test.
     */
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();
    private static HttpServer cloud;
    private static IrCodeManager manager;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back on the next line; the
        // catalogue path is relative, so tests must run from the folder that holds stubs.
        cloud = IrCodeCloud.start(0, "stubs/cloud/catalogue.json");
        System.setProperty("blircode.cloud.url", "http://127.0.0.1:" + cloud.getAddress().getPort());
        // Downloaded scripts and cached endpoint replies land in this folder, including the
        // tv-3.info file written below.
        System.setProperty("blircode.path", FOLDER.newFolder("ircode").getPath());
        manager = IrCodeManager.getInstance();
        manager.init("test-license");
        manager.setFamilyId("test-family");
        manager.registerCallback();
        login("test-user");
    }

    @AfterClass
    public static void stop() {
        cloud.stop(0);
    }

    private static void login(String user) {
        BLLoginResult login = new BLLoginResult();
        login.setUserid(user);
        // The local server only checks that a loginsession header is present, so any text serves;
        // a null user also gets a null session, which is fully signed out.
        login.setLoginsession(user == null ? null : "session");
        manager.onLogin(login);
    }

    /**
     * These helpers parse the reply as a JSON object, so tests that expect a null reply call
     * NativeIRCodeLayer directly.
     */
    private static JSONObject ac(String action, String param) {
        return new JSONObject(NativeIRCodeLayer.acIRCodeOperation(action, param));
    }

    private static JSONObject ir(String action, String param) {
        return new JSONObject(NativeIRCodeLayer.irCodeOperation(action, param));
    }

    private static void assertFound(BLResponseResult result, String expected) {
        assertEquals(0, result.getStatus());
        assertTrue(result.getResponseBody(), result.getResponseBody().contains(expected));
    }

    @Test
    public void nativeActionsNeedLoginAndAKnownAction() {
        login(null);
        assertNull(NativeIRCodeLayer.acIRCodeOperation("acStatus", "{\"did\":\"j1\"}"));
        assertNull(NativeIRCodeLayer.irCodeOperation("irCodeListQuery", "{\"did\":\"j1\"}"));
        // Signing back in here keeps the shared manager usable for the other tests.
        login("test-user");
        assertNull(NativeIRCodeLayer.irCodeOperation("irCodeRename", "{\"did\":\"j1\"}"));
        assertEquals(-1, ir("irCodeListQuery", "{\"did\":\"j1\"}").getInt("status"));
    }

    @Test
    public void catalogue() {
        assertFound(manager.queryIrCodeType(), "Air conditioner");
        assertFound(manager.queryBrands(1), "Coolair");
        // Type 99 has no brand list in the catalogue, so the server reports not found, which shows
        // here as status -1 with a null body.
        BLResponseResult unknown = manager.queryBrands(99);
        assertEquals(-1, unknown.getStatus());
        assertNull(unknown.getResponseBody());
    }

    @Test
    public void setTopBoxes() {
        assertFound(manager.getSubAreas(100), "Riverside");
        assertFound(manager.queryStb(101), "CityCable");
        assertFound(manager.queryStbBrands("CityCable", "HD", null), "Boxmax");
        assertFound(manager.queryStbChannels(101, 7), "Sport");
    }

    @Test
    public void scriptAddresses() {
        assertFound(manager.getScriptUrl(11), "coolair-1");
        assertFound(manager.getStbScriptUrl(101, 7, 0), "boxmax-1");
        assertFound(manager.getCloudScriptUrl(31), "vistar-1");
        // Brand 11 has a plain script but no cloud script, so the same id that succeeded above
        // fails here with -1.
        assertEquals(-1, manager.getCloudScriptUrl(11).getStatus());
    }

    @Test
    public void recognizeIrCode() {
        assertFound(manager.recognizeIrCode("2600080020001000"), "vistar-1");
        assertEquals(-1, manager.recognizeIrCode("2600").getStatus());
    }

    @Test
    public void downloadDecryptsAndMapsErrors() throws Exception {
        String path = FOLDER.getRoot() + "/vistar";
        // The url is relative to the cloud base; the file at path must then hold the decrypted
        // script text, which is checked by its start.
        BLDownLoadIRCodeResult result = manager.downloadIrCode("/ircode/script/download?name=vistar-1", path, "k1");
        assertEquals(0, result.getStatus());
        assertEquals(path, result.getSavePath());
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8").startsWith("code=1f"));

        // The server answers 414 for a script name it lacks, and the manager reports that as
        // -3106.
        assertEquals(-3106, manager.downloadIrCode("/ircode/script/download?name=none", path, "k1").getStatus());
        // The url names mkey k1 while k2 is passed; the mismatch ends in -3112 with no save path.
        BLDownLoadIRCodeResult wrongKey = manager.downloadIrCode("/ircode/script/download?name=vistar-1&mkey=k1",
                path, "k2");
        assertEquals(-3112, wrongKey.getStatus());
        assertNull(wrongKey.getSavePath());
    }

    @Test
    public void acScriptInfoAndCode() {
        String path = FOLDER.getRoot() + "/frostline";
        manager.downloadIrCode("/ircode/script/download?name=frostline-1", path, "k1");
        BLIrdaConProduct info = manager.parseIrdaInfo(path).getIrdaInfo();
        assertEquals(18, info.min_temperature);
        assertEquals(28, info.max_temperature);
        assertEquals(-3001, manager.parseIrdaInfo(path + ".none").getStatus());

        BLIrdaConState state = new BLIrdaConState();
        state.status = 1;
        state.mode = 2;
        state.temperature = 20;
        state.wind_speed = 1;
        state.wind_direct = 1;
        // Mode 2 at 20 degrees lies inside the 18 to 28 range read above, so a code at frequency
        // 38 comes back; 30 degrees is above the maximum of 28 and fails with -3001.
        BLIrdaConDataResult code = manager.outputIrdaData(path, 0, state);
        assertEquals(38, code.getFreq());
        assertEquals("3b002601021401017a", code.getIrcode());
        state.temperature = 30;
        assertEquals(-3001, manager.outputIrdaData(path, 0, state).getStatus());
    }

    @Test
    public void acBindStatusAndCode() {
        // Before any binding the device has no script, so a code query fails with -3113.
        assertEquals(-3113, ac("acIrCodeQuery", "{\"did\":\"ac-1\"}").getInt("status"));
        assertEquals(0, ac("acIrCodeBind", "{\"did\":\"ac-1\",\"codeUrl\":\"/ircode/script/download?name=coolair-1\"}")
                .getInt("status"));
        // These values come from the coolair-1 script just bound: lowest temperature 16, five
        // modes, four wind speeds and two directions.
        JSONObject status = ac("acStatus", "{\"did\":\"ac-1\"}");
        assertEquals(16, status.getInt("minTemp"));
        assertEquals("[0,1,2,3,4]", status.getJSONArray("mode").toString());
        assertEquals("[0,1,2,3]", status.getJSONArray("wind_speed").toString());
        assertEquals("[0,1]", status.getJSONArray("wdirect").toString());
        assertEquals("2a002601011802006c", ac("acIrCodeQuery",
                "{\"did\":\"ac-1\",\"power\":1,\"temp\":24,\"mode\":1,\"wind_speed\":2}").getString("irData"));
        assertEquals(-3002, ac("acIrCodeQuery", "{\"did\":\"../ac-1\"}").getInt("status"));
        // A new binding drops the old script with the cached record.
        ac("acIrCodeBind", "{\"did\":\"ac-1\",\"codeUrl\":\"/ircode/script/download?name=frostline-1\"}");
        // After rebinding to frostline-1, the lowest temperature is that script's 18, as
        // parseIrdaInfo read it earlier.
        assertEquals(18, ac("acStatus", "{\"did\":\"ac-1\"}").getInt("minTemp"));
    }

    @Test
    public void irCodeCreateListQueryUpdateDelete() {
        // A create with no irInfo and an empty irDataList is refused with -3002.
        assertEquals(-3002, ir("irCodeCreate", "{\"did\":\"tv-1\",\"irDataList\":[]}").getInt("status"));
        assertEquals(0, ir("irCodeCreate", "{\"did\":\"tv-1\",\"irInfo\":{\"brand\":\"Vistar\"},"
                + "\"irDataList\":[{\"function\":\"power\",\"code\":\"aa01\"}]}").getInt("status"));
        assertEquals("aa01", ir("irCodeQuery", "{\"did\":\"tv-1\",\"function\":\"power\"}").getString("irData"));
        assertEquals(0, ir("irCodeUpdate", "{\"did\":\"tv-1\",\"irDataList\":[{\"function\":\"mute\",\"code\":\"aa02\"}]}")
                .getInt("status"));
        // Traced: the create stores power, the update adds mute, and this delete drops power,
        // leaving only mute.
        assertEquals(0, ir("irCodeListDelete", "{\"did\":\"tv-1\",\"functionList\":[\"power\"]}").getInt("status"));
        // A change on the server drops the endpoint's cached reply, so this query reads the server again.
        JSONObject list = ir("irCodeListQuery", "{\"did\":\"tv-1\"}");
        assertEquals("[{\"code\":\"aa02\",\"function\":\"mute\"}]", list.getJSONArray("irDataList").toString());
        assertEquals("Vistar", list.getJSONObject("irInfo").getString("brand"));
        // Function names match without regard to case: MUTE finds mute.
        assertEquals("aa02", ir("irCodeQuery", "{\"did\":\"tv-1\",\"function\":\"MUTE\"}").getString("irData"));
        assertEquals(-3007, ir("irCodeQuery", "{\"did\":\"tv-1\",\"function\":\"power\"}").getInt("status"));
        assertEquals(-1, ir("irCodeUpdate", "{\"did\":\"tv-2\",\"irDataList\":[]}").getInt("status"));
    }

    @Test
    public void replyWithoutDataIsAnError() throws Exception {
        // A cached reply is read as the server's own: status 0 with no data object.
        Files.write(new File(System.getProperty("blircode.path"), "tv-3.info").toPath(), "{\"status\":0}".getBytes());
        // The manager reads an endpoint's cached reply from <did>.info in blircode.path; a reply
        // with status 0 but no data gives -3006 for both the list query and the single query.
        assertEquals(-3006, ir("irCodeListQuery", "{\"did\":\"tv-3\"}").getInt("status"));
        assertEquals(-3006, ir("irCodeQuery", "{\"did\":\"tv-3\",\"function\":\"power\"}").getInt("status"));
    }
}
