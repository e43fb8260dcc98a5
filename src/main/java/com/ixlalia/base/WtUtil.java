/*
 * Collects static helpers for activities and contexts: string joining, dotted version comparison,
 * window flags, GZIP round trips, signature and MD5 hashes, dp/px conversion, rate-limited toasts,
 * manifest meta-data lookups, locale switching and a tap-effect overlay. Most methods stand alone.
 * The only shared state is mTipsTime, which showTips reads and writes to hold back later tips, and
 * browser reuses showTips for its failure message. The meta-data lookups report failures through
 * loge, while the compression and hash helpers print stack traces and return null or an empty
 * string.
 */
package com.ixlalia.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Static helpers for activities and contexts; failures are logged under the tag "IxlaLia" with the
 * prefix "WtUtil: ".
 */
public class WtUtil {
    static void loge(String msg) {
        loge(msg, null);
    }

    static void loge(String msg, Exception e) {
        WtLog.e("IxlaLia", "WtUtil: " + msg, e);
    }

    public static String jointStrArr(String[] strs) {
        return jointStrArr(strs, "");
    }

    /**
     * The separator goes only between elements, so ["a","b","c"] with "," gives "a,b,c". An empty
     * array gives "", a null element is appended as "null", and a null array throws
     * NullPointerException.
     */
    public static String jointStrArr(String[] strs, String split) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < strs.length; i++) {
            if (i > 0) {
                builder.append(split);
            }
            builder.append(strs[i]);
        }
        return builder.toString();
    }

    /**
     * Every step is logged at error level through loge. The result compares the current Thread
     * object with the main Looper's thread by identity.
     */
    public static boolean checkMainThread(String tag) {
        loge("tag = " + tag);
        Thread curThread = Thread.currentThread();
        Thread mainThread = Looper.getMainLooper().getThread();
        loge("curThread = " + curThread);
        loge("mainThread = " + mainThread);
        boolean isMainThread = (curThread == mainThread);
        loge("isMainThread = " + isMainThread);
        return isMainThread;
    }

    /**
     * "1.0.0" is returned both for a null context and for any exception from the package lookup.
     */
    public static String getVersionName(Context context) {
        if (context != null) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                return "1.0.0";
            }
        } else {
            return "1.0.0";
        }
    }

    //a大于b：1，相等：0，小于：-1
    public static int compareVersion(String a, String b) {
        // split takes a regular expression, so the dot must be escaped.
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");

        int aLen = as.length, bLen = bs.length;
        int maxLen = Math.max(aLen, bLen);

        String[] newAs = new String[maxLen];
        System.arraycopy(as, 0, newAs, 0, as.length);
        for (int i = as.length; i < maxLen; i++) {
            newAs[i] = "0";
        }

        String[] newBs = new String[maxLen];
        System.arraycopy(bs, 0, newBs, 0, bs.length);
        for (int i = bs.length; i < maxLen; i++) {
            newBs[i] = "0";
        }

        // The first segment that differs decides the result, and later segments are not parsed.
        for (int i = 0; i < maxLen; i++) {
            int aIntNum = Integer.parseInt(newAs[i]);
            int bIntNum = Integer.parseInt(newBs[i]);
            if (aIntNum > bIntNum) {
                return 1;
            } else if (aIntNum < bIntNum) {
                return -1;
            }
        }
        return 0;
    }

    public static void hideBar(Activity activity){
        View decorView = activity.getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // setSystemUiVisibility replaces the whole flag set, so any visibility flags set earlier
        // on this view are dropped.
        decorView.setSystemUiVisibility(uiOptions);
    }

    public static void setLightNormallyOn(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    //透明状态栏
    public static void setTranslucentStatus(Activity activity) {
        Window window = activity.getWindow();
        // Translucent status bar
        window.addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // With both bars translucent, the window content can draw underneath the status bar and
        // the navigation bar.
        window.addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    //需要注意的是这种处理会导致 String->btyes->String 编码或处理不好时，得到的 String 与原来的 String 不同
    public static byte[] gzip(String sour){
        byte[] compressed = null;
        ByteArrayOutputStream out = null;
        GZIPOutputStream gzip = null;
        try {
            out = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(out);
            gzip.write(sour.getBytes());
            // The GZIP stream must be closed before toByteArray so that its remaining deflated
            // data and trailer reach out. Closing the streams again in finally has no further
            // effect.
            gzip.close();
            out.close();
            compressed = out.toByteArray();
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(out != null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(gzip != null){
                try {
                    gzip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return compressed;
    }

    /**
     * The input is read in 1024-byte chunks until read returns -1, then decoded as UTF-8. Non-GZIP
     * or null input throws inside the try and gives null.
     */
    public static String ungzip(byte[] compressed){
        String uncompressed = null;
        ByteArrayInputStream in = null;
        GZIPInputStream gunzip = null;
        ByteArrayOutputStream out = null;
        try {
            in = new ByteArrayInputStream(compressed);
            gunzip = new GZIPInputStream(in);
            byte[] buffer = new byte[1024];
            out = new ByteArrayOutputStream();
            int len = -1;
            while ((len = gunzip.read(buffer, 0 ,1024)) != -1) {
                out.write(buffer, 0, len);
            }
            uncompressed = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return uncompressed;
    }

    /**
     * Each signature is hashed with SHA-1 and Base64-encoded, but only the last hash is kept.
     * Base64.DEFAULT ends the result with a newline. Any failure leaves the initial "".
     */
    public static String getSignKeyHash(Context context) {
        String keyHash = "";
        try {
            Signature[] sigs = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : sigs) {
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyHash;
    }

    /**
     * Returns lowercase hex, two digits per byte, so the 16-byte MD5 digest gives 32 characters.
     * Masking with 0xff keeps a byte such as -1 as "ff". The input is encoded with the default
     * charset.
     */
    public static String md5(String str) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] bytes = md.digest(str.getBytes());
        StringBuilder builder = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    //根据手机的分辨率从 dp 的单位 转成为 px(像素)
    public static int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    //根据手机的分辨率从 px(像素) 的单位 转成为 dp
    public static int px2dp(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * A time in seconds until which new tips are dropped. It is shared by all callers, and 0 means
     * no tip has been shown yet.
     */
    static long mTipsTime = 0;

    //一次只显示一条, 5 秒后再显示下一条
    public static void showTips(final Activity activity, final String msg){
        if(activity != null){
            long curTime = WtUtil.getTimestamp10();
            // For example, a tip at second 100 stores 105. Calls up to second 105 are discarded,
            // not queued, and a call at 106 is shown. A null activity does nothing.
            if(WtUtil.mTipsTime == 0 || WtUtil.mTipsTime < curTime) {
                WtUtil.mTipsTime = curTime + 5;
                // A Toast needs a Looper, so it is made on the activity's UI thread whatever
                // thread asks for it.
                activity.runOnUiThread(() -> {
                    Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                });
            }
        }
    }

    public static void browser(Activity activity, String strUrl) {
        // A null URL returns silently. resolveActivity checks that some app can open the URI, so
        // startActivity does not throw ActivityNotFoundException.
        if (strUrl == null) return;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(strUrl));
        if(i.resolveActivity(activity.getPackageManager()) != null){
            activity.startActivity(i);
        }else{
            // This message is subject to the same rate limit as any other tip, so it can be
            // dropped.
            showTips(activity, "You don't have an app market installed, not even a browser!");
        }
    }

    /**
     * A null bundle makes both lookups throw; the two callers below catch this and return null.
     * A value that is not a String fails the cast, and the int is read then.
     */
    public static String getMetaData(Bundle bundle, String key){
        String value;
        try{
            // A missing key returns null here, because casting null to String succeeds.
            value = (String) bundle.get(key);
        }catch (Exception e) {
            // Bundle.getInt returns 0 for a value of another type, so integer meta-data 3 gives
            // "3" but a float gives "0".
            value = String.valueOf(bundle.getInt(key));
        }
        return value;
    }
    /**
     * Reads the meta-data of this activity's manifest entry. A lookup failure or missing meta-data
     * is logged and gives null.
     */
    public static String getMetaDataFromActivity(Activity activity, String key){
        try{
            PackageManager pm = activity.getPackageManager();
            ActivityInfo ai = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return getMetaData(bundle, key);
        }catch (Exception e){
            loge("getMetaDataFromActivity error: ",  e);
        }
        return null;
    }
    /**
     * Same as the activity variant, but reads the application-level meta-data for the context's
     * package.
     */
    public static String getMetaDataFromAppication(Context context, String key){
        try{
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return getMetaData(bundle, key);
        }catch (Exception e){
            loge("getMetaDataFromAppication error: ",  e);
        }
        return null;
    }

    /*
    通过修改 SDK 的语言包, 改变 android 有关 sdk 自身的翻译
     */
    public static void setLanguage(Context context, String lang){
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // lang is taken as a language code such as "fr", with no country.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        configuration.locale = locale;
        // The configuration object from getConfiguration is changed in place and then applied.
        // Passing null metrics keeps the current display metrics. Only resources loaded afterwards
        // use the new locale.
        resources.updateConfiguration(configuration,null);
    }

    //获取 ANDROID_ID
    public static String getAndroidId(Context context){
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    //10 位时间戳, 单位: 秒
    public static long getTimestamp10(){
        // Integer division drops the milliseconds, so 12999 ms gives 12.
        return System.currentTimeMillis() / 1000;
    }

    //在点击的位置显示点击动画
    public static void addClickView(final Activity activity) {
        // Runs before any WtRes lookup below.
        WtRes.init(activity);
        View clickLayout = LayoutInflater.from(activity).inflate(WtRes.layout.click_layout, null);
        // The overlay covers the whole content area.
        activity.addContentView(clickLayout, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        View clickView = clickLayout.findViewById(WtRes.id.wt_click_view);
        // A new animation is built on every touch event delivered. Returning false leaves the
        // event unconsumed, so touches are not held by the overlay.
        clickView.setOnTouchListener((view, motionEvent) -> {
            // The effect view is searched for under the touched view, so it must be a child of
            // wt_click_view.
            ImageView effectView = view.findViewById(WtRes.id.wt_click_effect);
            effectView.setVisibility(View.VISIBLE);
            float density = WtScreen.getDensity(activity);
            // Shifts by half of (165 - 7) dp scaled by density. At density 2.0, a touch at x = 300
            // puts the left edge at 300 - 158 = 142.
            effectView.setX(motionEvent.getX() - (165 - 7) * density / 2f);
            effectView.setY(motionEvent.getY() - (160 - 7) * density / 2f);

            WtAnimationDrawable wtAnimationDrawable = new WtAnimationDrawable();
            // Twelve frames named wt_click_effect_1 to wt_click_effect_12, each 40 ms, play for
            // about 480 ms in total.
            for (int i = 0; i < 12; ++i) {
                int icon = WtRes.getId("drawable", "wt_click_effect_" + (i + 1));
                wtAnimationDrawable.addFrame(activity.getResources().getDrawable(icon), 40);
            }
            effectView.setImageDrawable(wtAnimationDrawable);
            // One-shot playback stops on the last frame, and the finish listener then hides the
            // effect view.
            wtAnimationDrawable.setOneShot(true);
            wtAnimationDrawable.setAnimationFinishListener(() -> {
                effectView.setVisibility(View.GONE);
                wtAnimationDrawable.stop();
            });
            wtAnimationDrawable.start();
            return false;
        });
    }
}
