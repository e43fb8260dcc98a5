// Stand-in for the channel SDK's listener: only the callbacks the app implements.
package com.zongwan.mobile.platform;

import com.zongwan.game.sdk.verify.ZwToken;

public interface ZwInitListener {
    void onInitResult(int code, String msg);

    void onLoginResult(int code, ZwToken sdkToken);

    void onPayResult(int code, String msg);

    void onLogout();

    void onExitSDK(int code, String hintmsg);
}
