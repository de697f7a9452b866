/*
 * Lets the user edit a chess position and returns it as a FEN string to the activity that started
 * it. The position moves through the shared `fen` field. It arrives as the "fen" intent extra in
 * onCreate, is loaded onto the board in onResume, and is read back from the board in onPause,
 * backButton and the dialog handlers. Three dialogs are built from one builder and report to
 * onClick, which tells them apart by identity. A FEN typed by the user is applied through the
 * Handler, so an invalid one can be rolled back.
 */
package com.telbeza.chess;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.StringTokenizer;

public class SetupBoardActivity extends  ChessActivity implements MoveListener, DialogInterface.OnClickListener {
	
	static final String TAG="SetupBoardActivity";	
	
	/**
	 * Result code passed to setResult when the user confirms saving; the position travels in the
	 * result's "fen" extra.
	 */
	static final int RESULT_SET_BOARD = 666;
	
	ChessBoard chessBoard;	
	/**
	 * Holds the position between lifecycle callbacks; this start position is replaced in onCreate
	 * by the caller's extra.
	 */
	public String fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
	
	AlertDialog confirmDialog;	 
	
	/* menu actions */
	static final int MENU_STARTPOSITION=1;
	static final int MENU_TURN_CASTLING_PASSANT=2;	
	static final int MENU_EMPTY=3;	
	static final int MENU_FEN=4;
	static final int MENU_PREFERENCES=5;
	static final int MENU_EXIT=6;
		
	/* FEN dialog */
	AlertDialog fenDialog;
	EditText fenEditText;
	
	/* turn, castling and passant dialog */
	AlertDialog TCPDialog;
	View TCPView;

	/* messages for updating the board */
	static final int MESSAGE_SET_FEN=1;

	
	@Override
	protected void onCreate(Bundle icicle) {	
		super.onCreate(icicle);
		
		/* load board */		
		chessBoard = new ChessBoard(this, true);
		// The board shows the start position at first; the caller's position only reaches the
		// board in onResume, which reloads `fen`.
		chessBoard.update(fen,0,0,true,true);
		
		/* see if we have a position to set */
		fen=this.getIntent().getExtras().getString("fen");
		
		/* preload dialogs */
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The same builder creates all three dialogs, and its settings carry over between create()
		// calls. So each dialog is not cancellable and has yes/no buttons routed to onClick.
		builder.setCancelable(false);	
		builder.setPositiveButton(R.string.dialog_yes, this);
		builder.setNegativeButton(R.string.dialog_no, this);		
		
		builder.setTitle(R.string.menu_setup_board);
		builder.setMessage(R.string.setup_save);
		this.confirmDialog = builder.create();		
	
		builder.setTitle(R.string.menu_fen);
		builder.setMessage(R.string.dialog_fen);
		this.fenEditText = new EditText(this);
		builder.setView(fenEditText);	
		this.fenDialog = builder.create();
		
		LayoutInflater factory = LayoutInflater.from(this);
		this.TCPView = factory.inflate(R.layout.setup, null);
		
		// Clears the FEN prompt left from the previous dialog so this one shows only the inflated
		// layout.
		builder.setMessage(null);
		builder.setTitle(R.string.menu_setup_board);
		builder.setView(TCPView);
		this.TCPDialog = builder.create();		
	}

	/** Called when your activity's visible to the user and it's interacting with 
	 * the user. At this point the activity is at the top of the activity stack, 
	 * with user input going to it.
	 */	
	@Override
	protected void onResume() {
		super.onResume();	
		chessBoard.onResume();
		// Reloads whatever onPause read from the board, so leaving for the preferences screen and
		// returning keeps the edited position.
		chessBoard.update(fen,0,0,true,true);		
	}

	/** Called when a part of your UI is about to be covered by another activity. 
	 * This activity is only partially visible. 
	 */	
	@Override
	protected void onPause() {
		chessBoard.onPause();
		// Saves the board's position before pausing; onResume puts it back.
		fen=chessBoard.getFen();
		super.onPause();
	}
	
	
	/**
	 * Handles messages: sets the position typed in the FEN dialog,
	 * restoring the previous one if it is not valid.
	 */
	
