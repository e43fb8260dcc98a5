/*
 * Connects a game that runs inside a WebView to a channel SDK (ZwPlatform), a reward-video ad SDK
 * (TTAdSdk), OAID helper classes loaded by reflection, and the game's own HTTP login, order and
 * config servers. All shared state lives in static fields: AppActivity forwards its lifecycle
 * events here, the JS side calls entry points such as login, pay and report through JsInterface,
 * and results go back to JS through JsInterface wt* callbacks. appInit must run first with the
 * Application, then init with the activity, because almost every later method uses mActivity and
 * mJsInterface without a null check. Login runs login → sdkLogin (permission gate) →
 * ZwPlatform.login → onLoginResult → checkLogin → loginCall, which then checks registration and
 * preloads an ad. Payment runs pay → requestOrder → sdkPay → ZwPlatform.pay → onPayResult →
 * payCall, and the mIsPaying flag holds off a second payment until payCall clears it.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.game.GameReportHelper;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.ixlalia.base.WtFile;
import com.ixlalia.base.WtLog;
import com.ixlalia.base.WtRes;
import com.ixlalia.base.WtUtil;
import com.ixlalia.hotupdate.WthuRes;
import com.ixlalia.http.OKHttp;
import com.ixlalia.permission.Permission;
import com.ixlalia.webload.WtWebLoad;
import com.ixlalia.webload.WtWebParam;
import com.zongwan.game.sdk.ZwPayParams;
import com.zongwan.game.sdk.ZwUserExtraData;
import com.zongwan.game.sdk.verify.ZwToken;
import com.zongwan.mobile.platform.ZwInitListener;
import com.zongwan.mobile.platform.ZwPlatform;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

public class SdkInterface {
    /**
     * Prefix put in front of every message from loge and error, while Config.TAG is the log tag
     * itself.
     */
    static String TAG = "SdkInterface" ;

    /**
     * The one-argument forms pass a null exception. loge writes through WtLog, whose mIsLog flag
     * appInit copies from Config.OpenLog.
     */
    static void loge(String info) {
        loge(info, null);
    }
    static void loge(String info, Exception e) {
        WtLog.e(Config.TAG, TAG + ": " + info, e);
    }

    /**
     * Unlike loge, this writes straight to android.util.Log.e and does not go through WtLog or its
     * mIsLog flag.
     */
    static void error(String info) {
        error(info, null);
    }

    static void error(String info, Exception e) {
        Log.e(Config.TAG,TAG + ": " + info, e);
    }

    /**
     * Sent as the appid query parameter to the SdkHost registration check in checkLogin's success
     * path.
     */
    static String wtAppid = "YOUR_APP_ID" ;


    /**
     * Set once by appInit. The ad SDK uses it for init and for its ad-native context.
     */
    static Application mApplication;
    /**
     * Assigned in init(AppActivity, Bundle). Dialogs, the channel SDK calls, runOnUiThread and end
     * all dereference it without checking.
     */
    static AppActivity mActivity;
    /**
     * The "data" object of the latest order reply, written by sdkPay before it reads price and
     * product fields from it.
     */
    static JSONObject mPayJson;
    /**
     * The last payload parsed by sdkReport(String), kept after the call.
     */
    static JSONObject mRoleJson;
    static JsInterface mJsInterface;
    /**
     * Result of the latest getIsRegister reply. When it is false, the register event is sent to
     * AppLog.
     */
    static boolean mIsRegister;
    /**
     * Only PayCallbackDetail writes this, after a successful reply.
     */
    static String mpayMethod;

    /**
     * mUid and mSign come from the channel token in checkLogin. requestOrder later sends them as
     * userid and token, so they are null until the first verification attempt.
     */
    static String mUid;
    static String mToken;
    /**
     * Filled by a successful requestGid reply and otherwise left null.
     */
    static String mGid;
    static String mSign;
    /**
     * The "exparam" value from a successful login verification, later sent as platform by
     * requestServerQQ.
     */
    static String mPlatform;
    /**
     * True only after onInitResult gets code 1. Login, logout, pay, report and the other SDK entry
     * points check it.
     */
    static boolean mIsInit      = false;
    /**
     * Marks a login that was asked for while the SDK was still initializing or permissions were
     * pending, so onInitResult or onRequestPermissionsResult can start it later.
     */
    static boolean mIsReqLogin  = false;
    /**
     * Result of the latest loginCall. loginCall also uses it to choose between a first-login and a
     * switch-account callback.
     */
    static boolean mIsLogin     = false;
    /**
     * Set by pay before it requests an order and cleared only in payCall, so every pay outcome
     * must end in payCall.
     */
    static boolean mIsPaying    = false;

    /**
     * Timeout in seconds given to every OKHttp request in this class.
     */
    static long mNetTimeOutSecond  = 60;

    /**
     * Request code handed to Permission.requestPermission. onRequestPermissionsResult acts only on
     * results that carry this same code.
     */
    static int mPermissionCode = 10000;
    /**
     * Count of permissions still being requested, as returned by Permission.requestPermission.
     * Zero means login may go ahead.
     */
    static int mPermissionSize = 0;

    /**
     * The splash overlay while it is on screen, otherwise null. showFirstView and closeFirstView
     * use it to add and remove the overlay only once.
     */
    static View mFirstView;


    /**
     * Raw text of the config reply, null until requestConfig's callback runs. After that,
     * asynConfig answers from this cache without a network request.
     */
    static String mStrCfg;



    /**
     * Both arrays map an OAID SDK version code to an interface class name. Only OAID_V_1_0_25 is
     * registered in the static block below.
     */
    private static SparseArray<String> mIIdentifierListenerPath = new SparseArray<>();
    private static SparseArray<String> mIdSupplierPath = new SparseArray<>();

    /**
     * OAID SDK 1.0.25 版本
     */
    public static final int OAID_V_1_0_25 = 3;

    static {
        // Stores the listener and supplier names under key 3, the value obtainOaId must be given
        // for the lookups to find them.
        mIIdentifierListenerPath.put(OAID_V_1_0_25, "com.bun.miitmdid.interfaces.IIdentifierListener");
        mIdSupplierPath.put(OAID_V_1_0_25, "com.bun.miitmdid.interfaces.IdSupplier");
    }

    /**
     * Holder idiom: the JVM creates the instance the first time getInstance touches
     * SingletonHolder, and class initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
        static SdkInterface instance = new SdkInterface();
    }

    private SdkInterface(){
    }

    /**
     * The constructor is private, so this is the only instance, and IIdentifierListenerImpl's
     * setOaId calls reach it.
     */
    public static SdkInterface getInstance(){
        return SingletonHolder.instance;
    }

    /**
     * oaId is static and shared. oaIdVersion belongs to the instance and chooses which supplier
     * class the listener proxy looks up.
     */
    private static String oaId;
    private int oaIdVersion;

    /**
     * Returns an empty string until the OAID listener has stored a value.
     */
    public static String getOaId(){
        if(oaId == null){
            return "";
        }
        return oaId;
    }
    public void setOaId(String oaid){
        oaId = oaid;
    }

    /**
     * Calls the static InitEntry(Context) of the JLibrary class found by reflection. Any failure
     * is printed and ignored, and obtainOaId still runs after it.
     */
    public void init(Context context, int version){
        try {
            Class<?> jLibraryCls = Class.forName("com.bun.miitmdid.core.JLibrary");
            if (jLibraryCls == null) {
                return;
            }
            Method initEntry = jLibraryCls.getDeclaredMethod("InitEntry",Context.class);
            if (initEntry == null) {
                return;
            }

            initEntry.invoke(null,context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when the reflection above failed, because the catch falls through to this
        // call.
        getInstance().obtainOaId(context,version);
    }

    /**
     * 获取 oaid
     * @param context 上下文
     * @param version 版本
     */
    public void obtainOaId(Context context,int version) {
        // Stored before the reflection so that the proxy's invoke later looks up the supplier
        // class under the same version key.
        this.oaIdVersion = version;
        try {
            Class<?> helperCls = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            // The listener interface name comes from the version map. For version 3 this is the
            // IIdentifierListener class registered in the static block.
            Class<?> idCls = Class.forName(mIIdentifierListenerPath.get(oaIdVersion));
            Method initSdk = helperCls.getDeclaredMethod("InitSdk", Context.class, boolean.class, idCls);
            // Dynamic proxy for the listener interface. Every method the SDK calls on it is routed
            // to IIdentifierListenerImpl.invoke.
            Object idInstance = Proxy.newProxyInstance(idCls.getClassLoader(), new Class[] { idCls },new IIdentifierListenerImpl());
            // InitSdk is static, so the receiver is null. Its arguments are the context, the
            // literal true and the proxy listener.
            initSdk.invoke(null,context, true, idInstance);

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }

    }

    /**
     * 接口回调
     */
    class IIdentifierListenerImpl implements InvocationHandler{

        /**
         *
         * @param proxy 创建的代理对象
         * @param method  接口实例上调用的方法
         * @param args 传递到代理的对象参数
         * @return 获取到 oaid 时为 null,否则为代理对象
         * @throws Throwable 抛出异常
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            //判断当前调用的方法名是否与接口的方式名相同
            if (TextUtils.equals(method.getName(), "OnSupport")) {
                // In the OnSupport callback, args[0] is the support flag and args[1] is the
                // supplier object holding the identifiers.
                boolean support = (boolean) args[0];
                // The supplier class name also comes from oaIdVersion, so the same version must be
                // registered in both SparseArrays.
                Class<?> idSupplierCls = Class.forName(mIdSupplierPath.get(oaIdVersion));
                Object idSupplier = args[1];
                if (idSupplier != null) {
                    Method getOAID = idSupplierCls.getDeclaredMethod("getOAID");
                    // getOAID is called reflectively on the supplier object the SDK passed in.
                    Object oaid = getOAID.invoke(idSupplier);

                    // String.valueOf stores a null result as the text "null", not as a Java null.
                    setOaId(String.valueOf(oaid));
                    return null;
                }
            }
            // Every other call on the proxy, and OnSupport with a null supplier, returns the proxy
            // object itself.
            return proxy;
        }
    }


    /**
     * 初始化
     * @param app
     */
    static void appInit(Application app) {
        //日志处理
        WtLog.mIsLog = Config.OpenLog;
        // WtLog.mIsLog is assigned just above, so this first message is logged with the configured
        // setting.
        loge("WtApplication appInit");

        //成员赋值
        mApplication = app;
        // WtRes, WtFile and WtWebLoad are set up with the application before any activity exists.
        // When Config.OpenSdk is false, the method returns before appSdkInit.
        WtRes.init(app);
        //文件处理
        WtFile.init(app);

        //Web加载处理
        WtWebLoad.onCreate(app.getApplicationContext());

        //是否开启SDK
        if(!Config.OpenSdk) return;

        //SDK应用级初始化
        appSdkInit();

    }

    static void appSdkInit() {
    }

    /**
     * Builds the ad SDK configuration from fixed constants. onInitResult passes it to TTAdSdk.init
     * each time that callback runs.
     */
    private static TTAdConfig buildConfig(Context context) {
        return new TTAdConfig.Builder()
                .appId("YOUR_PANGLE_APP_ID")
                .useTextureView(true) //使用TextureView控件播放视频,默认为SurfaceView,当有SurfaceView冲突的场景，可以使用TextureView
                .allowShowNotify(true) //是否允许sdk展示通知栏提示
                .debug(true) //测试阶段打开，可以通过日志排查问题，上线时去除该调用
                .directDownloadNetworkType(4) //允许直接下载的网络状态集合
                .supportMultiProcess(true)//是否支持多进程，true支持
                .needClearTaskReset()
                .appName("开心泡泡大战") //用于标注该appid属于哪个app
                .build();
    }

    /**
     * 初始化
     * @param activity
     */
    static void init(AppActivity activity, Bundle savedInstanceState) {

        // Must run after appInit, because initGame uses the WtRes, WtFile and WtWebLoad setup done
        // there.
        loge("init: ");

        //成员赋值
        mActivity   = activity;
        // mActivity and mJsInterface are assigned before initSdk, requestGid and initGame because
        // their callbacks and views use both fields.
        mJsInterface= new JsInterface();


        //SDK初始化
        initSdk(savedInstanceState);

        //Gid申请
        requestGid();

        //App初始化
        initGame();

    }

    /**
     * Sends a GET to LoginHost/login/ with fixed module, func and plat values. On success the
     * reply carries result=true and data.gid, otherwise a msg shown as a tip.
     */
    static void requestGid( ) {
        String url = Config.LoginHost + "/login/";
        url = OKHttp.addParam(url, "module", "index");
        url = OKHttp.addParam(url, "func","getCmGid");
        url = OKHttp.addParam(url, "plat","POKECM");
        // The "v" value is the current time in milliseconds, so the URL differs on every call.
        url = OKHttp.addParam(url, "v", String.valueOf((new Date()).getTime()));

        loge("requestGid: url = " + url);

        // The callback reads result, then data.gid or msg. A missing key throws a JSONException,
        // and the generic "get gid fail!" tip is shown.
        OKHttp.getJson(url, mNetTimeOutSecond, (JSONObject res)->{

            loge("requestGid: res = " + res);
            //Gid处理
            try {
                boolean result = res.getBoolean("result");
                if(result) {
                    mGid = res.getJSONObject("data").getString("gid");
                    loge("getGid = " + mGid);
                }
                else {
                    WtUtil.showTips(mActivity, res.getString("msg"));
                }
            }catch (Exception e) {
                WtUtil.showTips(mActivity, "get gid fail!");
                error("get gid fail: ", e);
            }
        });

    }

    /**
     * Web loading must be configured and initialized before the WebView is handed to JsInterface.
     * The splash is shown after that and stays until the loader's finish callback.
     */
    static void initGame() {

        //隐藏工具条
        WtUtil.hideBar(mActivity);

        //屏幕常亮
        WtUtil.setLightNormallyOn(mActivity);


        //Web加载配置
        WtWebParam param = new WtWebParam();
        //参数赋值
        param.lkey          = Config.XXTEA_KEY;
        param.activity      = mActivity;
        param.isLog         = Config.OpenLog;
        param.isChangeWidth = false;
        param.jsObj         = mJsInterface;
        param.jsObjName     = Config.JsName;
        param.resDir        = "TOWER";
        param.clientDir     = "H5Res";
        param.configDir     = "H5COM";
        param.gameUrl       = "https://h5.towergame.example/game/256/";
        param.mustFile      = Config.MustFormat ;
        param.negectFormat  = Config.NegectFormat;
        // When WtWebLoad reports it has finished, this removes the splash that showFirstView added
        // further down.
        param.finishCall    = ()->{ closeFirstView();};

        // Must come before the getWebView call on the next statement, which hands that WebView to
        // JsInterface.
        WtWebLoad.init(param);


        mJsInterface.init(mActivity , WtWebLoad.getWebView());

        //显示启动界面
        showFirstView();

        //添加监听
        WtUtil.addClickView(mActivity);

        //网络请求添加Activity
        OKHttp.setActivity(mActivity);
    }

    /**
     * Does nothing when Config.OpenSdk is false. Otherwise it registers one listener that receives
     * every channel SDK event: init, login, pay, logout and exit.
     */
    static void initSdk(Bundle savedInstanceState) {

        if(!Config.OpenSdk) return;

        // The orientation is set on the singleton before init is called.
        ZwPlatform.getInstance().zwSetScreenOrientation(0);

        //初始化SDK
        ZwPlatform.getInstance().init(mActivity, new ZwInitListener() {

            //初始化回调
            @Override
            public void onInitResult(int code, String msg) {
                loge("初始化状态: " + code);

                // The ad SDK is initialized inside every init result, whatever the code. It uses
                // the application context, and its result is only logged.
                TTAdSdk.init(mApplication, buildConfig(mApplication), new TTAdSdk.InitCallback() {
                    @Override
                    public void success() {
                        Log.d(TAG, "success:广告初始化成功 ");
                    }

                    @Override
                    public void fail(int code, String msg) {
                        Log.d(TAG, "success:广告初始化失败 "+code+msg);
                    }
                });

                // Only code 1 marks the SDK as initialized. Code 7 ends the process through end(),
                // and every other code clears mIsInit.
                switch (code){

                    //SDK初始化成功
                    case 1:

                        mIsInit = true;

                        break;

                    //处于登录状态
                    case 7:

                        loge("登陆状态: " + code);
                        // end() finishes the activity and calls System.exit, so nothing after this
                        // case matters on this path.
                        end();

                        break;

                    //其它
                    default:
                        // With mIsInit false, login, pay, report and logout all take their non-SDK
                        // branches.
                        mIsInit = false;

                        break;
                }

                //初始化结束,判断是否需要登录
                if(mIsReqLogin && mPermissionSize <= 0) {
                    // Resumes a login the game asked for before init finished, unless permissions
                    // are still pending. sdkLogin checks mIsInit again, so a failed init does not
                    // open the login UI.
                    sdkLogin();
                }
            }


            //登录回调(包含注销接口调用成功后的回调)
            @Override
            public void onLoginResult(int code, ZwToken sdkToken) {

                // This callback also fires after a logout through the SDK, so a non-4 code here
                // fails the login through loginCall.
                loge("登陆状态: " + code);

                //SDK登陆成功
                if (code == 4) {
                    // Code 4 is the only success. The token's user id and token string go to
                    // checkLogin for verification by the game server.
                    loge("登陆状态uid: " + sdkToken.getUserID());

                    //验证登录
                    checkLogin(String.valueOf(sdkToken.getUserID()), sdkToken.getSdkToken());

                    //登陆失败
                } else {
                    // Any other code sends wtLoginFailed to JS, and loginCall sets mIsLogin to
                    // false.
                    loginCall(false, "SDK登录失败 " + code);
                }
            }

            //支付过程回调
            @Override
            public void onPayResult(int code, String msg) {
                // Every branch below ends in payCall, which clears mIsPaying so another payment
                // can start.
                loge("onPayResult支付结果 和msg:  " + code + msg);

                // Only code 10 counts as success. Other codes fail with the SDK message, or with a
                // default text when that message is null.
                if(code == 10) {
                    payCall(true, "渠道支付成功");

                }
                else {
                    if(msg!= null) {
                        payCall(false, msg);
                    }
                    else {
                        payCall(false, "渠道支付失败");
                    }
                }

            }

            //SDK注销后的回调,重新拉起登陆接口
            @Override
            public void onLogout() {
                // After a logout the login UI is requested again through the permission-gated
                // sdkLogin.
                loge("注销登录:重新拉起登录接口 ");
                sdkLogin();
            }

            @Override
            public void onExitSDK(int code, String hintmsg) {
                // The exit confirmed through the channel SDK's dialog ends the process.
                loge("退出SDKonExitSDK: ");
                end();
            }
        });

        //初始化OAID获取
        getOaId();
        // Logged after the listener is registered. The init result arrives later through
        // onInitResult.
        loge("initSdk");

    }

    /**
     * Adds a full-screen splash on top of the game content when Config.OpenFirstView is set. A
     * second call while the splash exists does nothing.
     */
    static void showFirstView() {

        loge("showFirstView");

        //显示启动图
        if(Config.OpenFirstView) {
            if(mFirstView == null) {
                // WthuRes must be initialized with the activity before its layout, id and string
                // fields are used below.
                WthuRes.init(mActivity);

                loge("showFirstView");
                // Inflated with a null root, then attached through addContentView with
                // MATCH_PARENT, so it covers the whole window.
                mFirstView = LayoutInflater.from(mActivity).inflate(WthuRes.layout.ixlalia_wthu_activity, null);

                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                mActivity.addContentView(mFirstView, params);

                // The progress row is hidden and the tip text is set. The null checks allow a
                // layout that lacks either id.
                LinearLayout progressView = mFirstView.findViewById(WthuRes.id.ixlalia_wthu_progress_view);
                if(progressView != null)
                    progressView.setVisibility(View.INVISIBLE);

                TextView tipTextView = mFirstView.findViewById(WthuRes.id.ixlalia_wthu_progress_tips);

                if(tipTextView != null)
                    tipTextView.setText(WthuRes.string.ixlalia_wthu_update_progress_tips);

            }

        }
    }

    /**
     * Detaches the splash from whatever parent addContentView gave it. Resetting the field lets
     * showFirstView add a new one later.
     */
    static void closeFirstView() {
        if(mFirstView != null) {
            loge("closeFirstView");
            ViewGroup parent = (ViewGroup) mFirstView.getParent();
            parent.removeView(mFirstView);
            mFirstView = null;
        }
    }

    /**
     * Each lifecycle method follows the same order: tell JS, tell WtWebLoad, re-hide the system
     * bars where needed, then forward to ZwPlatform only when Config.OpenSdk is set.
     */
    static void onRestart(AppActivity activity) {

        loge("onRestart");

        //JS接口
        if (mJsInterface != null)
            mJsInterface.wtRestart("");

        //Web加载
        WtWebLoad.onRestart();

        //隐藏工具条
        WtUtil.hideBar(activity);

        //SDK处理
        if(!Config.OpenSdk) return;
        // The stored mActivity is passed rather than the activity argument. Both refer to the
        // forwarding AppActivity once init has run.
        ZwPlatform.getInstance().onRestart(mActivity);
    }

    static void onStart(AppActivity activity) {

        loge("onStart");

        //JS接口
        if (mJsInterface != null)
            mJsInterface.wtStart("");

        //Web加载
        WtWebLoad.onStart();

        //隐藏工具条
        WtUtil.hideBar(activity);

        //SDK处理
        if(!Config.OpenSdk) return;
        // Forwarded only when the SDK is enabled, after the JS and web-loader steps above.
        ZwPlatform.getInstance().onStart(mActivity);
    }

    static void onResume( AppActivity activity) {

        loge("onResume");

        //JS处理
        if (mJsInterface != null)
            mJsInterface.wtResume("");

        //Web加载
        WtWebLoad.onResume();

        //隐藏工具条
        WtUtil.hideBar(activity);

        //SDK处理
        if(!Config.OpenSdk) return;
        // On resume, JS is told first, then the web loader, before the system bars are hidden
        // again.
        ZwPlatform.getInstance().onResume(mActivity);

    }

    /**
     * Unlike restart, start and resume, pause and stop do not hide the system bars.
     */
    static void onPause( AppActivity activity) {

        loge("onPause");

        //JS处理
        if (mJsInterface != null)
            mJsInterface.wtPause("");

        //Web加载
        WtWebLoad.onPause();

        //SDK处理
        if(!Config.OpenSdk) return;
        // Forwarded only when the SDK is enabled.
        ZwPlatform.getInstance().onPause(mActivity);

    }

    static void onStop( AppActivity activity) {

        loge("onStop");

        //JS处理
        if (mJsInterface != null)
            mJsInterface.wtStop("");

        //Web加载
        WtWebLoad.onStop();

        //SDK处理
        if(!Config.OpenSdk) return;
        // Forwarded only when the SDK is enabled.
        ZwPlatform.getInstance().onStop(mActivity);

    }

    /**
     * JS is not told on destroy. Only the web loader and, with the SDK enabled, ZwPlatform are
     * told.
     */
    static void onDestroy( AppActivity activity) {

        loge("onDestroy");

        //销毁处理
        WtWebLoad.onDestroy();

        //SDK处理
        if(!Config.OpenSdk) return;
        ZwPlatform.getInstance().onDestroy(mActivity);
    }

    /**
     * The intent is logged only when it is non-null and WtLog.mIsLog is set. It reaches ZwPlatform
     * only with the SDK enabled.
     */
    static void onNewIntent( AppActivity activity, Intent intent) {

        if(intent != null && WtLog.mIsLog)
            loge("onNewIntent intent = " + intent.toString());

        //SDK处理
        if(!Config.OpenSdk) return;
        ZwPlatform.getInstance().onNewIntent(intent);
    }

    /**
     * Forwarded to ZwPlatform without checking Config.OpenSdk, unlike the lifecycle methods above.
     */
    static void onWindowFocusChanged( AppActivity activity, boolean hasFocus) {

        loge("onWindowFocusChanged: hasFocus = " + hasFocus);

        ZwPlatform.getInstance().onWindowFocusChanged(hasFocus);
    }

    /**
     * Forwarded before logging, again without checking Config.OpenSdk.
     */
    static void onConfigurationChanged( AppActivity activity, Configuration newConfig) {

        ZwPlatform.getInstance().onConfigurationChanged(newConfig);

        if(newConfig != null && WtLog.mIsLog)
            loge("onConfigurationChanged " + newConfig.toString());

    }

    /**
     * The channel SDK always sees the result first. This class then acts only on its own request
     * code, and only while a permission request is pending.
     */
    static void onRequestPermissionsResult( AppActivity activity, int requestCode, String[] permissions, int[] grantResults) {
         loge("onRequestPermissionsResult requestCode  = " + requestCode);

        ZwPlatform.getInstance().onRequestPermissionResult(mActivity, requestCode, permissions, grantResults);

        if(permissions != null && WtLog.mIsLog)
            loge("onRequestPermissionsResult permissions  = " + Arrays.toString(permissions));
        if(grantResults != null && WtLog.mIsLog)
            loge("onRequestPermissionsResult grantResults = " + Arrays.toString(grantResults));

        if(Config.OpenPermit && mPermissionCode == requestCode && mPermissionSize > 0) {
            loge("onRequestPermissionsResult mPermissionSize  = " + mPermissionSize);
            // The pending count is cleared whatever grantResults holds, so login goes ahead even
            // if permissions were denied.
            mPermissionSize = 0;
            loge("onRequestPermissionsResult mPermissionSize  = " + mPermissionSize);

            //SDK处理
            if(!Config.OpenSdk) return;

            //初始化结束,判断是否需要登录
            if(mIsInit && mIsReqLogin && mPermissionSize <= 0) {
                // Calls the activity overload directly, which skips the second permission request
                // that the no-argument sdkLogin would make.
                sdkLogin(activity);
            }
        }
    }

    /**
     * The result is forwarded to ZwPlatform before the OpenSdk check, and nothing else is done
     * with it.
     */
    static void onActivityResult( AppActivity activity, int requestCode, int resultCode, Intent resultData) {

        loge("onActivityResult requestCode  = " + requestCode);
        loge("onActivityResult resultCode  = " + resultCode);
        ZwPlatform.getInstance().onActivityResult(requestCode, resultCode , resultData);

        if(resultData != null && WtLog.mIsLog)
            loge("onActivityResult resultData  = " + resultData.toString());

        //SDK处理
        if(!Config.OpenSdk) return;

    }

    /**
     * Logs the bundle only when logging is on. No state is saved into it.
     */
    static void onSaveInstanceState( AppActivity activity, Bundle outState) {

        if(outState != null && WtLog.mIsLog)
            loge("onSaveInstanceState outState  = " + outState.toString());

    }

    /**
     * Logs the bundle only when logging is on. Nothing is read back from it.
     */
    static void onRestoreInstanceState( AppActivity activity, Bundle savedInstanceState) {

        if(savedInstanceState != null && WtLog.mIsLog)
            loge("onRestoreInstanceState savedInstanceState  = " + savedInstanceState.toString());

    }

    /**
     * Always reports the back press as handled and does not call the no-argument onBackPressed.
     */
    static boolean onBackPressed( AppActivity activity) {
        loge("onBackPressed22222");

        return true;
    }

    /**
     * ZwPlatform is told about the back press first. The exit path is then chosen by whether the
     * SDK is enabled.
     */
    static void onBackPressed(){
        loge("onBackPressed");

        ZwPlatform.getInstance().onBackPressed();

        //按键处理
        if(Config.OpenSdk && sdkExit()) return;
        // Reached only when Config.OpenSdk is false, because sdkExit always returns true.
        endGame();
    }

    /**
     * Returns true for every key code, so no key event reaches the default handling. The back key
     * opens the channel SDK's exit flow.
     */
    static boolean onKeyDown(int keyCode, KeyEvent event) {
        loge("onKeyDown");

        //按键处理
        if(keyCode == KeyEvent.KEYCODE_BACK)
            ZwPlatform.getInstance().exitSDK(mActivity);

        return true;
    }


    /**
     * Asks before quitting. The positive button calls end(), and the negative button just closes
     * the dialog.
     */
    static void endGame() {

        if(mActivity != null) {
            new AlertDialog.Builder(mActivity)
                    .setMessage(WtRes.string.ixlalia_exit_tips)
                    .setPositiveButton(WtRes.string.ixlalia_sure, (DialogInterface dialog, int which)->{end();})
                    .setNegativeButton(WtRes.string.ixlalia_cancel, null)
                    .show();
        }

    }

    /**
     * Finishes the activity, then System.exit(0) ends the whole process. mActivity must have been
     * set by init.
     */
    static void end() {

        loge("end");

        mActivity.finish();
        System.exit(0);
    }

    /**
     * Same path as a back press, so the exit dialog comes from the SDK or from endGame depending
     * on Config.OpenSdk.
     */
    static void exit() {
        loge("exit");
        onBackPressed();
    }

    static void login() {

        loge("login");

        //只有渠道允许SDK并且初始化成功才进行登录,否则直接登录
        if(Config.OpenSdk) {
            // Before init completes, the request is recorded so onInitResult starts it later.
            // After init, the flag is cleared and login starts at once.
            mIsReqLogin = !mIsInit;
            if (mIsInit)
                sdkLogin();
        }
        else {
            // With the SDK off, JS always receives a login failure and no login is attempted.
            loginCall(false, "close sdk login in!");
        }
    }

    /**
     * Logs out through the SDK only when it is enabled, initialized and logged in. Otherwise
     * logoutCall tells JS directly and then asks sdkLogin for a new login.
     */
    static void logout() {

        loge("logout");

        //只有渠道允许SDK并且初始化成功才进行登出,否则直接登出
        if(Config.OpenSdk && mIsInit && mIsLogin)
            sdkLogout();
        else
            logoutCall();
    }

    static void shortcut() {

        loge("shortcut");

        //只有渠道允许SDK并且初始化成功才图标,否则不进行处理
        if(Config.OpenSdk && mIsInit)
            sdkShortcut();
    }

    static void attention() {

        loge("attention");

        //只有渠道允许SDK并且初始化成功才关注,否则不进行处理
        if(Config.OpenSdk && mIsInit)
            sdkAttention();
    }

    static void shareMenu() {

        loge("shareMenu");

        //只有渠道允许SDK并且初始化成功才开启分享面板,否则不进行处理
        if(Config.OpenSdk && mIsInit)
            sdkShareMenu();
    }

    static void userCenter() {

        loge("shareMenu");

        //只有渠道允许SDK并且初始化成功才开启用户中心,否则不进行处理
        if(Config.OpenSdk && mIsInit)
            sdkUserCenter();
    }

    /**
     * With the SDK ready and a user logged in, this is only an SDK logout. A new login follows if
     * the SDK then fires onLogout, which calls sdkLogin.
     */
    static void switchAccount() {

        loge("switchAccount");

        //只有渠道允许SDK并且初始化成功才切换账号,否则直接登出
        if(Config.OpenSdk && mIsInit && mIsLogin)
            sdkSwitchAccount();
        else
            logoutCall();
    }

    /**
     * payInfo is the JSON text requestOrder parses for role and server fields. Every outcome is
     * sent to JS through payCall, except a call that arrives while a payment is in progress.
     */
    static void pay(String payInfo) {
        loge("pay: info = " + payInfo);

        //SDK支付处理,并且SDK需要初始化
        if(Config.OpenSdk) {
            if (mIsInit) {
                // A call made while mIsPaying is set only logs "paying..." and gives JS no
                // callback at all.
                if (!mIsPaying) {
                    //禁止多支付
                    mIsPaying = true;

                    //请求服务器订单
                    requestOrder(payInfo);

                } else {
                    loge("paying...");
                }
            } else {
                // Failures before an order is requested still go through payCall, which also
                // clears mIsPaying.
                payCall(false, "pay sdk is not init!");
            }
        }
        else {
            payCall(false, "pay sdk is close!");
        }
    }

    /**
     * The payload is logged only when logging is on, and it reaches sdkReport only when the SDK is
     * enabled and initialized.
     */
    static void report(String info) {

        if(WtLog.mIsLog)
            loge("report: info = " + info);

        //只有渠道允许SDK并且初始化成功才上报,否则不进行处理
        if(Config.OpenSdk && mIsInit)
            sdkReport(info);

    }

    /**
     * May return null. requestServerQQ then answers with an empty string instead of making a
     * request.
     */
    static String getSdkChannel() {
        return mSdkChannel;
    }

    static void asynConfig() {
        asynConfig(null);
    }

    /**
     * Once a reply has been cached, a null cb does nothing. Before that, a request is sent even
     * with a null cb, so the reply is still cached for later calls.
     */
    static void asynConfig(String cb) {
        if(mStrCfg != null) {
            if(cb != null && mJsInterface != null) {
                mJsInterface.callJs(cb, mStrCfg);
            }
        }
        else {
            requestConfig(cb);
        }
    }

    static void asynServerQQ() {
        asynServerQQ(null);
    }

    /**
     * A cached QQ value is answered directly. With the SDK off, the answer is always an empty
     * string.
     */
    static void asynServerQQ(String cb) {
        //只有渠道允许SDK才获取,否则处理为空
        if(Config.OpenSdk) {

            if(mServerQQ != null) {
                qqCall(cb, mServerQQ);
            }
            else {
                requestServerQQ(cb);
            }
        }
        else {
            qqCall(cb, "");
        }
    }

    /**
     * The QQ number is cached only when the server's show flag was true. Other replies leave the
     * field null, so the next call asks the server again.
     */
    static String mSdkChannel;
    static String mFirstPageBtns;
    static String mSettingPageBtns;
    static String mServerQQ;

    /**
     * Both getters return an empty string when the value is null.
     */
    static String getFirstPageBtns() {
        return mFirstPageBtns == null ? "": mFirstPageBtns;
    }

    static String getSettingPageBtns() {
        return mSettingPageBtns == null ? "": mSettingPageBtns;
    }

    /**
     * Sends the app's versionName to JS and also returns it. If the package lookup throws, it
     * returns null and JS gets no callback.
     */
    static String getPackVersion() {
        Log.e("mJsInterface.getPack","getPackVersion");
        PackageManager packageManager = mActivity.getPackageManager();
        String versionName = null;
        try {
            versionName = packageManager.getPackageInfo(mActivity.getPackageName(),0).versionName;
            mJsInterface.wtH5GetVerFinish(versionName);
            Log.e("mJsInterface.getPack","getPackVersion"+versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }


    //***********************************************************
    //内部SDK回调接口

    static void qqCall(String cb, String info) {

        // A null callback name means the caller wants no reply. Without a JsInterface the reply is
        // dropped.
        if(cb!=null) {
            if ( mJsInterface != null)
                mJsInterface.callJs(cb, info);
        }
    }


    static void payCall(boolean successed, String info) {
        payCall(successed, info, null);
    }

    /**
     * Every pay outcome ends here. mIsPaying is cleared first so pay accepts the next request,
     * then info and any exception are logged, then JS is told.
     */
    static void payCall(boolean successed, String info, Exception e) {
        //禁止多支付
        mIsPaying = false;

        loge(info, e);

        // The success text is passed to JS unchanged, for example "渠道支付成功" from onPayResult code
        // 10.
        if(successed == true) {
            mJsInterface.wtPaySuccess(info);
        }
        else {
            mJsInterface.wtPayFailed(info);
        }
    }

    static void loginCall(boolean successed, String info) {
        loginCall(successed, info, null);
    }

    /**
     * A success while already logged in is reported as an account switch. mIsLogin is updated only
     * at the end, so it still holds the previous result at this point.
     */
    static void loginCall(boolean successed, String info, Exception e) {
        loge(info, e);
        if(successed == true) {
            if (mIsLogin) {
                mJsInterface.wtSwitchAccountSuccess(info);
            }
            else {
                mJsInterface.wtLoginSuccess(info);
            }

            // After any successful login, a reward ad is preloaded unless a load is already
            // running.
            if(!mIsAdLoading) {
                Log.e(TAG, "loginCall: 登录成功，判断是否已经缓存了广告,没有则缓存一下");

                initRewardVideo();
            }


        }
        else {
            mJsInterface.wtLoginFailed(info);
        }

        // Also set to false on failure, so the next success is reported as a fresh login.
        mIsLogin = successed;
    }

    /**
     * Tells JS the user has logged out, then starts a new login. sdkLogin does nothing beyond the
     * permission gate when the SDK is not initialized.
     */
    static void logoutCall() {
        logoutCall("");

        //调用注销直接登录
        sdkLogin();
    }

    /**
     * Clears mIsLogin before calling JS, so a following loginCall success is reported as a fresh
     * login.
     */
    static void logoutCall(String info) {
        loge(info);
        mIsLogin = false;
        mJsInterface.wtLogout(info);
    }


    static void visitorLoginInfo(String info) {
        loge("visitorLoginInfo info : " + info);
    }


    //***********************************************************
    //内部支付接口

    //获取SDK支付数据
    static void requestOrder(String info) {

        // Example payload:
        // {"roleid":"1","serverid":"2","platform":"p","rechargeid":"6","servername":"s","rolename":"r","args":"","level":3,"datatype":"6"}.
        // The first eight fields build the URL, and sdkPay reads the rest.
        loge("requestOrder info = " + info);

        try {
            // Malformed JSON or any missing field throws here, and the catch below reports it
            // through payCall, which clears mIsPaying.
            JSONObject infoJson = new JSONObject(info);
            String url = Config.LoginHost + "/fullpay/";
            url = OKHttp.addParam(url, "gid", "256");
            url = OKHttp.addParam(url, "roleid", infoJson.getString("roleid"));
            url = OKHttp.addParam(url, "serverid", infoJson.getString("serverid"));
            url = OKHttp.addParam(url, "platform", infoJson.getString("platform"));
            url = OKHttp.addParam(url, "rechargeid", infoJson.getString("rechargeid"));
            url = OKHttp.addParam(url, "servername", infoJson.getString("servername"));
            url = OKHttp.addParam(url, "rolename", infoJson.getString("rolename"));
            url = OKHttp.addParam(url, "args", infoJson.getString("args"));
            // token and userid come from the last checkLogin, so an order placed before login
            // verification carries null values.
            url = OKHttp.addParam(url, "token", mSign);
            url = OKHttp.addParam(url, "userid", mUid);
            url = OKHttp.addParam(url, "v", String.valueOf((new Date()).getTime()));

            loge("requestOrder: url = " + url);

            // The raw reply text and the parsed pay payload both go to sdkPay. The payload
            // supplies the role fields for the channel order.
            OKHttp.getText(url, mNetTimeOutSecond, (String res) -> {
                loge("requestOrder: res = " + res);
                sdkPay(res, infoJson);
            });

        } catch (Exception e) {
            payCall(false, "requestOrder error: ", e);
        }

    }


    /**
     * Asks SdkHost for the callback detail of an order and stores a pay-method name in mpayMethod.
     * A failed or unreadable reply is reported to JS as a pay failure.
     */
    static void PayCallbackDetail(String wtAppid, String orderid) {

        loge("PayCallbackDetail: orderid = " + orderid);

        String url = Config.SdkHost + "/api/pay/getPayCallbackDetail";
        url = OKHttp.addParam(url, "appid", wtAppid);
        url = OKHttp.addParam(url, "orderId", orderid);
        url = OKHttp.addParam(url, "v", String.valueOf((new Date()).getTime()));

        loge("PayCallbackDetail: url = " + url);

        OKHttp.getText(url, mNetTimeOutSecond, (String res) -> {
            loge("PayCallbackDetail: res = " + res);
            try {
                JSONObject json = new JSONObject(res);

                // Here "code" is read as a boolean. getIsRegister reads the same key as an int.
                if (json.getBoolean("code")) {
                    Object object = Integer.valueOf(json.getJSONObject("data").getInt("payMethod"));


                    switch ((Integer) object) {

                        case 1:
                            mpayMethod ="Alipay";


                            mpayMethod ="Wechat";

                        case 2:
                            mpayMethod ="Wechat";
                        case 3:
                            mpayMethod ="iOSpay";
                            break;
                        default:

                            break;
                    }

                } else {
                    payCall(false, json.getString("msg"));
                }
            } catch (Exception e) {
                payCall(false, "checkLogin error: ", e);
            }
        });

    }


    //请求支付订单
    static void sdkPay(String requestJson, JSONObject roleJson) {

        // Turns the order reply into ZwPayParams, adds the role data, and opens the channel's pay
        // UI. Each failure path ends in payCall.
        loge("sdkPay: Infpayo = " + requestJson);
        JSONObject requestObj;
        ZwPayParams params;

        try {
        //json解析数据
            requestObj = new JSONObject(requestJson);
            // A reply with result=false fails at once with the server's msg.
            if(!requestObj.getBoolean("result")) {
                payCall(false, "sdkPay fail: msg = " + requestObj.getString("msg"));
                return;
            }

            // Kept in a static field because the product description below reads it again after
            // the role fields.
            mPayJson = requestObj.getJSONObject("data");


             loge("sdkPay ingo Json: " + roleJson);
            String price = mPayJson.getString("price");

            try {
                // Example: price "6" gives 6.0f. A non-numeric price or a missing product field
                // sets params to null, so the method falls through to the goodsPrice failure at
                // the end.
                float priceValue = Float.parseFloat(price);


                //构建支付参数
                params = new ZwPayParams();
                params.setPrice(priceValue);
                params.setProductId(mPayJson.getString("productID"));
                params.setProductName(mPayJson.getString("productName"));
                params.setOrderID(mPayJson.getString("orderId"));
            }
            catch (Exception e) {
                //商品数据异常
                params = null;
            }

        } catch (Exception e) {
            // An unparsable reply or a missing data or price field fails here and returns before
            // any role data is used.
            payCall(false, "sdkPay error: ", e);
            return;
        }

        // Role fields come from the original pay payload. A missing datatype, level or other field
        // throws and is reported as "roledata = nil".
        if (params != null) {
            try {
                loge("sdkPay dataType = " + roleJson.getString("datatype"));
                params.setRoleId(roleJson.getString("roleid"));
                params.setRoleName(roleJson.getString("rolename"));
                params.setRoleLevel(roleJson.getInt("level"));
                params.setServerId(roleJson.getString("serverid"));
                params.setServerName(roleJson.getString("servername"));
                params.setProductDesc(mPayJson.getString("productName"));
                params.setExtension("");

                loge("sdkPay: 拉起渠道支付 = ");
                // The result comes back through onPayResult in initSdk's listener, which calls
                // payCall.
                ZwPlatform.getInstance().pay(mActivity, params);
                // Returning here keeps the success path away from the fallback failure report
                // below.
                return;
            }
            catch (Exception e) {
                try {
                    payCall(false, "sdkPay fail count:roledata = nil");
                    return;
                }
                catch (Exception e2) {
                    //回调失败时按商品数据异常处理
                }
            }
        }

        // Reached when the product data was unusable, or when the failure callback above threw. If
        // goodsPrice is missing too, a generic "sdkPay error" is sent.
        try {
            payCall(false, "sdkPay fail count: msg = " + requestObj.getString("goodsPrice"));
        }
        catch (Exception e) {
            payCall(false, "sdkPay error: ", e);
        }

    }



    //***********************************************************
    //内部上报接口

    //上报数据
    static void sdkReport(String info) {
        try {

            // Kept in mRoleJson after parsing. datatype is parsed as an int, and a non-numeric
            // value ends in the catch below.
            mRoleJson = new JSONObject(info);
            int dataType = Integer.parseInt(mRoleJson.getString("datatype"));

            loge("report: datatype = " + dataType);

            // Maps the game's codes to the codes that sdkReport(JSONObject, String) expects.
            // Example: datatype "4" gives "2", which becomes levelup. Codes 5 and 6 are only
            // logged and nothing is submitted.
            switch (dataType) {
                //选择服务器进入
                case 3:
                    loge("登录: 选择服务器进入时调用");
                    sdkReport(mRoleJson,"0");

                    break;
                //角色创建
                case 2:
                    loge("创角");
                    sdkReport(mRoleJson,"1");
                    break;
                //角色升级
                case 4:
                    loge("升级");
                    sdkReport(mRoleJson,"2");
                    break;
                //选服
                case 1:
                    loge("选服");
                    sdkReport(mRoleJson,"3");
                    break;
                //退出
                case 5:
                    loge("退出");
                    break;
                //充值
                case 6:
                    loge("充值");
                    break;
                default:
                    break;
            }

        }
        catch (Exception e) {
            loge("report error: ", e);
        }

    }

    //提交游戏角色数据
    static void sdkReport(JSONObject roleJson,String datatype) {

        // Every role field below is required. One missing key throws before submitExtraData, so
        // nothing is submitted and JS gets no wtReportInfoFinish.
        try {
            loge("sdkReport: ReportInfo: " + roleJson.toString());
            ZwUserExtraData extraData = new ZwUserExtraData();
            // "0" to "3" select entergame, createrole, levelup or selectserver. Any other value
            // leaves the data type unset.
            if(datatype == "0")
                extraData.setDataType("entergame");
            if(datatype == "1")
                extraData.setDataType("createrole");
            if(datatype == "2")
                extraData.setDataType("levelup");
            if( datatype == "3")
                extraData.setDataType("selectserver");

            extraData.setRoleID(roleJson.getString("roleid"));
            extraData.setRoleName(roleJson.getString("rolename"));
            extraData.setRoleLevel(roleJson.getString("level"));
            extraData.setRoleCreateTime(roleJson.getLong("createtime"));
            extraData.setServerID(roleJson.getString("serverid"));
            extraData.setServerName(roleJson.getString("servername"));
            extraData.setMoneyNum(roleJson.getInt("money"));
            extraData.setVip(roleJson.getString("vip"));
            // Gender is fixed at 1, and the party master id and name below are fixed at "0".
            extraData.setRoleGender(1);

            extraData.setPower(roleJson.getString("power"));
            extraData.setPartyID(roleJson.getString("partyid"));
            extraData.setPartyName(roleJson.getString("partyname"));
            extraData.setProfessionID(roleJson.getString("professionid"));
            extraData.setProfessionName(roleJson.getString("profession"));
            extraData.setPartyMasterID("0");
            extraData.setPartyMasterName("0");

            ZwPlatform.getInstance().submitExtraData(extraData);
            loge("sdkReport: 数据提交完成: " + datatype);

            //添加上报回调
            if(mJsInterface != null) {
                // JS is notified only after a successful submit, with an empty payload.
                mJsInterface.wtReportInfoFinish("");
            }

        } catch (Exception e) {
            loge("sdkReport: error: ", e);
        }

    }

    //***********************************************************
    //内部HTTP接口


    static void checkLogin(String uid,  String sign) {

        // Stored before the request, so requestOrder uses these values even if verification later
        // fails.
        mUid  = uid;
        mSign = sign;
        loge("checkLogin: uid = " + mUid);

        String url = Config.LoginHost + "/fulllogin/";
        url = OKHttp.addParam(url, "gid", "256");
        url = OKHttp.addParam(url, "userid", mUid);
        url = OKHttp.addParam(url, "token", mSign);
        url = OKHttp.addParam(url, "v", String.valueOf((new Date()).getTime()));

        loge("checkLogin: url = " + url);

        OKHttp.getText(url, mNetTimeOutSecond, (String res)->{
            loge("checkLogin: res = " + res);
            try {
                JSONObject json = new JSONObject(res);

                // On success, data.exparam goes into mPlatform before loginCall sends the whole
                // reply text to JS. After that the registration check runs.
                if(json.getBoolean("result")) {
                    mPlatform = json.getJSONObject("data").getString("exparam");
                    loginCall(true, json.toString());
                    getIsRegister(wtAppid,mUid);
                }
                else {
                    loginCall(false, json.getString("msg"));
                }
            } catch (Exception e) {
                // Unparsable replies and a missing data or exparam key also end as a login
                // failure.
                loginCall(false, "checkLogin error: ", e);
            }
        });
    }

    /**
     * The URL is built from mUid, which checkLogin set just before calling this.
     */
    static void getIsRegister(String wtAppid,String uid){
        loge("getIsRegister: uid = " + mUid);

        String url = Config.SdkHost + "/api/game/getIsRegister";
        url = OKHttp.addParam(url, "appid", wtAppid);
        url = OKHttp.addParam(url, "uid", mUid);
        url = OKHttp.addParam(url, "v", String.valueOf((new Date()).getTime()));

        loge("getIsRegister: url = " + url);

        OKHttp.getText(url, mNetTimeOutSecond, (String res)->{
            loge("getIsRegister: res = " + res);
            try {
                JSONObject json = new JSONObject(res);

                // Code 0 is the only success. Any other code just logs the server msg.
                if(json.getInt("code") == 0) {
                    mIsRegister= json.getBoolean("isRegister");

                    loge(  "misRegister  "+"登录成功");
                    // A user the server does not yet know as registered gets its id set in AppLog
                    // and a register event sent once through GameReportHelper.
                    if (!mIsRegister){
                        loge( "misRegister "+"进入");
                        AppLog.setUserUniqueID(mUid);
                        GameReportHelper.onEventRegister("register", true);
                    }

                }
                else {
                    loge(json.getString("msg"));
                }
            } catch (Exception e) {
                loge("getIsRegister error: ", e);
            }
        });
    }


    //请求配置信息
    static void requestConfig(String cb) {
        // Fetches the notice-module config for gid 256. The raw text is cached whatever it holds
        // and passed on to JS unchanged.
        String url = Config.LoginHost + "/login/";
        url = OKHttp.addParam(url, "module", "Notice");
        url = OKHttp.addParam(url, "func","minigameparameter");
        url = OKHttp.addParam(url, "gid","256");

        url = OKHttp.addParam(url, "v", String.valueOf((new Date()).getTime()));

        loge("getConfigAsyn: url = " + url);

        OKHttp.getText(url, mNetTimeOutSecond, (String res)->{

            loge("getConfigAsyn: res = " + res);

            // Cached before the callback runs, so a later asynConfig call answers from this text
            // even if cb was null here.
            mStrCfg = res;

            if(cb != null) {
                if (mJsInterface != null) {
                    mJsInterface.callJs(cb, mStrCfg);
                }
            }
        });
    }


    //获取客户qq
    static void requestServerQQ( String cb) {

        // Without a channel id no request is made and the answer is an empty string.
        String cid = getSdkChannel();
        loge("requestServerQQ: cid = " + cid);

        if(cid != null) {
            String url = Config.LoginHost + "/login/";
            url = OKHttp.addParam(url, "module", "Notice");
            url = OKHttp.addParam(url, "func", "getgameqq");
            url = OKHttp.addParam(url, "gid", "256");
            url = OKHttp.addParam(url, "platform", mPlatform);
            url = OKHttp.addParam(url, "id", cid);
            url = OKHttp.addParam(url, "v", String.valueOf((new Date()).getTime()));

            loge("requestServerQQ: url = " + url);

            OKHttp.getJson(url, mNetTimeOutSecond, (JSONObject json)->{

                if(WtLog.mIsLog)
                    loge("requestServerQQ: res = "+json.toString());

                try {

                    //获取客服QQ
                    if (json.getInt("code") == 1) {
                        JSONObject data = json.getJSONObject("data");
                        if (data.getBoolean("show")) {
                            mServerQQ = data.getString("qq");

                            loge("requestServerQQ: mServerQQ = " + mServerQQ);

                            qqCall(cb, mServerQQ);
                        } else {
                            loge("requestServerQQ: res = " + json.toString());
                            qqCall(cb, "");
                        }
                        //失败
                    } else {
                        loge("requestServerQQ: fail = " + json.getString("msg"));
                        qqCall(cb, "");
                    }
                } catch (Exception e) {
                    loge("requestServerQQ: error!", e);
                    qqCall(cb, "");
                }
            });

        }
        else {
            qqCall(cb, "");
        }

    }




    //***********************************************************
    //内部UI接口

    //年龄提示框
    static boolean ageTips() {

        loge("ageTips");

        return false;
    }

    static void userAgreement() {
        loge("userAagreement");
    }

    static void childAgreement() {
        loge("childAagreement");
    }

    static void shareAgreement() {
        loge("childAagreement");
    }

    static void permitAgreement() {
        loge("childAagreement");
    }

    static void gatherAgreement() {
        loge("childAagreement");
    }

    static void privacyAgreement() {
        loge("privacyAgreement");
    }

    static  void realName(){
        loge("realName");
    }

    static  void cancelPay(){
        loge("cancelPay");
    }

    static void continuePay(){
        loge("continuePay");
    }


    /**
     * Ad state shared by the load and play callbacks: mOnAdLoad means an ad is loaded,
     * mIsAdLoading means a load is in progress or a loaded ad has not yet closed, and mOnAdError
     * means the last load or play failed.
     */
    static boolean mOnAdLoad;
    static boolean mIsAdLoading;
    static boolean mOnAdError;
    /**
     * Set while the player is waiting for an ad. It blocks repeated taps and tells handleAd to
     * show the ad as soon as one is loaded.
     */
    static boolean IsClickVideo;
    /**
     * Example: after a load error, a tap sets IsClickVideo and reloads, and handleAd shows the ad
     * once it arrives. If nothing is loaded and there was no error, the tap is dropped and the
     * flag is cleared.
     */
    static void playAdVideo(){
        loge("playAdVideo");

        // A second tap while one is pending returns at once.
        if (IsClickVideo){
            return;
        }

        IsClickVideo = true;

        loge("mOnAdLoad    +++++------" + mOnAdLoad);
        loge("monAdErrormonAdErrormonAdError" + mOnAdError);

        if (mOnAdError){
            loge( "没有缓存广告,开始缓存");
            // Reloads after an error. IsClickVideo stays true, so the ad is shown from handleAd
            // when it loads.
            initRewardVideo();
        }else {
            if (mOnAdLoad){
                loge( "已经缓存了广告,开始展示");
                showAd();
            }else {
                // Neither loaded nor failed, for example while a load is still running, so the
                // flag is reset and this tap shows nothing.
                IsClickVideo = false;
            }
        }

    }


    static void setPayCallback(String info, String uid) {

    }



    /**--------------------------------------------------------------------------------------------*/
    //SDK接口
    static boolean sdkExit() {
        // Hands exit handling to the channel SDK and always reports it as handled.
        ZwPlatform.getInstance().exitGame(mActivity);
        return true;
    }

    //***********************************************************
    //登录接口
    static void sdkLogin() {

        //初始化OAID获取
        getOaId();

        // When Config.OpenPermit is off, login goes straight to the activity overload with no
        // permission request.
        if(Config.OpenPermit)
        {
            // The return value is taken as the number of permissions still being asked for. A
            // positive count parks the login, marked in mIsReqLogin, until
            // onRequestPermissionsResult resumes it with the same request code.
            mPermissionSize = Permission.requestPermission(mActivity, mPermissionCode);

            //等待权限获取回调
            mIsReqLogin = mPermissionSize > 0;
            if(mPermissionSize > 0) return;
        }

        // Reached when there is no permission gate or nothing is pending.
        sdkLogin(mActivity);

    }

    static void sdkLogin(AppActivity activity) {
        // The pending flag is cleared before the init check, so a login asked for while init has
        // failed is dropped, not kept.
        mIsReqLogin = false;
        if(!mIsInit) {
            Log.e(TAG, "sdkLogin: 初始化失败,不拉起登录接口");
            return;
        }

        Log.e(TAG, "sdkLogin: 加载登录界面");
        // runOnUiThread runs the call at once when already on the UI thread and posts it
        // otherwise, so this can be called from any thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ZwPlatform.getInstance().login(mActivity);
            }
        });
    }

    static void sdkLogout() {

        // With the SDK initialized and a user logged in, this is the only logout path. JS is not
        // told here.
        ZwPlatform.getInstance().logout(mActivity);

    }

    //***********************************************************
    //账号接口
    static void sdkSwitchAccount() {

        // An account switch is done as a plain channel logout.
        sdkLogout();

    }


    //***********************************************************
    //其它接口
    static void sdkShareMenu() {
    }

    static void sdkAttention() {
    }

    static void sdkShortcut() {
    }

    static void sdkUserCenter() {
    }


    /**
     * Preloads one reward video. It returns early until TTAdSdk reports a successful init, and
     * while another load is still in progress.
     */
    static void initRewardVideo(){
        if (!TTAdSdk.isInitSuccess()) {
            Log.e(TAG, ":TTAdSdk.isInitSuccess()还没成功 不加载广告 ");
            return;
        }
        Log.e(TAG, "initRewardVideo: ");
        if (mIsAdLoading) {
            return;
            }

        // Stays true until the ad errors, is closed or is skipped, not merely until it has loaded.
        mIsAdLoading = true;

        // A new ad native and a new listener are made for each load. The static showAd always uses
        // the latest listener.
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(mApplication.getApplicationContext());
        AdSlot adSlot = new AdSlot.Builder().setCodeId("YOUR_AD_CODE_ID")
                .setAdLoadType(TTAdLoadType.PRELOAD)
                .build();
        // Replacing the listener drops any ad that the previous listener held but had not shown.
        mAdLoadListener =new AdLoadListener(mActivity);
        mTTAdNative.loadRewardVideoAd(adSlot, mAdLoadListener);
    }


    private static TTAdNative mTTAdNative;
    private static AdLoadListener mAdLoadListener ;
    private static class AdLoadListener implements TTAdNative.RewardVideoAdListener {
        private final Activity mOwnerActivity;
        private TTRewardVideoAd mAd;

        public AdLoadListener(Activity activity) {
            mOwnerActivity = activity;
        }

        @Override
        public void onError(int code, String message) {
            // A load failure tells JS, clears the waiting tap and the loading flag, and marks the
            // error, so the next playAdVideo call reloads.
            Log.e(TAG, "Callback --> onError: " + code + ", " + message);
            mJsInterface.wtPlayAdVideoFinish("playVideo error");
            IsClickVideo = false;
            mOnAdError = true;
            mIsAdLoading = false;
        }

        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
            Log.e(TAG, "Callback --> onRewardVideoAdLoad");
            // Both this callback and the cached callback below go through handleAd, so JS may get
            // "playVideo onAdLoad" twice for one ad.
            handleAd(ad);
        }

        @Override
        public void onRewardVideoCached() {

        }

        @Override
        public void onRewardVideoCached(TTRewardVideoAd ad) {
            Log.e(TAG, "Callback --> onRewardVideoCached");
            handleAd(ad);
        }

        /**
         * showAd runs before mAd is assigned, so it can only show an ad stored by an earlier
         * callback on this listener. The new ad also gets its interaction listener here.
         */
        public void handleAd(TTRewardVideoAd ad) {
            mJsInterface.wtPlayAdVideoFinish("playVideo onAdLoad");
            mOnAdLoad = true;
            mOnAdError =false;
            if (IsClickVideo){
                showAd();
            }
            mAd = ad;
            ad.setRewardAdInteractionListener(new AdLifeListener(mActivity));

        }
        /**
         * Shows the stored ad once, then clears it, so a repeated call shows nothing until another
         * ad is stored.
         */
        public void showAd() {
            if (mAd == null) {
                return;
            }
            mAd.showRewardVideoAd(mActivity);
            mAd = null;
        }
    }

    /**
     * Delegates to the current load listener, and does nothing if no load has started yet.
     */
    static void showAd() {
        if (mAdLoadListener == null ) {
            loge("mAdLoadListener为空,展示广告失败 ");
            return;
        }
        loge("展示广告 ");
        mAdLoadListener.showAd();

    }

    private static class AdLifeListener implements TTRewardVideoAd.RewardAdInteractionListener {

        private final WeakReference<Context> mContextRef;

        public AdLifeListener(Context context) {
            mContextRef = new WeakReference<>(context);
        }

        @Override
        public void onAdShow() {
            Log.d(TAG, "Callback --> rewardVideoAd show");
            // Each playback event is passed to JS as a "playVideo ..." text through
            // wtPlayAdVideoFinish.
            mJsInterface.wtPlayAdVideoFinish("playVideo onAdShow");
        }

        @Override
        public void onAdVideoBarClick() {
            Log.d(TAG, "Callback --> rewardVideoAd bar click");
        }

        @Override
        public void onAdClose() {
            Log.d(TAG, "Callback --> rewardVideoAd close");
            Log.e(TAG, "onAdClose: ");
            mJsInterface.wtPlayAdVideoFinish("playVideo onAdClose");
            // Closing resets all ad flags. Two seconds later the next ad is preloaded through a
            // Handler bound to the current thread's Looper.
            mOnAdLoad = false;
            mIsAdLoading = false;
            IsClickVideo = false;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 2s后执行Runnable中的run方法
                    initRewardVideo();
                }
            }, 2000);



        }

        @Override
        public void onVideoComplete() {
            Log.d(TAG, "Callback --> rewardVideoAd complete");
            Log.e(TAG, "onVideoComplete: 广告播放完成了");
            mJsInterface.wtPlayAdVideoFinish("playVideo onVideoComplete");

        }

        @Override
        public void onVideoError() {
            Log.e(TAG, "Callback --> rewardVideoAd error");
            mJsInterface.wtPlayAdVideoFinish("playVideo error");
            // A playback error clears the same flags as a load error but schedules no reload. The
            // next playAdVideo reloads because mOnAdError is set.
            IsClickVideo = false;
            mOnAdError = true;
            mIsAdLoading = false;

        }

        @Override
        public void onRewardArrived(boolean rewardVerify, int rewardType, Bundle rewardBundle) {
            Log.e(TAG, "playVideo gifts");
            // JS is told about the reward without checking rewardVerify or the reward type.
            mJsInterface.wtPlayAdVideoFinish("playVideo gifts");

        }

        @Override
        public void onSkippedVideo() {
            Log.e(TAG, "Callback --> rewardVideoAd has onSkippedVideo");
            Log.e(TAG, "onSkippedVideo: ");
            mJsInterface.wtPlayAdVideoFinish("playVideo onSkippedVideo");
            // A skipped video is handled like a close: the flags are reset and the next ad is
            // preloaded after two seconds.
            mOnAdLoad = false;
            mIsAdLoading = false;
            IsClickVideo = false;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 2s后执行Runnable中的run方法
                    initRewardVideo();
                }
            }, 2000);

        }

        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {

        }
    }


}
