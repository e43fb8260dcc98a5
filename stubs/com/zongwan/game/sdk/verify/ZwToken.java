// Stand-in for the channel SDK's login token: the user id and token ZwPlatform.login issued.
package com.zongwan.game.sdk.verify;

public class ZwToken {
    private final int userID;
    private final String sdkToken;

    public ZwToken(int userID, String sdkToken) {
        this.userID = userID;
        this.sdkToken = sdkToken;
    }

    public int getUserID() {
        return userID;
    }

    public String getSdkToken() {
        return sdkToken;
    }
}
