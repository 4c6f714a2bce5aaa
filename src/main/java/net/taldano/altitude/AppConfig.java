package net.taldano.altitude;

public class AppConfig {
    public static final String PARTNER_ID = "";
    public static final String APP_ID = "";
    public static String API_HOST = System.getProperty("altitude.api_host", "https://api.vendor.example/altitude/");

    public static final boolean LOG_DEBUG = true;

    public static String KEFU_PAGE_URL = "https://maker.example/app/altitude/help.html";
    public static String VIP_PROTOCOL_PAGE_URL = "https://m.vendor.example/app/common/vip_protocol.html";
    public static String PRIVACY_PAGE_URL = "https://www.maker.example/app/common/privacy_altitude.html";
    public static String PROTOCOL_PAGE_URL = "https://www.maker.example/app/common/protocol.html";
    public static String HELP_PAGE_URL = "https://www.maker.example/?p=93";
    public static String UMENG_APPKEY = "";
    public static String SHARE_URL = "https://a.app.qq.com/o/simple.jsp?pkgname=net.taldano.altitude";
    public static String ICP_CODE = "";

    public static String GDT_APP_ID = "";
    public static String GDT_BANNER_ID = "";

    public static String GDT_INTERSTITIL_ID = "";

    public static String BU_APP_ID = "";
    public static String BU_OPEN_SCREEN_ID = "";
    public static String BU_HALF_SCREEN_INTERSTITIL_ID = "";
    public static String BU_FULL_SCREEN_INTERSTITIL_ID = "";

}
