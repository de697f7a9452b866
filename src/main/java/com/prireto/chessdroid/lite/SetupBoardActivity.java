/*
 * Lets the user build an arbitrary position on the board view and reports to the caller when it is
 * accepted. The position lives in the view and is copied into fen on pause, on back press and when
 * the turn dialog opens, and onResume reloads it. Menu items reset the board, edit the whole FEN
 * in a text dialog, or edit the side to move, castling and en passant fields through checkboxes
 * and a spinner. onClick turns those inputs back into a FEN string. Pressing back asks for
 * confirmation, and yes sets RESULT_SET_BOARD before finishing.
 */
package com.prireto.chessdroid.lite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.StringTokenizer;

/**
 * Board setup activity
 */
public class SetupBoardActivity extends ChessActivity implements MoveListener, DialogInterface.OnClickListener {

	static final String TAG = "SetupBoardActivity";

	static final int MENU_STARTPOSITION = Menu.FIRST;
	static final int MENU_TURN_CASTLING_PASSANT = Menu.FIRST + 1;
	static final int MENU_EMPTY = Menu.FIRST + 2;
	static final int MENU_FEN = Menu.FIRST + 3;
	static final int MENU_PREFERENCES = Menu.FIRST + 4;

	static final int MESSAGE_SET_FEN = 1;

	/**
	 * Result code set only when the user confirms on leaving.
	 */
	static final int RESULT_SET_BOARD = 666;

	/*****************
	 * ACTIVITY STATE
	 *****************/
	ChessBoardView chessBoardView;

	// Static so the position survives the activity being recreated
	public static String fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 0";

	AlertDialog confirmDialog;
	AlertDialog fenDialog;
	View TCPView;
	AlertDialog TCPDialog;
	EditText fenEditText;

	/**
	 * Only MESSAGE_SET_FEN is posted here, so the FEN is applied after the dialog callback has
	 * returned.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			update(msg);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		chessBoardView = ChessBoardViewFactory.create(this, this, LITE, true);

		chessBoardView.update("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 0", 0, 0, true, true);
		chessBoardView.setMoveListener(this);

		// Confirm alert dialog creation
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// One builder makes all three dialogs, so each later dialog keeps any setting it does not
		// override. All three are non-cancelable with yes/no buttons wired to onClick, and the
		// last one clears the message set for the FEN dialog.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_yes, this);
		builder.setNegativeButton(R.string.dialog_no, this);
		builder.setTitle(R.string.menu_setup_board);
		builder.setMessage(R.string.setup_save);
		confirmDialog = builder.create();

		// FEN alert dialog creation
		builder.setTitle(R.string.menu_fen);
		builder.setMessage(R.string.dialog_fen);
		// Filled with the current FEN when the dialog is opened from the menu.
		fenEditText = new EditText(this);
		builder.setView(fenEditText);
		fenDialog = builder.create();

		// Turn / Castling / Passant alert dialog creation
		TCPView = LayoutInflater.from(this).inflate(R.layout.setup, null);
		builder.setMessage(null);
		builder.setTitle(R.string.menu_setup_board);
		builder.setView(TCPView);
		TCPDialog = builder.create();
	}

	@Override
	protected void onResume() {
		super.onResume();
		chessBoardView.loadPreferences();
		Log.d(TAG, "Restoring FEN " + fen);
		// Replaces the placeholder position set in onCreate with the one held in fen.
		chessBoardView.update(fen, 0, 0, true, true);
	}

	@Override
	protected void onPause() {
		fen=chessBoardView.getFen();
		Log.d(TAG, "Saving FEN " + fen);
		super.onPause();
	}

	void update(Message msg) {
		switch (msg.what) {

		case MESSAGE_SET_FEN:
			System.out.println("Setting fen " + fenEditText.getText().toString());
			String oldFen = chessBoardView.getFen();
			try {
				// If the view rejects the text by throwing, the old position is restored and the
				// FEN dialog reopens with the text still in it for correction.
				chessBoardView.update(fenEditText.getText().toString(), 0, 0, true, true);
			} catch (Exception e) {
				fenDialog.show();
				notify(R.string.error_fen);
				chessBoardView.update(oldFen, 0, 0, true, true);
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Local Mode Board creation menuitems
		menu.add(Menu.NONE, MENU_TURN_CASTLING_PASSANT, Menu.NONE, R.string.menu_turn_castling_passant).setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, MENU_STARTPOSITION, Menu.NONE, R.string.menu_start_position).setIcon(
				android.R.drawable.ic_menu_add);
		menu.add(Menu.NONE, MENU_EMPTY, Menu.NONE, R.string.menu_empty_board).setIcon(
				android.R.drawable.ic_menu_delete);
		menu.add(Menu.NONE, MENU_FEN, Menu.NONE, R.string.menu_fen).setIcon(
				android.R.drawable.ic_menu_edit);
		menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, R.string.menu_settings).setIcon(
				android.R.drawable.ic_menu_preferences);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_STARTPOSITION:
			chessBoardView.update("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 0", 0, 0, true, true);
			return true;

		case MENU_EMPTY:
			chessBoardView.update("8/8/8/8/8/8/8/8 w - - 0 0", 0, 0, true, true);
			return true;

		case MENU_FEN:
			fenEditText.setText(chessBoardView.getFen());
			fenDialog.show();
			return true;

		case MENU_TURN_CASTLING_PASSANT:
			fen=chessBoardView.getFen();

			// FEN fields are read in order: piece placement (skipped), side to move, castling, en
			// passant. A FEN with fewer than four fields makes nextToken throw
			// NoSuchElementException.
			StringTokenizer tok=new StringTokenizer(fen);
			tok.nextToken();

			((CheckBox) TCPView.findViewById(R.id.SetupTurn)).setChecked("w".equals(tok.nextToken()));

			// Each castling box is checked if its letter appears; '-' leaves all four unchecked.
			String castling=tok.nextToken();
			((CheckBox) TCPView.findViewById(R.id.SetupCastlingWhiteKingside)).setChecked(castling.indexOf("K")>=0);
			((CheckBox) TCPView.findViewById(R.id.SetupCastlingWhiteQueenside)).setChecked(castling.indexOf("Q")>=0);
			((CheckBox) TCPView.findViewById(R.id.SetupCastlingBlackKingside)).setChecked(castling.indexOf("k")>=0);
			((CheckBox) TCPView.findViewById(R.id.SetupCastlingBlackQueenside)).setChecked(castling.indexOf("q")>=0);

			String passant=tok.nextToken();
			String[] passantArray=getResources().getStringArray(R.array.setup_enpassant_values); 
			// Selects the spinner entry equal to the en passant field; with no match, the previous
			// selection stays.
			for (int i=0;i<passantArray.length;i++){
				if (passantArray[i].equals(passant)){
					((Spinner) TCPView.findViewById(R.id.SetupEnpassantSquare)).setSelection(i);
				}
			}
			TCPDialog.show();
			break;

		case MENU_PREFERENCES:
			Intent preferencesIntent = new Intent(getApplicationContext(), PreferencesActivity.class);
			startActivity(preferencesIntent);
			return true;

		}
		return false;
	}

	@Override
	public void doMove(int move) {
		// Only gives sound or vibration feedback; the move code itself is not used.
		if (sound) {
			playSound(1);
		}
		if (vibration) {
			vibrate();
		}
	}

	/**
	 * The navigation callbacks do nothing while a position is being edited.
	 */
	@Override
	public void backMove() {
	}

