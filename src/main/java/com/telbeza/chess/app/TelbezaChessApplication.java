package com.telbeza.chess.app;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import c.c.b.a.a.n;

import app.chess.core.ActivityHelper;
import app.chess.core.AppUtils;
import app.chess.core.ChessApplication;
import app.chess.core.ClientInfo;
import app.chess.core.ui.DefaultActivityHelper;

import com.prireto.chessdroid.lite.R;

/**
 * Application class of the lite version. Activities reach it through
 * getApplication() to get the application specific settings.
 */
public class TelbezaChessApplication extends ChessApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Ads for "lite" version
        n.n(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        Context context = getApplicationContext();
        // reading the field initialises AppUtils first
        String tag = AppUtils.TAG;
        String version;
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            String product = Build.PRODUCT;
            // "E" marks a run on an emulator
            boolean emulator = "google_sdk".equals(product) || "sdk".equals(product)
                    || "sdk_x86".equals(product) || "vbox86p".equals(product);
            // Example: versionName "1.2" gives "v1.2" on a device and "v1.2E" on one of the listed
            // emulator products.
            version = "v" + versionName + (emulator ? "E" : "");
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the client name becomes "ChessClient null".
            version = null;
        }

        ClientInfo.clientName =
                "ChessClient " +
                        version;
    }

    @Override
    public int getPreferencesResource() {
        return R.xml.preferences;
    }

    @Override
    public ActivityHelper createActivityHelper(Activity activity) {
        return new DefaultActivityHelper(activity);
    }

    @Override
    public String getDefaultServer() {
        // Used by the register action to pick the registration link when the user has chosen no
        // server.
        return "fics";
    }

    @Override
    public Class getServiceClass() {
        // This service is the one started and bound by DisconnectActivity.
        return TelbezaChessService.class;
    }

    @Override
    public boolean isLite() {
        return true;
    }

}
