package org.cocos2dx.javascript;

/**
 * The app's settings. The hosts are plain fields: a run or a test points them elsewhere before
 * the Application is created.
 */
public class Config {
    public static String TAG = "IxlaLia";

    public static boolean OpenLog = true;
    public static boolean OpenSdk = true;
    public static boolean OpenPermit = true;
    public static boolean OpenFirstView = true;

    /**
     * The login server, which also answers the version check; the resource server; the SDK API.
     */
    public static String LoginHost = "https://login.towergame.example";
    public static String ResHost = "https://res.towergame.example";
    public static String SdkHost = "https://sdk.gamecenter.example";

    /**
     * Carried to the page loader; nothing decodes with it here.
     */
    public static String XXTEA_KEY = "YOUR_XXTEA_KEY";

    /**
     * The name the page's JavaScript finds the bridge under.
     */
    public static String JsName = "wtsdk";

    /**
     * Formats the page loader answers from the hot update's local copies, and formats it never does.
     */
    public static String[] MustFormat = {"js", "json", "png", "jpg", "mp3", "atlas", "txt", "css"};
    public static String[] NegectFormat = {"html", "php"};
}