	@Override
	public void forwardMove() {
	}

	@Override
	public void rewindMoves() {
	}

	@Override
	public void fastForwardMoves() {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The three dialogs share this listener, so the dialog argument tells them apart.
		if (dialog.equals(fenDialog)){
			if (which == AlertDialog.BUTTON1) {
				handler.sendMessage(Message.obtain(handler, MESSAGE_SET_FEN));
			}
		} else if (dialog.equals(confirmDialog)) {
			// Either answer finishes the activity; only yes sets RESULT_SET_BOARD.
			if (which == AlertDialog.BUTTON1) {
				setResult(RESULT_SET_BOARD);
			} 
			finish();
		} else if (dialog.equals(TCPDialog)){
			// Rebuilds the FEN from the view's piece placement plus the dialog inputs, whichever
			// button was pressed. For example, with turn checked and only K and q checked, the
			// result is placement, then w, then Kq, then the selected square, then 0 0.
			fen=chessBoardView.getFen();
			StringTokenizer tok=new StringTokenizer(fen);
			StringBuffer sb = new StringBuffer(tok.nextToken());
			sb.append(" ");

			if (((CheckBox) TCPView.findViewById(R.id.SetupTurn)).isChecked()){
				sb.append("w");
			} else 
				sb.append("b");

			sb.append(" ");
			int sbLength = sb.length();
			if (((CheckBox) TCPView.findViewById(R.id.SetupCastlingWhiteKingside)).isChecked()){
				sb.append("K");
			}
			if (((CheckBox) TCPView.findViewById(R.id.SetupCastlingWhiteQueenside)).isChecked()){
				sb.append("Q");
			}
			if (((CheckBox) TCPView.findViewById(R.id.SetupCastlingBlackKingside)).isChecked()){
				sb.append("k");
			}
			if (((CheckBox) TCPView.findViewById(R.id.SetupCastlingBlackQueenside)).isChecked()){
				sb.append("q");
			}
			// If no castling box is checked the length is unchanged, so '-' is written in its
			// place as FEN requires.
			if (sbLength == sb.length()) sb.append("-");

			sb.append(" ");
			String[] passantArray=getResources().getStringArray(R.array.setup_enpassant_values); 
			int selectedItem=((Spinner) TCPView.findViewById(R.id.SetupEnpassantSquare)).getSelectedItemPosition();
			sb.append(passantArray[selectedItem]);

			// The halfmove clock and move number are always reset to 0.
			sb.append(" 0 0");

			fen=sb.toString();
			chessBoardView.update(fen, 0, 0, true, true);
		}
	}

	@Override
	public void backButton() {
		// Stored first so the position is kept however the confirmation dialog is answered.
		fen=this.chessBoardView.getFen();
		this.confirmDialog.show();
	}
}
