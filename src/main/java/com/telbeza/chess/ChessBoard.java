package com.telbeza.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.prireto.chess.Board;
import com.prireto.chess.Move;
import com.prireto.chess.bitboard.BitboardUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Java implementation of ChessBoard displays two dimensional or three dimensional
 * chessboard depending on preferences
 *
 */
public class ChessBoard implements View.OnKeyListener, View.OnClickListener,
    View.OnLongClickListener, DialogInterface.OnClickListener, Runnable {

  static final boolean LITE =
      "com.prireto.chessdroid.lite".equals(ChessActivity.class.getPackage().getName());


  static final float[] PIECES_VALUES = {
      1, 3, 3, 5, 9, 0, -1, -3, -3, -5, -9, 0
  };

  /**
   * If a theme change is realized we must redraw the background
   */
  public static boolean themeChanged = true;


  /**
   * String that identifies the pieces in this order
   */
  static final String PIECES_POSITIONS = "PNBRQKpnbrqk";

  static final String TAG = "ChessBoard";

  MoveListener moveListener;

  Activity context;


  /**
   * Surface where we draw the board
   */
  ChessBoard2d chessBoard2d;
  
  /**
   * Surface where we draw the board 3d
   */
  ChessBoard3d chessBoard3d;

  /**
   * Chess board logic
   */
  static Board board = new Board();

  /**
   * A vector containing the legal moves for this position
   */
  static int[] legalMoves = new int[256];


  /**
   * Number of legal moves
   */
  static int legalMoveCount;


  /**
   * Indicates wich is the last move that has turned board to this position
   */
  int lastMove;

  /**
   * Hint move in format for moving the pieces
   */
  int hintMove;

  /**
   * We accumulate material in each move to change material gauge
   */
  float materialValue;

  /**
   * Clock time for white
   */
  long whiteTime;


  /**
   * Clock time for black
   */
  long blackTime;


  /**
   * To know where the selected to move piece comes from
   */
  int moveOriginIndex = -1;

  /**
   * The premove made during the opponent's turn
   */
  int preMove;

  /**
   * White player name and title
   */
  String whiteName;
  String whiteTitle;
  String whiteElo;
  String whiteCountry;

  /**
   * Black player name and title
   */
  String blackName;
  String blackTitle;
  String blackElo;
  String blackCountry;



  /**
   * True if the board is in Custom Setup position
   */
  boolean setup = false;

  /**
   * If is true user will mode pieces
   */
  boolean userMoving = true;

  /**
   * If true we ask user to accept make move with a ok/no confirmation
   */
  boolean confirmingMove = false;

  /**
   * If we are waitting for computer response
   */
  boolean acceptInput = true;

  /**
   * Last time a event occurs clock race
   */
  long lastTime;

  /**
   * If the clock runs up or downwards
   */
  boolean clockUpwards = true;

  /**
   * If the clock runs in common (not separated by colors)
   */
  boolean clockCommon = false;

  /**
   * Indicates if the color user will play is white or black. It is
   * important for autoflip
   */
  boolean userColor = true;


  /**
   * show the clock ?
   */
  boolean showClock = true;

  /**
   * if we will promote queen or show promotion dialog
   */
  boolean promoteQueen = false;

  /**
   * If we will ask user for move confirmation
   */
  boolean confirmMoves = false;

  /**
   * If we will show board with black at down
   */
  boolean flipBoard = false;

  /**
   * If we will show flip board with black at down when the user plays black
   */
  boolean autoFlip = false;

  /**
   * Only flip the piece (not coordinates and other decorations)
   */
  boolean flipOnlyPieces = false;

  /**
   * If we will show board coordinates 1-8 A-H
   */
  boolean showCoordinates = true;

  /**
   * Show captured pieces with scale of materials
   */
  boolean showCapturedPieces = false;

  /**
   * If we will show legal moves
   */
  boolean showLegalMoves = true;

  /**
   * If we will show a 3d board
   */
  boolean board3d = true;

  /**
   * Show last move style
   */
  String showLastMoveStyle = "arrow";

  /**
   * If we will allow opponent move during his turn
   */
  boolean allowPremove = false;

  /**
   * Animation time
   */
  int animationTime;

  /**
   * If show flags or not
   */
  boolean showFlags = false;

  /**
   * Check moves against the legal moves list
   */
  boolean checkLegalMoves = true;

  /**
   * Possible destiny squares when selecting a piece
   */
  List<Integer> possibleDestinySquares = new ArrayList<Integer>();

  /**
   * Piece balance for each kind PNBRQK (white count minus black count)
   */
  int[] pieceCount = new int[6];

  /**
   * Contiene la posicion de las piezas para poder moverlas a
   * gusto sin tocar la logica del tablero puede contener los valores
   * habituales de piezas {PNBRQKpnbrqk} o un espacio
   */
  char[] pieces = new char[76];

  /**
   * When using board preferences not drawed with touch, focus showing the current square
   */
  int squareKeyIndex = 36;

  /**
   * Indicates if we are using butoons instead of touch
   */
  boolean showSquareKey = false;

  /**
   * Indicates where the user has done the touchDown
   */
  int touchDownIndex = -1;

  /*
   * To know, when releasing a piece, if the premove is moving the piece to the same square
   * where it has jus released the piece (remove it)
   */
  int lastMoveOriginIndex = -1;

  /**
   * The piece we are sliding in touchscreens
   * TODO refactor this to disappears
   */
  char slidingPiece = ' ';

  /**
   * Clock refresh thread
   */
  Thread thread;

  /*
   * For the promotion piece dialog and for confirmation dialog
   */
  View promotionView;
  AlertDialog promotionDialog;
  /**
   * Position at the board
   */
  int fromIndex, toIndex;
  Character promotionPiece;


  /*
   * To move the clocks
   */
  Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {

      if (chessBoard2d != null) {
        chessBoard2d.forceRedraw();
      }
      updateTexts();

    }
  };


  /**
   * Lock while the pieces array is being rebuilt
   */
  Object buildBoardLock = new Object();

  // 2d buttons and captured pieces panel
  ImageButton leftButton, rightButton;

  Vibrator vibrator;

  CapturedPiecesView capturedPiecesView;
  
  GaugeButton gaugeButton;

  public ChessBoard(Activity context, boolean setup) {

    this.context = context;

    moveListener = (MoveListener) context;

    this.setup = setup;

    Arrays.fill(pieces, ' ');
    Arrays.fill(pieceCount, 0);

    // Promotion Dialog creation
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setCancelable(false);
    LayoutInflater factory = LayoutInflater.from(context);

    builder.setTitle(R.string.promotion);
    builder.setPositiveButton(R.string.dialog_yes, this);
    promotionView = factory.inflate(R.layout.promotion, null);
    builder.setView(promotionView);
    promotionDialog = builder.create();
    ((Spinner) promotionView.findViewById(R.id.PromotionPiece)).setSelection(0);

  }

  public void onResume() {
    
    loadPreferences();

    // A new clock thread is started on every resume; onPause interrupts it, which ends its loop.
    thread = new Thread(this);
    thread.start();

		if (chessBoard3d != null) {
			chessBoard3d.onResume();
		}
  }

  public void onPause() {
    if (thread != null && thread.isAlive()) {
      thread.interrupt();
    }
		if (chessBoard3d != null) {
			chessBoard3d.onPause();
		}
  }

  private void setBackground() {
		View root = context.findViewById(R.id.root);
		if (root == null) {
			if (capturedPiecesView != null) {
				capturedPiecesView.setDrawBackground(false);
			}
		} else {
			File backgroundFile = new File(getContext().getFilesDir(), "playing_background.png");

			if (backgroundFile.exists()) {
				root.setBackgroundDrawable(Drawable.createFromPath(backgroundFile.getAbsolutePath()));
				if (capturedPiecesView != null) {
					// The captured-pieces view only draws its own background when the custom
					// background file is under 10000 bytes.
					capturedPiecesView.setDrawBackground(backgroundFile.length() < 10000);
				}
			} else {
				root.setBackgroundResource(R.drawable.playing_background);
				if (capturedPiecesView != null) {
					capturedPiecesView.setDrawBackground(false);
				}
			}
		}
  }

	Boolean oldBoard3d = null;
	private void setContentXml() {
		boolean showAds = ((ChessApplication) context.getApplication()).showAds();

		if (setup) {
			context.setContentView(R.layout.chessboard_setup);
		} else if (board3d) {
			context.setContentView((showAds)?R.layout.chessboard_3d_ad:R.layout.chessboard_3d);
		} else {
			context.setContentView((showAds)?R.layout.chessboard_ad:R.layout.chessboard);
		}

		capturedPiecesView = (CapturedPiecesView) context.findViewById(R.id.CapturedPiecesView);
		setBackground();

    if (!setup) {
      leftButton = (ImageButton) context.findViewById(R.id.LeftButton);
      leftButton.setOnClickListener(this);
      leftButton.setOnLongClickListener(this);
      rightButton = (ImageButton) context.findViewById(R.id.RightButton);
      rightButton.setOnClickListener(this);
      rightButton.setOnLongClickListener(this);
			gaugeButton = (GaugeButton) context.findViewById(R.id.GaugeButton);
			gaugeButton.setOnClickListener(this);
    }
	}

	boolean initialized = false;

  /**
   * Load the preferences and build the board views
   */
  private void loadPreferences() {
    initialized = false;
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

    showLastMoveStyle = sharedPref.getString("show_last_move_style", "arrow");
    
    autoFlip = false;
    flipBoard = false;
    flipOnlyPieces = false;
    
    String boardFlip = sharedPref.getString("board_flip", "autoflip");

    if ("blacksDown".equals(boardFlip)) {
    	flipBoard = true;
    } else if ("autoflip".equals(boardFlip)) {
    	autoFlip = true;
    } else if ("flipPieces".equals(boardFlip)){
    	flipOnlyPieces = true;
    }

    showCoordinates = sharedPref.getBoolean("show_coordinates", true);
    showLastMoveStyle = sharedPref.getString("show_last_move_style", "arrow");
    showLegalMoves = sharedPref.getBoolean("show_legal_moves", true);
    showCapturedPieces = sharedPref.getBoolean("show_captured_pieces", false);
    promoteQueen = sharedPref.getBoolean("promote_queen", false);
    allowPremove = sharedPref.getBoolean("allow_premove", false);
    animationTime = Integer.valueOf(sharedPref.getString("animation_time", "1000"));
    board3d = sharedPref.getBoolean("board_3d", false);

    // If it is a setup position does no carry out 3D
    if (setup) {
      board3d = false;
    }

    showFlags = sharedPref.getBoolean("online_show_flags", true);

    // If autoflip is selected and user plays black, flip board
    if (autoFlip) {
      flipBoard = !userColor;
    }
    
    if (board3d) {
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}

		// The layout is only inflated again when the 2d/3d choice changes; oldBoard3d starts null
		// so the first call always inflates it.
		if (!Boolean.valueOf(board3d).equals(oldBoard3d)) {
			setContentXml();
			oldBoard3d = board3d;
		}

		// Only one of the 2d and 3d views is kept; the other is released.
		if (!board3d) {
			if (chessBoard3d != null) {
				chessBoard3d = null;
				System.gc();
			}
			if (chessBoard2d == null) {
				chessBoard2d = (ChessBoard2d) context.findViewById(R.id.ChessBoard);
				chessBoard2d.setChessBoard(this);
				chessBoard2d.setOnKeyListener(this);
			}
			chessBoard2d.loadPreferences(false);
			if (themeChanged) {
				setBackground();
			}
		} else {
			if (chessBoard2d != null) {
				chessBoard2d = null;
				System.gc();
			}
			// The 3d surface is built in code and added to the root layout, then resumed, because
			// the layout contains no such view.
			if (chessBoard3d == null) {
				chessBoard3d = new ChessBoard3d(this);
				LinearLayout root = (LinearLayout)context.findViewById(R.id.root);
				root.addView(chessBoard3d.getGlSurfaceView());
				chessBoard3d.getGlSurfaceView().setOnKeyListener(this);
				chessBoard3d.onResume();
			}
		}

    initialized = true;
		themeChanged = false;
  }

  public void resetClock() {
    lastTime = System.currentTimeMillis();
    whiteTime = 0;
    blackTime = 0;
  }

  /**
   * Start the clock (make current WhiteTime or blackTime upwards or decrement
   * the current)
   */
  public void startClock() {
    lastTime = System.currentTimeMillis();
  }

  /**
   * Stop the clock so that the current times remain fixed
   */
  public void stopClock() {
    whiteTime = getCurrentWhiteTime();
    blackTime = getCurrentBlackTime();
    // getCurrentWhiteTime and getCurrentBlackTime add nothing while lastTime is 0.
    lastTime = 0;
  }

  public long getCurrentWhiteTime() {
    long time = whiteTime;
    // White's clock runs on White's turn, or always when the clock is shared; lastTime 0 means the
    // clock is stopped.
    if ((board.getTurn() || clockCommon) && lastTime != 0) {
      long currentTime = System.currentTimeMillis();
      long diff;
      diff = (currentTime - lastTime);
      // A gap longer than 15 minutes (900000 ms) is dropped, so the clock does not jump after the
      // app was suspended.
      if (diff > 1000 * 60 * 15) {
        diff = 0; // Ignore gaps longer than 15 minutes
      }
      if (clockUpwards) {
        time += diff;
      } else {
        time -= diff;
      }
    }
    // A countdown clock stops at 0 instead of going negative.
    if (time < 0) {
      time = 0;
    }
    return time;
  }

  public long getCurrentBlackTime() {
    long time = blackTime;
    // With a shared clock all time is kept in whiteTime, so blackTime is returned as stored.
    if (!clockCommon) {
      if ((!board.getTurn()) && lastTime != 0) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastTime > 1000 * 60 * 15) {
          currentTime = lastTime; // Ignore gaps longer than 15 minutes
        }
        if (clockUpwards) {
          time += (currentTime - lastTime);
        } else {
          time -= (currentTime - lastTime);
        }
      }
      if (time < 0) {
        time = 0;
      }
    }
    return time;
  }

  /**
   * Fill a vector with the squares a piece can move
   *
   * @param fromIndex
   * @return true if on fromIndex 0-63 is sitting one piece that we can move
   */
  public boolean setPossibleDestinySquares(int fromIndex) {

    if (setup) {
      return true;
    }

    if (userMoving) {
      possibleDestinySquares.clear();
      for (int j = 0; j < legalMoveCount; j++) {
        if (fromIndex == Move.getFromIndex(legalMoves[j])) {
          possibleDestinySquares.add(Move.getToIndex(legalMoves[j]));
        }
      }
      // In setup every square can be picked; otherwise the piece must belong to the side to move,
      // or during a premove to the other side.
      return pieceOfMovingColor(fromIndex);
    }

    return pieceOfNotMovingColor(fromIndex);
  }

  /**
   * To know if there is ant piece of moving color at fromIndex
   *
   * @param fromIndex
   * @return
   */
  private boolean pieceOfMovingColor(int fromIndex) {
    long square = BitboardUtils.index2Square(fromIndex);
    if (board.getTurn()) {
      if ((board.whites & square) == 0) {
        return false; // Pick from black, whites turn
      }
    } else {
      if ((board.blacks & square) == 0) {
        return false; // Pick from white, blacks turn
      }
    }
    return true;
  }

  private boolean pieceOfNotMovingColor(int fromIndex) {
    long square = BitboardUtils.index2Square(fromIndex);
    if (!board.getTurn()) {
      if ((board.whites & square) == 0) {
        return false; // No white piece, blacks turn
      }
    } else {
      if ((board.blacks & square) == 0) {
        return false; // No black piece, whites turn
      }
    }
    return true;
  }

  /**
   * Copy the board to the pieces array so we can start to move pieces board logical
   * position ..
   */
  private void board2piecesArray() {
    // Holds buildBoardLock for the whole rebuild so getPieceAt and getPieceCount never see counts
    // or squares half reset.
    synchronized (buildBoardLock) {
      for (int j = 0; j < 6; j++) {
        pieceCount[j] = 0;
      }
      // Square 0 is bit 0 and each step shifts one bit left, so pieces[i] lines up with bit i of
      // the board bitboards.
      long square = 1l;
      materialValue = 0.0f;
      for (int i = 0; i < 64; i++) {
        char piece = board.getPieceAt(square);
        if (piece == '.') {
          piece = ' ';
        }
        pieces[i] = piece;
        if (piece != ' ') {
          // Indexes 0-5 of PIECES_POSITIONS are the white letters, which add to pieceCount; black
          // letters are upper-cased to reach the same slot and subtract from it.
          if (PIECES_POSITIONS.indexOf(piece) < 6) {
            pieceCount[PIECES_POSITIONS.indexOf(piece)]++;
          } else {
            pieceCount[PIECES_POSITIONS.indexOf(String.valueOf(piece).toUpperCase())]--;
          }
          // PIECES_VALUES follows the order of PIECES_POSITIONS, so white material adds and black
          // subtracts; with one extra white rook and one extra black knight the value is 5 - 3 =
          // 2.
          materialValue += PIECES_VALUES[PIECES_POSITIONS.indexOf(piece)];
        }
        square <<= 1;
      }
      //pieces assigned on losts can be filled with pieces only used in promotion pieces
      //we can use this to show them when piece is sliding
      for (int i = 64; i < 76; i++) {
        pieces[i] = PIECES_POSITIONS.charAt(i - 64);
      }
    }
  }

  /**
   * Copy pieces array to the board pieces positions and update Fen. only used
   * at setup time
   */
  private void piecesArray2Board() {
    long square = 1l;
    for (int i = 0; i < 64; i++) {
      char piece = pieces[i];
      board.setPieceAt(square, piece);
      square <<= 1;
    }
  }

  /**
   * @param overrideLastMove if we want do the move but override for left button all the moves history
   *                         to make it the last one (premoves)
   */
  private boolean doMove(int fromIndex, int toIndex, Character promotionPiece, boolean moveConfirmed, boolean overrideLastMove) {
    int move = 0;
    boolean moveOk = false;

    // We do premove
    if (acceptInput && allowPremove && !userMoving) {
      preMove = Move.genMove(fromIndex, toIndex, 0, false, 0);
      // At setup all is valid
    } else if (!setup) {

      // Castlings: the king is dropped on its own rook
      if ((board.kings & BitboardUtils.index2Square(fromIndex)) != 0 &&
          board.getPieceAt(BitboardUtils.index2Square(toIndex)) == (board.getTurn() ? 'R' : 'r')) {
        // A rook at a lower index than the king picks the first castling form, a higher index the
        // second; the target square also depends on the side to move.
        if (fromIndex > toIndex) {
          move = Move.genMove(fromIndex, board.getTurn() ? 1 : 57, 6, false, 1);
        } else {
          move = Move.genMove(fromIndex, board.getTurn() ? 5 : 61, 6, false, 2);
        }
      } else {
        move = Move.getFromString(board, BitboardUtils.index2Algebraic(fromIndex) +
            BitboardUtils.index2Algebraic(toIndex) +
            (promotionPiece != null ? promotionPiece : ""), checkLegalMoves);
      }

      // The move counts only if it equals one of the legalMoves entries, and that list is only
      // refilled in update when the user is to move.
      if (checkLegalMoves) {
        for (int i = 0; i < legalMoveCount; i++) {
          if (move == legalMoves[i]) {
            moveOk = true;
            break;
          }
        }
      } else {
        moveOk = true; // When editing moves not check for legal moves
      }
    } else {
      moveOk = true;
    }
    if (moveOk) {
      // If we play with queen autopromotion set it to queen promotion
      if (promoteQueen && Move.isPromotion(move)) {
        promotionPiece = 'q'; // TODO si no avisamos con el dialog hacer un
        // dialog de queen por defecto
      }
      // A promotion with no piece chosen stops here and opens the dialog; the dialog's button
      // calls doMove again with the chosen piece.
      if (!setup && Move.isPromotion(move) && promotionPiece == null) {
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;

        promotionDialog.show();
      } else if (confirmMoves && !moveConfirmed) {
        // If its not a setup game we ask user if accept the move
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
        this.promotionPiece = promotionPiece;
        leftButton.setImageResource(R.drawable.actionbar_confirm);
        rightButton.setImageResource(R.drawable.actionbar_cancel);
        confirmingMove = true;

      } else { // right choose

        // Move do
        hintMove = 0;
        // A premove played from update passes true here, so lastMove keeps the value update just
        // set.
        if (!overrideLastMove) {
          lastMove = move;
        }
        if (moveListener != null) {
          moveListener.doMove(move);
        }

        // Copy the pieces array to board if we are at setup
        if (setup) {
          // In setup the pieces array is the only source, so it is written back into the board
          // after each edit.
          piecesArray2Board();
        }
      }
    } else {
      // The pieces array was changed before this call, so an illegal move must reload it from the
      // board.
      board2piecesArray(); // Restore the pieces array when an invalid move has been done
    }

    return moveOk;
  }

  /**
   * Promotion dialog
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (dialog.equals(promotionDialog)) {
      Spinner promotionPieceSpinner = (Spinner) promotionView.findViewById(R.id.PromotionPiece);
      String promotion = context.getResources().getStringArray(R.array.promotion_piece_values)[promotionPieceSpinner.getSelectedItemPosition()];

      doMove(fromIndex, toIndex, promotion.charAt(0), false, false);

      boardChanged();
    }
  }

	/**
	 * Used for 2d buttons
	 * @param v
	 */
  @Override
  public void onClick(View v) {

		if (v.getId() == R.id.GaugeButton) {

			// Toggles the captured-pieces panel and saves the choice so loadPreferences reads it
			// again.
			showCapturedPieces = showCapturedPieces?false:true;

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("show_captured_pieces", showCapturedPieces);
			editor.commit();

			boardChanged();
		} else {
			if (vibrator != null) {
				vibrator.vibrate(40);
			}

			// While a move waits for confirmation, the left and right buttons mean confirm and
			// cancel; their icons are reset to navigation afterwards.
			if (confirmingMove) {
				if (v.getId() == R.id.LeftButton) {
					doMove(fromIndex, toIndex, promotionPiece, true, false);
				} else if (v.getId() == R.id.RightButton) {
					board2piecesArray(); // Restore the initial move
				}
				leftButton.setImageResource(R.drawable.actionbar_left);
				rightButton.setImageResource(R.drawable.actionbar_right);
				confirmingMove = false;
				boardChanged();
			} else {
				// Moving through history drops any stored premove.
				preMove = 0;
				if (v.getId() == R.id.LeftButton) {
					if (moveListener != null) {
						moveListener.backMove();
					}
				} else if (v.getId() == R.id.RightButton) {
					if (moveListener != null) {
						moveListener.forwardMove();
					}
				}
			}
		}
  }

  @Override
  public boolean onLongClick(View v) {
    boolean returnValue = true;
    if (v.getId() == R.id.LeftButton) {
      if (moveListener != null) {
        moveListener.rewindMoves();
      }
    } else if (v.getId() == R.id.RightButton) {
      if (moveListener != null) {
        moveListener.fastForwardMoves();
      }
    } else {
      returnValue = false;
    }
    return returnValue;
  }

  /**
   * Clock thread and Animation Thread
   */
  @Override
  public void run() {
    // Sends one message a second so the handler redraws the board and clock texts on the UI
    // thread.
    while (true) {
      try {
        handler.sendEmptyMessage(0);
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        break;
      }
    }
  }

  /**
   * Call for its on events like a new move
   */
  public void boardChanged() {
    try {
      if (chessBoard3d != null) {
        chessBoard3d.updateBoard();
      }
      if (chessBoard2d != null) {
        chessBoard2d.updateBoard();
      }

			if (gaugeButton != null) {
				gaugeButton.setValue(materialValue);
			}

			if (capturedPiecesView != null) {

				if (showCapturedPieces) {
					capturedPiecesView.setVisibility(View.VISIBLE);
					capturedPiecesView.setChessBoard(this);
				} else {
					capturedPiecesView.setVisibility(View.GONE);
				}
			}
    } catch (Error e) {
      e.printStackTrace();
    }
  }


  /**
   * @param keyCode
   * @param event
   * @return if event is consumed
   */
  @Override
  public boolean onKey(View v, int keyCode, final KeyEvent event) {

    // Only key presses count, and none before loadPreferences has built the views.
    if (event.getAction() != android.view.KeyEvent.ACTION_DOWN || !initialized) {
      return false;
    }

    if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
      moveListener.backButton();
      return true;
    }

    if (!acceptInput) {
      return false;
    }
    
    showSquareKey = true;

    switch (keyCode) {
      case android.view.KeyEvent.KEYCODE_DPAD_CENTER:
      case android.view.KeyEvent.KEYCODE_ENTER: {

        // Without premoves during the opponent's turn, Enter only selects a piece of the side not
        // moving.
        if (!userMoving && !allowPremove) {
          if (squareKeyIndex != -1 && pieces[squareKeyIndex] != ' ' && !pieceOfMovingColor(squareKeyIndex)) {
            moveOriginIndex = squareKeyIndex;
          }
        } else {
          if (moveOriginIndex == -1 && pieces[squareKeyIndex] != ' ') {
            if (setPossibleDestinySquares(squareKeyIndex)) {
              moveOriginIndex = squareKeyIndex;
            }
          } else if (moveOriginIndex != -1 && moveOriginIndex != squareKeyIndex) {
            // Indexes 64 and above are the spare pieces, which are never overwritten or emptied.
            if (squareKeyIndex < 64) {
              pieces[squareKeyIndex] = pieces[moveOriginIndex];
            }
            if (moveOriginIndex < 64) {
              pieces[moveOriginIndex] = ' ';
            }
            // draw the piece in new square
            doMove(moveOriginIndex, squareKeyIndex, null, false, false);
            moveOriginIndex = -1;
          } else {
            moveOriginIndex = -1;
            preMove = 0;
          }
        }

        boardChanged();
        boardChanged();

        return true;
      }
      case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
      case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
      case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
      case android.view.KeyEvent.KEYCODE_DPAD_UP: {
        int oldSquareKeyIndex = squareKeyIndex;

        if (chessBoard2d != null) {
            squareKeyIndex = chessBoard2d.getNewSquareKeyIndex(oldSquareKeyIndex, keyCode);
        } else if (chessBoard3d != null) {
            squareKeyIndex = chessBoard3d.getNewSquareKeyIndex(oldSquareKeyIndex, keyCode);
        }
 
        // -1 from the view means the move would leave the board, so the focus stays where it was.
        if (squareKeyIndex == -1) {
          squareKeyIndex = oldSquareKeyIndex;
        }
        
        boardChanged();
        return true;
      }
    }

		showSquareKey = false;
		return false;
  }

	public boolean getShowFlags() {
		return showFlags;
	}

	public void setWhiteCountry(String whiteCountry) {
		android.util.Log.d(TAG,"setWhiteCountry(\""+whiteCountry+"\")");
		this.whiteCountry = whiteCountry;
	}

	public void setBlackCountry(String blackCountry) {
		android.util.Log.d(TAG,"setBlackCountry(\""+blackCountry+"\")");
		this.blackCountry = blackCountry;
	}

  /**
   * Draw clocks, names, elos and flags; a dot marks the side to move
   */
  public void updateTexts() {

		if (!setup) {
			long clock1;
			long clock2;

			String name1, name2, elo1, elo2;

			if (flipBoard) {
				clock1 = getCurrentWhiteTime();

				if (clockCommon) {
					clock2 = clock1;
				} else {
					clock2 = getCurrentBlackTime();
				}

				name1 = displayNameTitle(whiteName, whiteTitle);
				name2 = displayNameTitle(blackName, blackTitle);

				elo1 = whiteElo;
				elo2 = blackElo;
			} else {
				clock2 = getCurrentWhiteTime();

				if (clockCommon) {
					clock1 = clock2;
				} else {
					clock1 = getCurrentBlackTime();
				}

				name1 = displayNameTitle(blackName, blackTitle);
				name2 = displayNameTitle(whiteName, whiteTitle);

				elo1 = blackElo;
				elo2 = whiteElo;
			}


			ImageView whiteFlagView = (ImageView) context.findViewById(flipBoard?R.id.flag1:R.id.flag2);

			if (whiteCountry != null && showFlags) {
				// A country with no flag_ drawable gets the empty flag.
				int flagId = context.getResources().getIdentifier("flag_"+whiteCountry.toLowerCase(), "drawable", getContext().getApplication().getPackageName());
				if (flagId == 0) {
					flagId = R.drawable.flag_empty;
				}
				whiteFlagView.setImageResource(flagId);
				whiteFlagView.setVisibility(View.VISIBLE);
			} else {
				whiteFlagView.setVisibility(View.GONE);
			}

			ImageView blackFlagView = (ImageView) context.findViewById((flipBoard)?R.id.flag2:R.id.flag1);

			if (blackCountry != null && showFlags) {
				int flagId = context.getResources().getIdentifier("flag_"+blackCountry.toLowerCase(), "drawable", getContext().getApplication().getPackageName());

				if (flagId == 0) {
					flagId = R.drawable.flag_empty;
				}
				blackFlagView.setImageResource(flagId);
				blackFlagView.setVisibility(View.VISIBLE);
			} else {
				blackFlagView.setVisibility(View.GONE);
			}

			if (showClock) {
				StringBuffer clock1Buffer = new StringBuffer(parseClock(clock1));
				TextView color1TV = (TextView) context
						.findViewById(R.id.clock1);
				// The dot goes on the clock of the side to move; clock1 is Black's unless the
				// board is flipped.
				color1TV.setText(clock1Buffer.toString() + (board.getTurn() != (flipBoard) ? " " : "\u25cF"));
				if (!clockUpwards) {
					// On a countdown clock, under 10 seconds turns red, but a clock at exactly 0
					// stays white.
					if (clock1 < 10000 && clock1 != 0) {
						color1TV.setTextColor(Color.RED);
					} else {
						color1TV.setTextColor(Color.WHITE);
					}
				} else {
					color1TV.setTextColor(Color.WHITE);
				}
				StringBuffer clock2Buffer = new StringBuffer(parseClock(clock2));
				TextView color2TV = (TextView) context
						.findViewById(R.id.clock2);
				color2TV.setText(clock2Buffer.toString() + (board.getTurn() == (flipBoard) ? " " : "\u25cF"));
				if (!clockUpwards) {
					if (clock2 < 10000 && clock2 != 0) {
						color2TV.setTextColor(Color.RED);
					} else {
						color2TV.setTextColor(Color.WHITE);
					}
				} else {
					color2TV.setTextColor(Color.WHITE);
				}
			} else {
				((TextView) context.findViewById(R.id.clock1)).setText("");
				((TextView) context.findViewById(R.id.clock2)).setText("");
			}

			((TextView) context.findViewById(R.id.name1)).setText(TelbezaUtil.ifNullBlank(name1));
			((TextView) context.findViewById(R.id.name2)).setText(TelbezaUtil.ifNullBlank(name2));
			((TextView) context.findViewById(R.id.elo1)).setText(TelbezaUtil.ifNullBlank(elo1));
			((TextView) context.findViewById(R.id.elo2)).setText(TelbezaUtil.ifNullBlank(elo2));
    }
  }


  public String displayNameTitle(String name, String title) {
    int maxSize = 14;
    if (name != null) {
      name = name + (title != null?(" " + title):"");
    } else {
      name = "";
    }
    // Names longer than 14 characters are cut so the title still fits after a dot; "Alexander
    // Smithson" with title "GM" becomes "Alexander Smit.GM".
    if (name.length() > maxSize) {
      int len = 0;
      if (title!=null) {
        len = title.length() + 1;
      }
      name = name.substring(0, maxSize - len) + (title!=null?("." + title):"");
    }
    return name;
  }

  /**
   * Hours:Minutes:Seconds of a clock
   *
   * @param time
   * @return
   */
  String parseClock(long time) {
    int hours, mins, secs;
    // 3723000 ms gives 1 hour, 2 minutes and 3 seconds, shown as "01:02:03".
    hours = (int) time / (1000 * 60 * 60);
    mins = (int) (time % (1000 * 60 * 60)) / (1000 * 60);
    secs = (int) (time % (1000 * 60)) / 1000;
    StringBuffer sb = new StringBuffer();
    sb.append(hours < 10 ? "0" : "");
    sb.append(hours);
    sb.append(":");
    sb.append(mins < 10 ? "0" : "");
    sb.append(mins);
    sb.append(":");
    sb.append(secs < 10 ? "0" : "");
    sb.append(secs);
    return sb.toString();
  }

  /**
   * This method update what the user sees, take the arguments and set up the
   * pieces and the hint
   *
   * @param fen        Fen of the position
   * @param lastMove   Last move
   * @param hintMove   A hint
   * @param userToMove if is user turn to move (also useful for updating premoves)
   * @param acceptInput   Disable user moves for e.g. when playing against computer
   */
  public synchronized void update(String fen, int lastMove, int hintMove, boolean userToMove, boolean acceptInput) {
    this.lastMove = lastMove;
    this.hintMove = hintMove;

    userMoving = userToMove;
    this.acceptInput = acceptInput;
    if (!acceptInput) {
      showSquareKey = false;
			moveOriginIndex = -1;
    }

		String oldFen = board.getFen();
    board.setFen(fen);

    // legalMoves is only refreshed on the user's turn; during the opponent's turn it keeps the
    // previous list.
    if (userToMove) {
      legalMoveCount = board.getLegalMoves(legalMoves);
    }

		possibleDestinySquares.clear();

		// A selected square that no longer holds a piece the user may pick is dropped after the
		// new position is loaded.
		if (!setPossibleDestinySquares(moveOriginIndex)) {
			moveOriginIndex = -1;
		}

    board2piecesArray();

		/**
		 * We make a premove if board has changed
		 */
		if (!oldFen.equals(fen) && userToMove && preMove != 0) {
			// The piece is moved in the array before doMove, so an illegal premove is undone by
			// doMove's reload of the array.
			pieces[Move.getToIndex(preMove)] = pieces[Move.getFromIndex(preMove)];
			pieces[Move.getFromIndex(preMove)] = ' ';
			doMove(Move.getFromIndex(preMove),Move.getToIndex(preMove),null,false,true);
			preMove = 0;
		}

    boardChanged();
  }

  /**
   * This function is called by the userInput event tracker Moves the piece at
   * location index
   * @param i
   * @param action @see android.view.MotionEvent for constants like ACTION_DOWN = 0 or ACTION_MOVE = 2
   */
  public void actionMove(int i, int action) {
		showSquareKey = false;

		// If its not user moving we only allow premoves if its in configuration
		if (!userMoving && !allowPremove) {
			switch(action) {
				case android.view.MotionEvent.ACTION_DOWN:
				case android.view.MotionEvent.ACTION_UP: {
					if (i != -1 && pieces[i] != ' ' && !pieceOfMovingColor(i)) {
						moveOriginIndex = i;
						boardChanged();
					}
					break;
				}
			}
		}

		// In non setup boards we only allow user ot move pieces or premove them
		if (userMoving || allowPremove) {
			// If we are waiting for the yes/no confirmation don't allow touches
			if (confirmingMove) {
				return;
			}

			switch(action) {
				case android.view.MotionEvent.ACTION_DOWN: {

					/*
					 *  When grabbing the piece we will keep moveOriginIndex (if any) to a future release (if it goes to the
					 *  same square we will release all premoves)
					 */
					touchDownIndex = i;

					// A touch can only grab a piece when nothing is sliding yet; during a premove
					// only a fresh square or the already chosen one can be grabbed.
					if (i != -1 && slidingPiece == ' ' && (userMoving || moveOriginIndex == -1 || moveOriginIndex == i)
							&& pieces[i] != ' ' && setPossibleDestinySquares(i)) {
						slidingPiece = pieces[i];

						// Indexes 64 and above are the fixed spare pieces, so a drag from there
						// never empties its source slot.
						if (i < 64) {
							pieces[i] = ' ';
						}

						moveOriginIndex = i;
						preMove = 0;
						boardChanged();
					}
					break;
				}
				case android.view.MotionEvent.ACTION_UP: {

					// if we are sliding a piece we have it in "slidingPiece" char and we donn't need yet to add it to de board
					// as it is a premove but if it is interrupted should be added later
					if (i != -1) {
						// If a piece is being sliding, draw it at destiny and copy to the pieces array
						if (slidingPiece != ' ') {
							if (i < 64) {
								pieces[i] = slidingPiece;
							}
							slidingPiece = ' ';
						}

						// During a premove the release only counts when the touch started on the
						// release square or on the chosen origin.
						if (moveOriginIndex != -1 && i != moveOriginIndex && (userMoving || touchDownIndex == i || touchDownIndex == moveOriginIndex)) {
							// Move the piece at the array
							if (pieces[moveOriginIndex] != ' ') {
								if (i < 64) {
									pieces[i] = pieces[moveOriginIndex];
								}
								if (moveOriginIndex < 64) {
									pieces[moveOriginIndex] = ' ';
								}
							}
							doMove(moveOriginIndex, i, null, false, false);

							moveOriginIndex = -1;
						} else {
							/*
								If a user drag the piece but release it at the same square, if some premove remains release pre moves
							 */
							if (lastMoveOriginIndex == moveOriginIndex) {
								moveOriginIndex = -1;
								preMove = 0;
							}
						}

						lastMoveOriginIndex = moveOriginIndex;
					} else {
						// In setup a drop off the board passes toIndex -1, which removes the
						// piece.
						if (setup) { //To remove pieces on setup
							doMove(moveOriginIndex, -1, null, true, false);
							slidingPiece = ' ';
							moveOriginIndex = -1;
						} else if(slidingPiece != ' ' && moveOriginIndex != -1) {
							pieces[moveOriginIndex] = slidingPiece;
							slidingPiece = ' ';
						}
					}

					boardChanged();
				break;
				}
			}
		}
	}

  public void setClockUpwards(boolean clockUpwards) {
    this.clockUpwards = clockUpwards;
  }

  public void setClockCommon(boolean clockCommon) {
    this.clockCommon = clockCommon;
  }

  public boolean isClockCommon() {
    return clockCommon;
  }


  public long getWhiteTime() {
    return whiteTime;
  }

  public void setWhiteTime(long whiteTime) {
    this.whiteTime = whiteTime;
  }

  public long getBlackTime() {
    return blackTime;
  }

  public void setBlackTime(long blackTime) {
    this.blackTime = blackTime;
  }

  public long getLastTime() {
    return lastTime;
  }

  public void setLastTime(long lastTime) {
    this.lastTime = lastTime;
  }

  public String getFen() {
    return board.getFen();
  }

  public boolean getTurn() {
    return board.getTurn();
  }

	public void setWhiteName(String whiteName) {
		this.whiteName = whiteName;
	}

	public String getWhiteName() {
		return whiteName;
	}

	public void setBlackName(String blackName) {
		this.blackName = blackName;
	}

	public String getBlackName() {
		return blackName;
	}

	public void setWhiteElo(String whiteElo) {
		this.whiteElo = whiteElo;
	}

  public void setBlackElo(String blackElo) {
    this.blackElo = blackElo;
  }

  public void setWhiteTitle(String whiteTitle) {
    this.whiteTitle = whiteTitle;
  }

  public String getWhiteElo() {
    return whiteElo;
  }

  public String getWhiteTitle() {
    return whiteTitle;
  }

  public String getBlackElo() {
    return blackElo;
  }

  public String getBlackTitle() {
    return blackTitle;
  }

  public void setBlackTitle(String blackTitle) {
    this.blackTitle = blackTitle;
  }

  public void setUserColor(boolean userColor) {
    // The flip is only changed when autoflip is on.
    this.userColor = userColor;
    if (autoFlip) {
      flipBoard = !userColor;
    }
  }


  public void setShowClock(boolean showClock) {
    this.showClock = showClock;
  }

  public void setConfirmMoves(boolean confirmMoves) {
    this.confirmMoves = confirmMoves;
  }

  public void setSetup(boolean setup) {
    this.setup = setup;
  }

	public void setVibrator(Vibrator vibrator) {
		this.vibrator = vibrator;
	}

  public boolean isSetup() {
    return setup;
  }

  public boolean isConfirmingMove() {
    return confirmingMove;
  }

  public boolean getAcceptInput() {
    return acceptInput;
  }

  public int getMoveOriginIndex() {
    return moveOriginIndex;
  }

  public int getLastMoveOriginIndex() {
    return lastMoveOriginIndex;
  }

  public boolean isFlipBoard() {
    return flipBoard;
  }

  public boolean isAutoFlip() {
    return autoFlip;
  }

  public boolean isFlipOnlyPieces() {
    return flipOnlyPieces;
  }

  public char getPieceAt(int i) {
    synchronized (buildBoardLock) {
      return pieces[i];
    }
  }

  public int getPreMove() {
    return preMove;
  }

  public boolean getShowCoordinates() {
    return showCoordinates;
  }

  public boolean isShowLegalMoves() {
    return showLegalMoves;
  }

  public String getShowLastMoveStyle() {
    return showLastMoveStyle;
  }

  public boolean isShowSquareKey() {
    return showSquareKey;
  }

  public int getSquareKeyIndex() {
    return squareKeyIndex;
  }

  public int getLastMove() {
    return lastMove;
  }

  public int getHintMove() {
    return hintMove;
  }

	public char getSlidingPiece() {
		return slidingPiece;
	}

	public boolean isPossibleDestinySquare(int i) {
		return possibleDestinySquares.contains(i);
	}

	public boolean isUserMoving() {
		return userMoving;
	}

	public boolean getAllowPremove() {
		return allowPremove;
	}

	public void setShowSquareKey(boolean showSquareKey) {
		this.showSquareKey = showSquareKey;
	}

  public boolean getShowClock() {
    return showClock;
  }

  public int getPieceCount(int i) {
    synchronized (buildBoardLock) {
      return pieceCount[i];
    }
  }

  public int getAnimationTime() {
    return animationTime;
  }

	public void setCheckLegalMoves(boolean checkLegalMoves) {
		this.checkLegalMoves = checkLegalMoves;
	}

	public Activity getContext() {
		return context;
	}

}
