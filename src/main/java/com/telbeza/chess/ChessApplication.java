/*
 * Abstract application; subclasses decide ad display, the preferences XML resource and the default
 * chess server.
 */
package com.telbeza.chess;

import android.app.Application;

public abstract class ChessApplication extends Application {
	public abstract boolean showAds();
	public abstract int getPreferencesXml();
	public abstract String getDefaultChessServer();
}
