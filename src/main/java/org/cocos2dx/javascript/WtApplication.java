/*
 * Sets the app up once per process: SDK static setup first, then a hot-update config handed with
 * AppActivity to WthuActivity, then the SDK instance.
 */
package org.cocos2dx.javascript;

import android.app.Application;

import com.ixlalia.base.WtRes;
import com.ixlalia.hotupdate.WthuActivity;
import com.ixlalia.hotupdate.WthuConfig;

public class WtApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SdkInterface.appInit(this);

        WthuConfig cfg = new WthuConfig();
        cfg.TAG = Config.TAG;
        cfg.VerHost = Config.LoginHost;
        cfg.ResHost = Config.ResHost;
        // Gid, ResDir and Res are fixed here, unlike the hosts, which come from Config.
        cfg.Gid = "256";
        cfg.ResDir = "TOWER";
        cfg.Res = "TOWER";
        cfg.NotificationId = 1;
        cfg.IconId = WtRes.mipmap.ixlalia_ic_launcher;
        WthuActivity.init(AppActivity.class, cfg);

        SdkInterface.getInstance().init(this, SdkInterface.OAID_V_1_0_25);
    }
}
