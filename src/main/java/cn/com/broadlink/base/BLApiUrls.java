/*
 * Every address is the base plus a fixed path, and since base() runs on each call, setting
 * blircode.cloud.url at runtime redirects the next request without rebuilding anything; the test
 * does this with a randomly chosen port. IRCode names the catalogue, script and recognition paths,
 * while Family only joins a path the caller supplies.
 */
package cn.com.broadlink.base;

/**
 * Cloud addresses. All are built on the base address in the system property
 * "blircode.cloud.url", read on each use.
 */
public final class BLApiUrls {

    /**
     * The default base has no trailing slash and nothing adds or strips one, so every path must
     * begin with '/' and a property value must not end with one.
     */
    private static String base() {
        return System.getProperty("blircode.cloud.url", "http://127.0.0.1:8090");
    }

    public static final class IRCode {

        /**
         * Plain concatenation: a base B and the path "/ircode/type/query" give
         * "B/ircode/type/query".
         */
        public static String getIRCodeCommonUrl(String path) {
            return base() + path;
        }

        public static String URL_IRCODE_BASE() {
            return base();
        }

        public static String URL_IRCODE_QUERY_TYPE() {
            return getIRCodeCommonUrl("/ircode/type/query");
        }

        public static String URL_IRCODE_QUERY_BRAND() {
            return getIRCodeCommonUrl("/ircode/brand/query");
        }

        public static String URL_IRCODE_SUBAREAGET() {
            return getIRCodeCommonUrl("/ircode/area/query");
        }

        public static String URL_IRCODE_STB_QUERY() {
            return getIRCodeCommonUrl("/ircode/stb/provider/query");
        }

        public static String URL_IRCODE_STB_QUERY_BRAND() {
            return getIRCodeCommonUrl("/ircode/stb/brand/query");
        }

        public static String URL_IRCODE_STB_CHANNEL_LIST() {
            return getIRCodeCommonUrl("/ircode/stb/channel/query");
        }

        public static String URL_IRCODE_SCRIPT_GET_URL() {
            return getIRCodeCommonUrl("/ircode/script/url");
        }

        public static String URL_IRCODE_STB_SCRIPT_GET_URL() {
            return getIRCodeCommonUrl("/ircode/stb/script/url");
        }

        public static String CLOUD_IRCODE_SCRIPT_GET_URL() {
            return getIRCodeCommonUrl("/ircode/cloud/script/url");
        }

        public static String URL_IRCODE_RECOGNIZE() {
            return getIRCodeCommonUrl("/ircode/recognize");
        }
    }

    public static final class Family {

        public static String getFamilyCommonUrl(String path) {
            return base() + path;
        }
    }
}
