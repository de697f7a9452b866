/*
 * Base screen for online play that keeps a chess server connection alive while it is in front and
 * turns server callbacks into screen updates. onResume looks up the connection named in
 * preferences, registers itself as listener, loads credentials and starts a worker thread that
 * opens the connection and waits out the login. Each listener callback, which may come from
 * another thread, posts a message to the handler, and update() acts on it on the thread that
 * created the handler. Seek, match, login-error and account dialogs all report to the shared
 * onClick, which builds server commands from the dialog inputs. Subclasses add behaviour through
 * customRun, customUpdate and customOnClick, each called after the base handling.
 */
package com.telbeza.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.telbeza.chess.server.ChessServer;
import com.telbeza.chess.server.ChessServerListener;
import com.telbeza.chess.server.SeekInfo;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

/**
 * Being the Runnable, the server listener and the dialog click listener lets one instance serve as
 * the worker body, the callback target and the button handler for every dialog it builds.
 */
abstract public class OnlineActivity extends Activity implements Runnable,
		ChessServerListener, DialogInterface.OnClickListener {
	static final String TAG = "OnlineActivity";
	/**
	 * Request code for the play screen; onActivityResult matches it to clear the launch guard.
	 */
	static final int REQUEST_ONLINE_PLAY = 1;

	/**
	 * Values for Message.what, posted by the listener callbacks and the menu and read in update();
	 * subclasses see every one in customUpdate except MESSAGE_FINGER.
	 */
	public static final int MESSAGE_USER_MOVE = 1;
	public static final int MESSAGE_UPDATED_BOARD = 2;
	public static final int MESSAGE_UPDATED_OFFERS = 3;
	public static final int MESSAGE_UPDATED_STATUS = 4;
	public static final int MESSAGE_RECONNECT = 6;
	public static final int MESSAGE_FINGER = 7;
	public static final int MESSAGE_CHAT = 8;
	public static final int MESSAGE_CHAT_CHANNEL = 9;
	public static final int MESSAGE_CONSOLE = 10;
	public static final int MESSAGE_UPDATE_NOTIFY = 11;
	public static final int MESSAGE_UPDATE_GAMELIST = 12;
	public static final int MESSAGE_CLEAR_GAMELIST = 13;
	public static final int MESSAGE_MAIL_PASSWORD_OK = 14;
	public static final int MESSAGE_ACCOUNT = 15;

	/**
	 * Item ids for the options menu; onOptionsItemSelected switches on them.
	 */
	static final int MENU_SEEK_GAME = 1;
	static final int MENU_OFFER_MATCH = 2;
	static final int MENU_OFFERS = 3;
	static final int MENU_CHAT = 4;
	static final int MENU_CONSOLE = 5;
	static final int MENU_PREFERENCES = 6;
	static final int MENU_RECONNECT = 7;

	/**
	 * Replaced on each onResume by the connection named in preferences and cleared in onDestroy;
	 * update() does nothing while it is null.
	 */
	public ChessServer chessServer;
	OnlineGuiCommon onlineGuiCommon;
	/* Dialogs */
	ProgressDialog loadingDialog;
	AlertDialog loginErrorDialog;
	AlertDialog accountExpiredDialog;
	AlertDialog notifyDialog;
	AlertDialog matchDialog;
	AlertDialog seekDialog;
	/**
	 * Progress shown while the password mail request runs; dismissed when MESSAGE_MAIL_PASSWORD_OK
	 * arrives.
	 */
	ProgressDialog mailPasswordProgress;
	View matchView;
	View seekView;
	/* Thread & messages */
	Thread thread;
	/* Game data and objects */
	public SeekInfo seekInfo;
	public SharedPreferences sharedPrefs;
	/**
	 * Kept so that a second mail request is not started while one is still running.
	 */
	Thread mailPasswordThread;
	/**
	 * When true, the play screen opens only if the server status has changed since onResume.
	 */
	boolean avoidBoardLaunch = false;
	/**
	 * Guard against opening the play screen twice; set on launch and cleared when that screen
	 * returns.
	 */
	boolean onlinePlayActivityLaunched = false;
	/**
	 * Server status taken in onResume, compared in launchOnlinePlayActivity; -1 until the first
	 * resume.
	 */
	int initialServerStatus = -1;

	/**
	 * When true, game list updates are posted to the handler instead of opening the list screen.
	 */
	public boolean viewingGameList = false;
	public boolean showMenuConsole = true;
	public boolean showMenuChat = false;
	/**
	 * While true, incoming chat messages do not go to onlineGuiCommon.manageChat.
	 */
	public boolean chatting = false;

	/**
	 * Created as a field, so it is bound to the looper of the thread that builds the activity;
	 * this is what moves server callbacks onto that thread.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// An exception from update() or a subclass's customUpdate is printed and dropped, so
			// one bad message does not stop the handler.
			try {
				update(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Window features must be requested before any content is added, so they come first after
	 * super.onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);

		// The loading dialog is up before the connection starts in onResume and stays until
		// update() sees a status past connecting and authenticating.
		showLoadingDialog();

		sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		onlineGuiCommon = new OnlineGuiCommon();
		onlineGuiCommon.onCreate(this);

		// The builder is reused: notifyDialog gets only the positive button, then the neutral
		// renew button is added, so accountExpiredDialog has both.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.dialog_yes, this);
		notifyDialog = dialogBuilder.create();

		dialogBuilder.setNeutralButton(R.string.online_account_expired_renew, this);
		accountExpiredDialog = dialogBuilder.create();
		accountExpiredDialog.setTitle(R.string.online_account_expired);
		accountExpiredDialog.setMessage(getResources().getString(R.string.online_account_expired_desc));
	}

	/**
	 * Opens a cancelable, indeterminate progress dialog and keeps it in loadingDialog, which
	 * update() checks for null before reusing.
	 */
	private void showLoadingDialog() {
		loadingDialog = ProgressDialog.show(OnlineActivity.this, "", getResources().getText(R.string.online_loading), true, true);
		loadingDialog.show();
	}

	/**
	 * Safe to call repeatedly; the null check makes later calls do nothing until the dialog is
	 * shown again.
	 */
	private void hideLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.cancel();
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Builds the seek dialog on first use and reuses it afterwards, so inputs keep what the user
	 * last entered while the activity lives.
	 */
	public void showSeekDialog() {
		if (seekDialog != null) {
			seekDialog.show();
		} else {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			LayoutInflater factory = LayoutInflater.from(this);
			dialogBuilder.setPositiveButton(R.string.dialog_yes, this);
			dialogBuilder.setNegativeButton(R.string.dialog_no, this);
			dialogBuilder.setTitle(R.string.online_seek);

			seekView = factory.inflate(R.layout.online_seek, null);
			// Restores the last posted seek from preferences; the stored values are spinner
			// positions that onClick maps to strings. An exception leaves the remaining fields at
			// their layout defaults.
			try {
				((Spinner) seekView.findViewById(R.id.GameTime))
						.setSelection(sharedPrefs.getInt("online_seek_game_time", 4));
				((Spinner) seekView.findViewById(R.id.TimeInc))
						.setSelection(sharedPrefs.getInt("online_seek_time_inc", 0));
				((Spinner) seekView.findViewById(R.id.Rated))
						.setSelection(sharedPrefs.getInt("online_seek_rated", 1));
				((Spinner) seekView.findViewById(R.id.Color))
						.setSelection(sharedPrefs.getInt("online_seek_color", 0));
				((CheckBox) seekView.findViewById(R.id.AutomaticAccept))
						.setChecked(sharedPrefs.getBoolean("online_seek_automatic_accept", true));
				((CheckBox) seekView.findViewById(R.id.UseStoredFormula))
						.setChecked(sharedPrefs.getBoolean("online_seek_use_stored_formula", false));
				((EditText) seekView.findViewById(R.id.EloRatingFrom))
						.setText(sharedPrefs.getString("online_seek_rating_from", "0000"));
				((EditText) seekView.findViewById(R.id.EloRatingTo))
						.setText(sharedPrefs.getString("online_seek_rating_to", "1999"));
				((Spinner) seekView.findViewById(R.id.Variant))
						.setSelection(sharedPrefs.getInt("online_seek_variant", 0));
			} catch (Exception e) {
				e.printStackTrace();
			}

			dialogBuilder.setView(seekView);
			seekDialog = dialogBuilder.create();
			// Keeps the keyboard hidden when the dialog opens, since the first views are spinners
			// rather than text fields.
			seekDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			seekDialog.show();
		}
	}

	/**
	 * Built once like the seek dialog; a non-null playerName fills the opponent field on every
	 * call, null keeps whatever is there.
	 */
	void showMatchDialog(String playerName) {
		if (matchDialog != null) {
			if (playerName != null) {
				((EditText) matchView.findViewById(R.id.PlayerName))
						.setText(playerName);
			}
			matchDialog.show();

		} else {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			LayoutInflater factory = LayoutInflater.from(this);
			dialogBuilder.setPositiveButton(R.string.dialog_yes, this);
			dialogBuilder.setNegativeButton(R.string.dialog_no, this);
			dialogBuilder.setTitle(R.string.online_match);

			matchView = factory.inflate(R.layout.online_match, null);
			((Spinner) matchView.findViewById(R.id.GameTime)).setSelection(4);

			if (playerName != null) {
				((EditText) matchView.findViewById(R.id.PlayerName))
						.setText(playerName);
			}

			dialogBuilder.setView(matchView);
			matchDialog = dialogBuilder.create();
			matchDialog.show();
		}
	}

	/**
	 * Built anew on each call, so the button set follows the current server type; only one server
	 * type gets the neutral button, which onClick turns into a password mail request.
	 */
	private void showLoginErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_yes, this);

		/* Server type 2 offers mailing the password */
		if (chessServer.getServerType() == ChessServer.SERVER_TYPE_ICC) {
			builder.setNeutralButton(R.string.online_login_error_mail_password, this);
			loginErrorDialog = builder.create();
			loginErrorDialog.setMessage(getResources().getString(R.string.online_login_error_icc_desc));
		} else {
			loginErrorDialog = builder.create();
			loginErrorDialog.setMessage(getResources().getString(R.string.online_login_error_desc));
		}
		loginErrorDialog.setTitle(R.string.online_login_error);
		loginErrorDialog.show();
	}

	/**
	 * Runs on every return to the screen, so listener, credentials and worker thread are set up
	 * again after each onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The preference holds the server key; the application supplies the default when none is
		// stored.
		chessServer = ChessServer.getConnection(sharedPrefs.getString("online_server", ((ChessApplication)getApplication()).getDefaultChessServer()));
		onlineGuiCommon.setChessServer(chessServer);
		chessServer.setListener(this);

		if ("icc".equals(((ChessApplication) getApplication()).getDefaultChessServer())) {
			chessServer.setDeviceId(TelbezaUtil.getUniqueId(this));
		}

		chessServer.setLogin(sharedPrefs.getString("online_login", ""));
		chessServer.setPassword(sharedPrefs.getString("online_password", ""));
		chessServer.setTimeseal(sharedPrefs.getBoolean("online_timeseal", true));
		chessServer.setUseAlternativePort(sharedPrefs.getBoolean("online_use_alternative_port", false));

		// Recorded before the worker starts so launchOnlinePlayActivity can tell a game that was
		// already running from a new one.
		initialServerStatus = chessServer.getStatus();

		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Detaching the listener stops callbacks from reaching a paused screen, while the connection
	 * itself stays open for the next resume.
	 */
	@Override
	protected void onPause() {
		hideLoadingDialog();

		if (chessServer != null) {
			chessServer.setListener(null);
			/* Don't send a close command since we don't want to exit */
		}
		// Interrupting ends the worker's sleep loop; run() catches the InterruptedException and
		// returns.
		if (thread != null) {
			if (thread.isAlive()) {
				thread.interrupt();
			}
			thread = null;
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		onlineGuiCommon.onDestroy();
		onlineGuiCommon = null;
		chessServer = null;
		loadingDialog = null;
		sharedPrefs = null;
		loginErrorDialog = accountExpiredDialog;
		notifyDialog = accountExpiredDialog;
		matchDialog = accountExpiredDialog;
		seekDialog = accountExpiredDialog;
		TelbezaUtil.unbindDrawables(seekView);
		TelbezaUtil.unbindDrawables(matchView);
		matchView = null;
		seekView = null;

		System.gc();
	}

	/**
	 * Runs on the handler thread for every posted message. The loading dialog is hidden first
	 * unless the status is connecting or authenticating, so any message, even one from the
	 * worker's forced update, clears it once login is done.
	 */
	public void update(Message msg) {
		if (chessServer != null) {
			int status = chessServer.getStatus();
			/* Keep the loading dialog while logging in (1) or authenticating (2) */
			if (status != ChessServer.STATUS_CONNECTING && status != ChessServer.STATUS_AUTHENTICATING) {
				hideLoadingDialog();
			}

			switch (msg.what) {
			case MESSAGE_UPDATED_BOARD:
				// A board update opens the play screen only while a game is in progress.
				if (chessServer.getStatus() == ChessServer.STATUS_PLAYING) {
					launchOnlinePlayActivity();
				}
				break;
			case MESSAGE_UPDATED_OFFERS:
				onlineGuiCommon.newOffer();
				break;
			case MESSAGE_FINGER:
				onlineGuiCommon.manageFinger();
				// Finger results return early, so customUpdate is not called for them.
				return;
			case MESSAGE_UPDATED_STATUS:
				switch (status) {
				case ChessServer.STATUS_CONNECT_ERROR:
					notifyDialog.setTitle(R.string.online_connect_error);
					notifyDialog.setMessage(getResources().getString(R.string.online_connect_error_desc));
					notifyDialog.show();
					break;
				// A status message can arrive after the loading dialog was hidden, so it is shown
				// again before its text is set.
				case ChessServer.STATUS_CONNECTING:
					if (loadingDialog == null) {
						showLoadingDialog();
					}
					loadingDialog.setMessage(getResources().getText(R.string.online_loading));
					break;
				case ChessServer.STATUS_AUTHENTICATING:
					if (loadingDialog == null) {
						showLoadingDialog();
					}
					loadingDialog.setMessage(getResources().getText(R.string.online_authenticating));
					break;
				case ChessServer.STATUS_PLAYING:
					launchOnlinePlayActivity();
					break;
				case ChessServer.STATUS_ACCOUNT_EXPIRED:
					accountExpiredDialog.show();
					break;
				case ChessServer.STATUS_LOGIN_ERROR:
					showLoginErrorDialog();
					break;
				}
				break;
			case MESSAGE_RECONNECT:
				// Closing, interrupting the old worker and starting a new one makes run() call
				// open again when the status is at or below zero.
				chessServer.close();
				if (thread != null && thread.isAlive()) {
					thread.interrupt();
				}
				// The one-second sleep runs on the handler thread and holds it before the new
				// worker starts.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				thread = new Thread(this);
				thread.start();

				break;
			case MESSAGE_CHAT:
				if(!chatting) {
					onlineGuiCommon.manageChat();
				}
				break;
			// Sent by the mail thread whether or not the request worked; the screen is then
			// closed.
			case MESSAGE_MAIL_PASSWORD_OK:
				if (mailPasswordProgress != null && mailPasswordProgress.isShowing()) {
					mailPasswordProgress.dismiss();
				}
				onBackAction(null);
				break;
			}

			// Subclasses see every message except finger results, after the base handling.
			customUpdate(msg);
		}
	}

	/**
	 * Opens the play screen for a result so onActivityResult can clear the guard. With
	 * avoidBoardLaunch true and a status of playing both at resume and now, nothing opens; once
	 * the status changes and later returns to playing, the screen opens.
	 */
	private void launchOnlinePlayActivity() {
		if (!avoidBoardLaunch || initialServerStatus != chessServer.getStatus()) {
			if (! onlinePlayActivityLaunched) {
				Intent intent = new Intent();
				intent.setClass(OnlineActivity.this, OnlinePlayActivity.class);
				startActivityForResult(intent, REQUEST_ONLINE_PLAY);
				onlinePlayActivityLaunched = true;
			}
		}
	}

	/**
	 * Listener callbacks only post a message and hold no UI work, so they can be called from any
	 * thread.
	 */
	@Override
	public void updateBoard() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_UPDATED_BOARD));
	}

	/**
	 * The status argument is not passed on; update() reads the current status from the server when
	 * it handles the message.
	 */
	@Override
	public void updateStatus(int status) {
		handler.sendMessage(Message.obtain(handler, MESSAGE_UPDATED_STATUS));
	}

	@Override
	public void updateOffers() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_UPDATED_OFFERS));
	}

	@Override
	public void updateConsole() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_CONSOLE));
	}

	@Override
	public void updateFinger() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_FINGER));
	}

	@Override
	public void updateChat() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_CHAT));
	}

	@Override
	public void updateChatChannel() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_CHAT_CHANNEL));
	}

	@Override
	public void updateNotify() {
		handler.sendMessage(Message.obtain(handler, MESSAGE_UPDATE_NOTIFY));
	}

	/**
	 * Decides on the calling thread whether the list screen is open.
	 */
	@Override
	public void updateGameList() {
		Log.d(TAG, "UpdateGamelist()");
		if (viewingGameList) {
			handler.sendMessage(Message.obtain(handler, MESSAGE_UPDATE_GAMELIST));
		} else {
			// SINGLE_TOP delivers repeated starts to a list screen already on top instead of
			// stacking new copies.
			Intent intent = new Intent(getApplicationContext(), OnlineGameListActivity.class);
			// ICC calls this for each item, also for those that come before the list screen is up
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	/**
	 * Logs the info and leaves MESSAGE_ACCOUNT for customUpdate, since update() has no case for
	 * it.
	 */
	@Override
	public void updatePersonalInfo() {
		Log.d(TAG, chessServer.getPersonalInfo());
		handler.sendEmptyMessage(MESSAGE_ACCOUNT);
	}

	/**
	 * Chat and console items depend on showMenuChat and showMenuConsole when the menu is first
	 * built.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_SEEK_GAME, 0, R.string.menu_online_seek).setIcon(
				android.R.drawable.ic_menu_add);
		menu.add(0, MENU_OFFER_MATCH, 0, R.string.menu_online_match).setIcon(
				android.R.drawable.ic_menu_add);
		menu.add(0, MENU_OFFERS, 0, R.string.menu_online_offers).setIcon(
				android.R.drawable.ic_menu_agenda);
		if (showMenuChat) {
			menu.add(0, MENU_CHAT, 0, R.string.menu_online_chat).setIcon(android.R.drawable.ic_menu_send);
		}
		if (showMenuConsole) {
			menu.add(0, MENU_CONSOLE, 0, R.string.menu_online_console).setIcon(android.R.drawable.ic_menu_search);
		}
		menu.add(0, MENU_PREFERENCES, 0, R.string.menu_settings).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_RECONNECT, 0, R.string.menu_online_reconnect).setIcon(android.R.drawable.ic_menu_rotate);
		return true;
	}

	/**
	 * Returns false only for ids it does not know, so other items reach default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_SEEK_GAME:
			showSeekDialog();
			break;
		case MENU_OFFER_MATCH:
			showMatchDialog(null);
			break;
		case MENU_OFFERS:
			onlineGuiCommon.showOffers();
			break;
		case MENU_CHAT:
			{
			Intent chatIntent = new Intent(getApplicationContext(), OnlineChatActivity.class);
			startActivity(chatIntent);
			}
			break;
		case MENU_CONSOLE:
			{
			Intent consoleIntent = new Intent(getApplicationContext(), OnlineConsoleActivity.class);
			startActivity(consoleIntent);
			}
			break;
		case MENU_PREFERENCES:
			{
			Intent preferencesIntent = new Intent(getApplicationContext(), PreferencesActivity.class);
			startActivity(preferencesIntent);
			}
			break;
		// Reconnect goes through the handler so it follows any messages already queued.
		case MENU_RECONNECT:
			handler.sendMessage(Message.obtain(handler, MESSAGE_RECONNECT));
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Worker body started from onResume and on reconnect. Exceptions, including the
	 * InterruptedException from onPause, end it silently.
	 */
	public void run() {
		try {
			/* Open only when not connected (0) or after an error (-1, -2, -3) */
			if (chessServer.getStatus() <= 0) {
				chessServer.open();
				// Polls every 100 ms until login has finished one way or the other; chessServer is
				// rechecked because onDestroy sets it to null.
				while (chessServer != null && (chessServer.getStatus() == ChessServer.STATUS_CONNECTING || chessServer.getStatus() == ChessServer.STATUS_AUTHENTICATING)) {
					Thread.sleep(100);
				}
			}
			/* Force update */
			handler.sendMessage(Message.obtain(handler, MESSAGE_UPDATED_BOARD));

			// Subclass work that continues on this worker thread.
			customRun();
		} catch (Exception e) {

		}
	}

	/**
	 * Shared button handler for every dialog built here; the dialog instance picks the branch.
	 * BUTTON1 is the positive button and BUTTON3 the neutral one.
	 */
	public void onClick(final DialogInterface dialog, final int which) {
		if (dialog.equals(seekDialog)) {
			// Inputs are saved to preferences before the command is built, so the next seek dialog
			// starts from this seek even if sending fails.
			if (which == DialogInterface.BUTTON1) {
				Log.d(TAG, "seekDialog!");
				int gameTimeVal = ((Spinner) seekView.findViewById(R.id.GameTime)).getSelectedItemPosition();
				int timeIncVal = ((Spinner) seekView.findViewById(R.id.TimeInc)).getSelectedItemPosition();
				int ratedVal = ((Spinner) seekView.findViewById(R.id.Rated)).getSelectedItemPosition();
				int colorVal = ((Spinner) seekView.findViewById(R.id.Color)).getSelectedItemPosition();
				boolean automaticAcceptVal = ((CheckBox) seekView.findViewById(R.id.AutomaticAccept)).isChecked();
				boolean useStoredFormulaVal = ((CheckBox) seekView.findViewById(R.id.UseStoredFormula)).isChecked();
				String ratingFrom = ((EditText) seekView.findViewById(R.id.EloRatingFrom)).getText().toString();
				String ratingTo = ((EditText) seekView.findViewById(R.id.EloRatingTo)).getText().toString();
				int variantVal = ((Spinner) seekView.findViewById(R.id.Variant)).getSelectedItemPosition();

				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putInt("online_seek_game_time", gameTimeVal);
				editor.putInt("online_seek_time_inc", timeIncVal);
				editor.putInt("online_seek_rated", ratedVal);
				editor.putInt("online_seek_color", colorVal);
				editor.putBoolean("online_seek_automatic_accept", automaticAcceptVal);
				editor.putBoolean("online_seek_use_stored_formula", useStoredFormulaVal);
				editor.putString("online_seek_rating_from", ratingFrom);
				editor.putString("online_seek_rating_to", ratingTo);
				editor.putInt("online_seek_variant", variantVal);
				editor.commit();

				// Spinner positions index resource arrays of command strings, so each array must
				// line up entry for entry with the spinner's display list.
				String gameTime = getResources().getStringArray(R.array.online_game_time_values)[gameTimeVal];
				String timeInc = getResources().getStringArray(R.array.online_time_inc_values)[timeIncVal];
				String rated = getResources().getStringArray(R.array.online_rated_values)[ratedVal];
				String color = getResources().getStringArray(R.array.online_color_values)[colorVal];
				String automaticAccept = automaticAcceptVal ? "auto" : "manual";
				// Variant strings come from a per-server array; the FICS server type uses its own
				// list, every other type the second one.
				String useStoredFormula = useStoredFormulaVal ? "formula" : "";
				String variant = getResources().getStringArray((chessServer.getServerType() == ChessServer.SERVER_TYPE_FICS) ? R.array.online_variants_values_fics : R.array.online_variants_values_icc)[variantVal];

				// The range is the two rating fields joined by a dash, for example "0000" and
				// "1999" give "0000-1999". A space goes before the variant only when it is not
				// empty.
				chessServer.sendCommand("seek " + gameTime + " " + timeInc + " " + rated + " " + color + " " + automaticAccept + " " + useStoredFormula + " " + ratingFrom + "-" + ratingTo + ("".equals(variant) ? "" : " ") + variant);

				notify(getResources().getString(R.string.online_seek_posted));
			}
		} else if (dialog.equals(matchDialog)) {
			if (which == DialogInterface.BUTTON1) {
				String player = ((EditText) matchView.findViewById(R.id.PlayerName)).getText().toString();
				String gameTime = getResources().getStringArray(R.array.online_game_time_values)[((Spinner) matchView.findViewById(R.id.GameTime)).getSelectedItemPosition()];
				String timeInc = getResources().getStringArray(R.array.online_time_inc_values)[((Spinner) matchView.findViewById(R.id.TimeInc)).getSelectedItemPosition()];
				String rated = getResources().getStringArray(R.array.online_rated_values)[((Spinner) matchView.findViewById(R.id.Rated)).getSelectedItemPosition()];
				String color = getResources().getStringArray(R.array.online_color_values)[((Spinner) matchView.findViewById(R.id.Color)).getSelectedItemPosition()];
				int variantVal = ((Spinner) matchView.findViewById(R.id.Variant)).getSelectedItemPosition();

				String variant = getResources().getStringArray((chessServer.getServerType() == ChessServer.SERVER_TYPE_FICS) ? R.array.online_variants_values_fics : R.array.online_variants_values_icc)[variantVal];

				// The match command orders its fields differently from seek: player, rated, time,
				// increment, color, then the optional variant.
				chessServer.sendCommand("match " + player + " " + rated + " " + gameTime + " " + timeInc + " " + color + ("".equals(variant) ? "" : " ") + variant);
				notify(getResources().getString(R.string.online_match_posted));
			}
		} else if (dialog.equals(loginErrorDialog)) {
			/* We should exit */
			if (which == DialogInterface.BUTTON1) {
				onBackAction(null);
			}
			/* Mail password */
			if (which == DialogInterface.BUTTON3) {
				mailPassword();
			}
		} else if (dialog.equals(accountExpiredDialog)) {
			/* We should exit */
			if (which == DialogInterface.BUTTON1) {
				onBackAction(null);
			}
			/* Extend account */
			if (which == DialogInterface.BUTTON3) {
				onExtendAction(null);
			}
		}
		// Subclasses get every click, including dialogs handled above and notifyDialog, which has
		// no branch here.
		customOnClick(dialog, which);
	}

	/**
	 * Only the play screen's return clears the guard, so it can be opened again when the next game
	 * starts.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ONLINE_PLAY) {
			onlinePlayActivityLaunched = false;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Short toast centred on screen, used to confirm that a seek or match was sent.
	 */
	public void notify(String message) {
		Toast t = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}

	public void onBackAction(View v) {
		finish();
	}

	public void onPreferencesAction(View v) {
		Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
		startActivity(intent);
	}

	/**
	 * A first back press closes the screen; repeats from a held key go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getRepeatCount() == 0) {
				onBackAction(null);
				result = true;
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * With a null view, as from the account-expired dialog, the screen is finished and the renew
	 * page is still opened in a browser with the login as the user parameter.
	 */
	public void onExtendAction(View view) {
		if (view == null) {
			finish();
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + webHost("www.chessclub.com") + "//tryicc/renew.html?user=" + chessServer.getLogin()));
		startActivity(intent);
	}

	/**
	 * Starts a new request only when none is running; the progress dialog is cancelable, and the
	 * handler dismisses it only if it is still showing.
	 */
	private void mailPassword() {
		if (mailPasswordThread == null || ! mailPasswordThread.isAlive()) {
			mailPasswordProgress = ProgressDialog.show(OnlineActivity.this, "",
					getResources().getText(R.string.online_mail_password_sending), true, true);
			mailPasswordThread = new Thread(new MailPasswordThread());
			mailPasswordThread.start();
		}
	}

	/**
	 * Sends the login to the server's password mail page on a background thread; the response is
	 * not read and any error is swallowed.
	 */
	private class MailPasswordThread implements Runnable {
		@Override
		public void run() {
			try {
				HttpGet request = new HttpGet(
						"http://" + webHost("king.chessclub.com") + "/cgi-bin/newwebsite/mailpassword.pl?handle=" + chessServer.getLogin());
				HttpClient httpClient = new DefaultHttpClient();
				HttpClientParams.setRedirecting(new BasicHttpParams(), false);
				httpClient.execute(request);
			} catch (Exception e) {
			}
			// Always posted, so update() closes the screen whether the request succeeded or not.
			handler.sendEmptyMessage(MESSAGE_MAIL_PASSWORD_OK);
		}
	}

	public void onMenuAction(View v) {
		openOptionsMenu();
	}

	/**
	 * Host of the server's web pages; the system properties chess.server.host and
	 * chess.server.port, when set, point it at the same place as the connection.
	 */
	static String webHost(String defaultHost) {
		String port = System.getProperty("chess.server.port");
		// With no properties set, the result is defaultHost. With only chess.server.port set to
		// "5000", it is defaultHost followed by ":5000".
		return System.getProperty("chess.server.host", defaultHost) + (port == null ? "" : ":" + port);
	}

	/*
	 * Custom methods to be implemented by sub-activities.
	 */
	public abstract void customOnClick(DialogInterface dialog, int id);
	/**
	 * Called on the worker thread once login has finished; it may throw InterruptedException,
	 * which run() absorbs.
	 */
	public abstract void customRun() throws InterruptedException;
	public abstract void customUpdate(Message msg);
}
