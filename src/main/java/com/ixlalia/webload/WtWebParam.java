package com.ixlalia.webload;

import android.app.Activity;

/**
 * What WtWebLoad.init builds the game page from.
 */
public class WtWebParam {
    /**
     * Carried for the page's resources; the loader does not decode with it.
     */
    public String lkey;
    public Activity activity;
    public boolean isLog;
    public boolean isChangeWidth;
    public Object jsObj;
    public String jsObjName;
    /**
     * Folders of the hot update: resDir under remote/res/ and the assets, clientDir and configDir
     * as they stand in the page's request paths.
     */
    public String resDir;
    public String clientDir;
    public String configDir;
    public String gameUrl;
    /**
     * File formats answered from the local copies, and formats never answered locally.
     */
    public String[] mustFile;
    public String[] negectFormat;
    /**
     * Runs when the page has finished loading.
     */
    public Runnable finishCall;
}
