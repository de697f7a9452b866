package com.telbeza.chess.app;

import com.telbeza.chess.ChessApplication;
import com.telbeza.chess.R;

/**
 * Application class of the lite version. Activities reach it through
 * getApplication() to get the application specific settings.
 */
public class TelbezaChessApplication extends ChessApplication {

    @Override
    public int getPreferencesXml() {
        return R.xml.preferences;
    }

    @Override
    public String getDefaultChessServer() {
        // Used by the register action to pick the registration link when the user has chosen no
        // server.
        return "fics";
    }

    @Override
    public boolean showAds() {
        return true;
    }

}