	void update(final Message m) {
		switch (m.what) {
		case MESSAGE_SET_FEN:		
			System.out.println("Setting fen " + fenEditText.getText().toString());
			// Kept so the board can be restored if the typed FEN makes update throw.
			String oldFen=chessBoard.getFen();
			/* this can cause exceptions */
			try {
				chessBoard.update(fenEditText.getText().toString(),0,0,true,true);
			} catch(Exception e) {
				// Reopens the FEN dialog with the rejected text still in the field, so the user
				// can correct it.
				fenDialog.show();
				notify(R.string.error_fen);
				chessBoard.update(oldFen,0,0,true,true);		
			}		
			break;
		}
	}	
		
	/**
	 * This is the method invoked when the user presses the menu button at some
	 * point while playing, to request the installation of a menu at the bottom 
	 * of the screen.
	 */
	@Override																		
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);		

		menu.add(0, MENU_TURN_CASTLING_PASSANT, 0, R.string.menu_turn_castling_passant).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_STARTPOSITION, 0, R.string.menu_start_position).setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, MENU_EMPTY, 0, R.string.menu_empty_board).setIcon(android.R.drawable.ic_menu_delete);
		menu.add(0, MENU_FEN, 0, R.string.menu_fen).setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, MENU_PREFERENCES, 0, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);		
		menu.add(0, MENU_EXIT, 0, R.string.menu_exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);		
	
		return true;
	}	
	
	/**
	 * Method invoked when the user selects a menu item
	 */
	@Override																		
	public boolean onOptionsItemSelected(MenuItem item) {
		StringTokenizer tok;
		String auxStr;
	   
		switch (item.getItemId()) {
		case MENU_EMPTY:
			// An empty board with white to move, no castling and no en passant square.
			chessBoard.update("8/8/8/8/8/8/8/8 w - - 0 0",0,0,true,true);
			return true;
		case MENU_STARTPOSITION:
			chessBoard.update("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",0,0,true,true);
			return true;
		case MENU_EXIT:
			this.backButton();
			return true;
		case MENU_PREFERENCES:
			Intent preferencesIntent = new Intent(this.getApplicationContext(), PreferencesActivity.class);        
	        this.startActivity(preferencesIntent);
			return true;
		case MENU_FEN:
			this.fenEditText.setText(chessBoard.getFen());
			this.fenDialog.show();
			return true;
		case MENU_TURN_CASTLING_PASSANT:
			// Fills the dialog from the current board, taking FEN fields in order: placement, side
			// to move, castling, en passant. For "... b Kq e3 0 1": the turn box is unchecked,
			// only White kingside and Black queenside are checked, and the spinner moves to "e3"
			// if that string is among its values.
			fen=chessBoard.getFen();
			tok=new StringTokenizer(fen);
			tok.nextToken(); // board
			((CheckBox)TCPView.findViewById(R.id.SetupTurn)).setChecked("w".equals(tok.nextToken()));
			auxStr=tok.nextToken(); // castling
			((CheckBox)TCPView.findViewById(R.id.SetupCastlingWhiteKingside)).setChecked(auxStr.indexOf("K") >= 0);
			((CheckBox)TCPView.findViewById(R.id.SetupCastlingWhiteQueenside)).setChecked(auxStr.indexOf("Q") >= 0);
			((CheckBox)TCPView.findViewById(R.id.SetupCastlingBlackKingside)).setChecked(auxStr.indexOf("k") >= 0);
			((CheckBox)TCPView.findViewById(R.id.SetupCastlingBlackQueenside)).setChecked(auxStr.indexOf("q") >= 0);
			auxStr=tok.nextToken(); // en passant
			String passantArray[] = getResources().getStringArray(R.array.setup_enpassant_values);
			// If no value matches the en passant field, the spinner keeps its previous selection.
			for(int i=0; i<passantArray.length; i++) {
				if(passantArray[i].equals(auxStr)) {
					((Spinner)TCPView.findViewById(R.id.SetupEnpassantSquare)).setSelection(i);
				}
			}
			TCPDialog.show();
			break;
		}
		// Reached for the turn/castling dialog and for ids not handled above.
		return false;
	}	
	
	
	public void doMove(int move) { // This is used for the move tones
    	// Only gives sound or vibration feedback; the position itself is read from the board when
    	// needed.
    	if (sound)	playSound(SOUND_MOVE);
    	if (vibration) vibrate();
	}    
		
	public void backMove() {

	}
	
	public void forwardMove() {		
	
	}
	
	public void rewindMoves() {

	}
	
	public void fastForwardMoves() {

	}

	@Override
	public void backButton() {
		// Captures the position now, because the confirm dialog's "yes" sends `fen` back to the
		// caller.
		fen=chessBoard.getFen();
		confirmDialog.show();
	}
	
	public void onClick(DialogInterface dialog, int which) {		
		
		// All three dialogs share this listener, so the dialog identity decides the action.
		if( dialog.equals(fenDialog) ) {
			if(which == DialogInterface.BUTTON_POSITIVE) {
				// The FEN is applied later in update() via the Handler, not inside the click
				// callback.
				handler.sendMessage(Message.obtain(handler, MESSAGE_SET_FEN));			
			}
		} else if(dialog.equals(confirmDialog)) {
			if(which == DialogInterface.BUTTON_POSITIVE) {
				Intent resultData=new Intent();
				resultData.putExtra("fen", fen);
				setResult(RESULT_SET_BOARD, resultData);
			}
			// Finishes on either button; only "yes" sets a result first.
			finish();
		} else if(dialog.equals(TCPDialog) && which == DialogInterface.BUTTON_POSITIVE) {
			fen=chessBoard.getFen();
			StringTokenizer tok=new StringTokenizer(fen);
			// Keeps the piece placement from the board and rebuilds every other FEN field from the
			// dialog's widgets.
			StringBuffer sb=new StringBuffer(tok.nextToken()); // board
			sb.append(" ");			
			if(((CheckBox)TCPView.findViewById(R.id.SetupTurn)).isChecked()) {
				sb.append("w");
			} else {
				sb.append("b");
			}
			sb.append(" ");			
			// Marks where castling letters begin. If no box adds a letter, the length is unchanged
			// and "-" is written, so no castling rights gives "w - ...".
			int sbLength=sb.length();
			if(((CheckBox)TCPView.findViewById(R.id.SetupCastlingWhiteKingside)).isChecked()) sb.append("K");						
			if(((CheckBox)TCPView.findViewById(R.id.SetupCastlingWhiteQueenside)).isChecked()) sb.append("Q");
			if(((CheckBox)TCPView.findViewById(R.id.SetupCastlingBlackKingside)).isChecked()) sb.append("k");
			if(((CheckBox)TCPView.findViewById(R.id.SetupCastlingBlackQueenside)).isChecked()) sb.append("q");
			if(sbLength == sb.length()) sb.append("-");
			sb.append(" ");
						
			String passantArray[] = getResources().getStringArray(R.array.setup_enpassant_values);
			int setupEpSelectedItemPosition=((Spinner)TCPView.findViewById(R.id.SetupEnpassantSquare)).getSelectedItemPosition();
			sb.append(passantArray[setupEpSelectedItemPosition]);
			// Halfmove and fullmove counters are always reset to "0 0".
			sb.append(" 0 0");
			fen=sb.toString();
			chessBoard.update(fen,0,0,true,true); // recargar			
		} 
	}
	
	Handler handler=new Handler() {		
     	   @Override
     	   public void handleMessage(Message m) {
     		   // Runs update() on the thread that created this Handler.
     		   update(m);
     	   }
	};
	
}
