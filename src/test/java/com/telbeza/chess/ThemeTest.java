/*
 * Checks the settings' theme links end to end: the themes entry opens a web page, a .chesstheme
 * link on that page starts InstallThemeActivity, and the installer downloads a zip, unpacks its
 * piece image into the app's files and reports the result in a toast. It also checks that
 * clear-theme removes the image and that the captured-pieces views of both the offline and problem
 * boards redraw. Before each test a JDK HttpServer serves the zip on a loopback port, and it is
 * stopped after the test. url builds addresses on that server, and install drives the installer
 * until it finishes.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telbeza.chess.app.ChessDroidActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Settings' theme links: the theme page, a theme installed from its link, and clearing it. */
public class ThemeTest extends OfflinePlayBase {
	/**
	 * The eight-byte PNG file signature. It is served as piece_set.png and compared byte for byte
	 * after the install.
	 */
	static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
	HttpServer server;

	@Before
	public void serveTheme() throws Exception {
		// Port 0 lets the system pick a free port, and url reads it back from getAddress, so runs
		// never clash over a fixed port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path has a context, so any other path, such as /missing.chesstheme, gets the
		// server's 404 answer; badLinkIsReported depends on that.
		server.createContext("/blue.chesstheme", exchange -> {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				out.putNextEntry(new ZipEntry("piece_set.png"));
				out.write(PNG);
				// An empty entry that the first test expects not to be written, so only
				// piece_set.png from the archive should reach the files directory.
				out.putNextEntry(new ZipEntry("readme.txt"));
			}
			// The try block has already closed the ZipOutputStream here, so the archive's end
			// records are written and zip.size() is the full length.
			exchange.sendResponseHeaders(200, zip.size());
			exchange.getResponseBody().write(zip.toByteArray());
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Runs InstallThemeActivity for the intent until it finishes, returns what it told. */
	static String install(Intent intent) throws Exception {
		InstallThemeActivity installer = Robolectric.buildActivity(InstallThemeActivity.class, intent).setup().get();
		// Waiting for isFinishing makes the toast read next come from this installer's outcome.
		waitFor(installer::isFinishing);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void themeFromThePageIsInstalledAndCleared() throws Exception {
		PreferencesActivity settings = SettingsTest.openSettings();
		SettingsTest.click(settings, "themes");
		Intent pageIntent = shadowOf(settings).getNextStartedActivity();
		String title = settings.getString(R.string.preferences_theme);
		assertEquals(title, pageIntent.getStringExtra("title"));
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, pageIntent).setup().get();
		WebView web = (WebView) page.findViewById(R.id.WebView);
		assertEquals(pageIntent.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(title, ((TextView) page.findViewById(R.id.Title)).getText().toString());

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url("/blue.chesstheme")));
		Intent installIntent = shadowOf(page).getNextStartedActivity();
		assertEquals(url("/blue.chesstheme"), installIntent.getDataString());
		// Cleared first, so that the later assertTrue proves this install set the flag, not an
		// earlier test.
		ChessBoard2d.themeChanged = false;
		assertEquals(settings.getString(R.string.theme_installed), install(installIntent));
		File pieces = new File(settings.getFilesDir(), "piece_set.png");
		assertArrayEquals(PNG, Files.readAllBytes(pieces.toPath()));
		assertFalse(new File(settings.getFilesDir(), "readme.txt").exists());
		assertTrue(ChessBoard2d.themeChanged);

		// Clearing must delete piece_set.png from the files directory and toast theme_cleared.
		SettingsTest.click(settings, "clear-theme");
		assertFalse(pieces.exists());
		assertEquals(settings.getString(R.string.theme_cleared), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bothBoardsCapturedPiecesTakeTheNewTheme() throws Exception {
		// The captured-pieces views are only wanted when this preference is on, so it is set
		// before either board starts.
		prefs.edit().putBoolean("show_captured_pieces", true).commit();
		CapturedPiecesView offline = start().chessBoard.capturedPiecesView;
		ChessDroidActivity launcher = Robolectric.buildActivity(ChessDroidActivity.class).setup().get();
		launcher.findViewById(R.id.ProblemsButton).performClick();
		ActivityController<ProblemActivity> problems = Robolectric.buildActivity(ProblemActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup();
		// Runs the problem screen's queued main-thread work before its board is read.
		ShadowLooper.idleMainLooper();
		CapturedPiecesView problem = problems.get().chessBoard.capturedPiecesView;
		Canvas screen = new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
		for (CapturedPiecesView view : new CapturedPiecesView[] {offline, problem}) {
			// Each view is drawn once so that it builds its bitmap, which is then painted red
			// (0xFFFF0000). After clear-theme, the pixel at (0,0) can only read 0 (transparent) if
			// each view rebuilt the bitmap on its next draw.
			view.draw(screen);
			view.bitmap.eraseColor(Color.RED); // the old theme's pieces
		}
		SettingsTest.click(SettingsTest.openSettings(), "clear-theme");
		problem.draw(screen);
		offline.draw(screen);
		assertEquals(0, problem.bitmap.getPixel(0, 0));
		assertEquals(0, offline.bitmap.getPixel(0, 0));
		problems.pause().stop().destroy();
	}

	@Test
	public void badLinkIsReported() throws Exception {
		// No context serves this path, so the download fails and the installer must toast
		// error_installing_theme.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstallThemeActivity.class)
				.setData(Uri.parse(url("/missing.chesstheme")));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_installing_theme), install(intent));
	}
}
