/*
 * Runs chess tactic puzzles: it requests a problem through TacticApi, shows it on the board,
 * checks each move the user makes against the stored solution, plays the replies and reports the
 * result. Board callbacks, menu items and dialog buttons all post Message codes to the handler,
 * and processMessage does the work, so every change to the shared fields happens in one place.
 * Those fields are currentIndex, maxIndex, state, gaveUp and solved. Clock times and the access
 * token are written to preferences in saveState and read back in onResume.
 */
package com.telbeza.chess.tactics;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.snackbar.Snackbar;

import api.TacticApi;

import base.BaseActivity;
import base.BoardListener;

import handlers.ActionClickListener;
import handlers.ResponseHandler;

import puzzles.Accounts;
import puzzles.ActionListener;
import puzzles.ProblemListener;
import puzzles.Problem;
import puzzles.TacticInfoAction;

import rules.TacticRules;

import users.UserCallback;

public class TacticsActivity extends BaseActivity implements BoardListener, DialogInterface.OnClickListener, PopupMenu.OnMenuItemClickListener, ActionListener, ProblemListener {
    /**
     * STATE_NONE holds while a problem is being fetched. STATE_PLAYING holds while the user moves
     * or steps through moves, and STATE_ANIMATING while the solution plays by itself one move
     * every 1.5 s.
     */
    public static final int STATE_NONE = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_ANIMATING = 2;

    /**
     * Message codes read by processMessage; each public callback below only posts one of these.
     */
    private static final int MSG_MOVE = 1;
    private static final int MSG_ANIMATE = 2;
    private static final int MSG_NEXT_AUTO = 3;
    private static final int MSG_RESET = 4;
    private static final int MSG_FIRST_LOAD = 5;
    private static final int MSG_GIVE_UP = 6;
    private static final int MSG_BACK = 7;
    private static final int MSG_FORWARD = 8;
    private static final int MSG_REPLAY = 9;
    private static final int MSG_NEXT = 10;
    private static final int MSG_DELETE_ACCOUNT_DIALOG = 11;

    public AlertDialog deleteAccountDialog;
    public TacticApi userApi;
    public TacticApi tacticApi;
    public ProgressDialog loadingDialog;

    // Internal State
    public boolean firstResume = true;

    /**
     * Holds one of the STATE_ constants; setState also drops any queued MSG_ANIMATE, while a
     * direct assignment does not.
     */
    public int state;

    // Problem
    public Problem problem;
    /**
     * maxIndex is the furthest move index revealed so far; forward steps and PLAYING animation
     * stop at it, while currentIndex is the index the board was last set or advanced to.
     */
    public int maxIndex = 0;
    public int currentIndex = 0;

    /**
     * Taken from the side to move once the puzzle position is set, then compared with the side to
     * move in the clock update.
     */
    public boolean whiteWins;
    public boolean gaveUp = false;
    public boolean solved = false;
    // Whether popupMenu holds the finish menu
    boolean finishMenu = false;
    public String tacticInfo;
    public String accessToken;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userApi = new TacticApi();
        tacticApi = new TacticApi();

        // Controller
        loadingDialog = ProgressDialog.show(this, "", getString(com.prireto.chessdroid.lite.R.string.loading), true);
        loadingDialog.show();

        state = STATE_NONE;
        clock.setStarted(true);

        // Both buttons report to this activity, and onClick tells the dialog apart by identity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setPositiveButton(com.prireto.chessdroid.lite.R.string.dialog_yes, this);
        builder.setNegativeButton(com.prireto.chessdroid.lite.R.string.dialog_no, this);

        builder.setTitle(com.prireto.chessdroid.lite.R.string.onetwochess_delete_account_title);
        builder.setMessage(com.prireto.chessdroid.lite.R.string.onetwochess_delete_account_message);
        deleteAccountDialog = builder.create();
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (prefs != null) {
            clock.setWhiteTime(prefs.getLong("problemWhiteTime", 0));
            clock.setBlackTime(prefs.getLong("problemBlackTime", 0));
            clock.setLastTime(prefs.getLong("problemLastTime", 0));

            // When no token is stored a new one is generated; the next saveState writes it, so
            // later resumes read the same token.
            accessToken = prefs.getString("accessToken", Accounts.generateToken());
        }

        // The user lookup runs only on the first resume of this instance, not on each return to
        // it.
        if (firstResume) {
            userApi.user(accessToken, new UserCallback(this));
        }

        firstResume = false;
    }

    @Override
    public final void onPause() {
        super.onPause();

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // setState removes any queued MSG_ANIMATE, so an automatic replay stops while the activity
        // is paused.
        setState(STATE_PLAYING);
        saveState();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState();
    }

    @Override
    public final void processMessage(Message msg) {
        // Stays 0 when a message moves nothing, and then nothing is highlighted at the end.
        int lastMove = 0;

        switch (msg.what) {
            // Clears the clock and both result flags and opens the solution up to moveCount before
            // running the load code below.
            case MSG_RESET:
                if (timerRunning) {
                    stopTimer();
                }
                clock.setLastTime(System.currentTimeMillis());
                clock.setWhiteTime(0);
                clock.setBlackTime(0);

                gaveUp = false;
                solved = false;
                refresh();
                maxIndex = problem.moveCount;
                // falls through to show the loaded problem
            case MSG_FIRST_LOAD:
                setState(STATE_PLAYING);

                if (problem != null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    // The board is set one move before moveCount, and scheduleNext(1500) then
                    // queues MSG_ANIMATE, which applies that move only if currentIndex is below
                    // maxIndex. After a reset with moveCount 5, currentIndex is 4 and maxIndex is
                    // 5, so the move is played.
                    currentIndex = problem.moveCount - 1;
                    TacticRules.setPosition(board, problem, currentIndex);
                    whiteWins = !board.isBlackToMove();
                    clock.setWhiteTurn(whiteWins);

                    clock.setWhiteName(problem.whiteName);
                    clock.setBlackName(problem.blackName);

                    // An Elo of 0 is shown as an empty rating.
                    clock.setWhiteRating(problem.whiteElo != 0 ? String.valueOf(problem.whiteElo) : "");

                    clock.setBlackRating(problem.blackElo != 0 ? String.valueOf(problem.blackElo) : "");

                    StringBuilder str = new StringBuilder();
                    str.append(whiteWins ? getResources().getText(com.prireto.chessdroid.lite.R.string.problem_white_win) : getResources().getText(com.prireto.chessdroid.lite.R.string.problem_black_win)).append("\n");

                    if (problem.userElo != null) {
                        str.append(getString(com.prireto.chessdroid.lite.R.string.user_elo)).append(" ").append(problem.userElo).append("\n");
                    }

                    str.append(getString(com.prireto.chessdroid.lite.R.string.tactic_elo)).append(" ").append(problem.tacticElo).append("\n");
                    str.append(problem.event != null ? problem.event : "").append(" ").append(problem.round != null ? problem.round : "").append("\n").append(problem.site != null ? problem.site : "").append(" ");
                    // The info text holds the winning side, the user's Elo when known, the tactic
                    // Elo, the event and round, then the site and date.
                    tacticInfo = str.append(problem.date).append("\n").toString();

                    showInfo(getString(com.prireto.chessdroid.lite.R.string.tactic_info), tacticInfo, new TacticInfoAction());

                    scheduleNext(1500);
                }
                break;
            case MSG_NEXT_AUTO:
                setState(STATE_NONE);
                // This case returns early, so the clock update and highlight at the end are
                // skipped while the request is pending.
                loadingDialog.show();

                // The anonymous request is used when accessToken is null, which happens if prefs
                // was null in onResume.
                if (accessToken == null) {
                    tacticApi.tacticNextAnonymous(this, this);
                } else {
                    tacticApi.tacticNext(accessToken, this, this);
                }
                return;
            case MSG_MOVE:
                if (currentIndex < problem.moves.size()) {
                    // The attempted move stays highlighted when it is wrong
                    lastMove = msg.arg1;
                    // A match applies the expected move and advances currentIndex; any other move
                    // counts as a failed attempt.
                    if (TacticRules.expectedMove(board, problem, currentIndex) == lastMove) {
                        currentIndex = TacticRules.applyMove(board, problem, currentIndex);
                        maxIndex = Math.max(maxIndex, currentIndex);
                        lastMove = board.lastMove();

                        // With 6 solution moves, reaching index 5 marks the puzzle solved. Since 5
                        // < 6, maxIndex becomes 6 and MSG_ANIMATE applies the last move 100 ms
                        // later.
                        if (currentIndex >= problem.moves.size() - 1) {
                            solved = true;
                            refresh();

                            showMessage(com.prireto.chessdroid.lite.R.string.tactic_solution_found);

                            if (accessToken != null) {
                                // Reports success only if no wrong move or give-up came first,
                                // because gaveUp stays set once true.
                                tacticApi.reportResult(accessToken, problem.fen, !gaveUp, this);
                            }
                        }

                        // Opens one more move past the user's so the PLAYING branch of MSG_ANIMATE
                        // can play the reply.
                        if (currentIndex < problem.moves.size()) {
                            maxIndex = Math.max(maxIndex, currentIndex + 1);
                            scheduleNext(100);
                        }
                    } else {
                        // Setting gaveUp first makes the report send a failure. ANIMATING then
                        // plays the rest of the solution, with 1.5 s between moves.
                        gaveUp = true;
                        refresh();

                        if (accessToken != null) {
                            tacticApi.reportResult(accessToken, problem.fen, !gaveUp, this);
                        }

                        state = STATE_ANIMATING;
                        scheduleNext(1500);

                        showMessage(com.prireto.chessdroid.lite.R.string.tactic_solution_not_found);
                    }
                }
                break;
            case MSG_ANIMATE:
                // animation
                if ((state == STATE_PLAYING && currentIndex < maxIndex || state == STATE_ANIMATING)
                        && currentIndex < problem.moves.size()) {
                    currentIndex = TacticRules.applyMove(board, problem, currentIndex);
                    lastMove = board.lastMove();
                    maxIndex = Math.max(maxIndex, currentIndex);

                    // 1.5 second delay for ANIMATING state
                    if (state == STATE_ANIMATING) {
                        scheduleNext(1500);
                    }
                } else {
                    // Once nothing is left to play, the state returns to PLAYING, which ends any
                    // replay.
                    state = STATE_PLAYING;
                }
                break;
            case MSG_GIVE_UP:
                // Giving up reports a failure, resets the board to the puzzle start at moveCount
                // and starts the automatic replay at once with a delay of 0.
                gaveUp = true;
                solved = false;
                refresh();

                if (accessToken != null) {
                    tacticApi.reportResult(accessToken, problem.fen, !gaveUp, this);
                }

                setState(STATE_ANIMATING);
                currentIndex = problem.moveCount;
                TacticRules.setPosition(board, problem, currentIndex);

                scheduleNext(0);
                break;
            case MSG_BACK:
                // Back, forward and replay each set PLAYING first, which cancels a running
                // animation.
                setState(STATE_PLAYING);
                currentIndex = TacticRules.undoMove(board, problem, currentIndex);
                break;
            case MSG_FORWARD:
                setState(STATE_PLAYING);
                // Stepping forward is capped at maxIndex, so the user cannot step onto solution
                // moves that have not been revealed yet.
                if (currentIndex < maxIndex) {
                    currentIndex = TacticRules.applyMove(board, problem, currentIndex);
                    lastMove = board.lastMove();
                }
                break;
            case MSG_REPLAY:
                setState(STATE_PLAYING);
                TacticRules.resetPosition(board, problem);
                currentIndex = 0;
                break;
            case MSG_NEXT:
                // Applies one solution move on request and raises maxIndex so it can be stepped to
                // again later.
                setState(STATE_PLAYING);
                // Applies the move at currentIndex, while the solution has one.
                if (currentIndex < problem.moves.size()) {
                    currentIndex = TacticRules.applyMove(board, problem, currentIndex);
                    maxIndex = Math.max(maxIndex, currentIndex);
                }
                break;
            case MSG_DELETE_ACCOUNT_DIALOG:
                // This case returns early and skips the clock update, since the board does not
                // change.
                deleteAccountDialog.show();
                return;
        }

        // Runs after each case that breaks. The third argument is true only when the side to move
        // is not the winning side, the puzzle is neither solved nor given up, the state is PLAYING
        // and currentIndex has reached moveCount.
        clock.pause();
        clock.update(board.getPly(), board.lastMove(),
                board.isBlackToMove() == whiteWins && !solved && !gaveUp && state == STATE_PLAYING && currentIndex >= problem.moveCount,
                true);

        if (state == STATE_PLAYING && !gaveUp && !solved) {
            // The clock's last time is stamped only while an unfinished puzzle is being played.
            clock.setLastTime(System.currentTimeMillis());
        }

        if (lastMove != 0) {
            // This is either the move just applied or the rejected user move kept from msg.arg1.
            highlightMove(board, lastMove, true);
        }

        if (timerRunning) {
            startTimer();
        }
    }

    @Override
    public final void onNext() {
        handler.sendEmptyMessage(MSG_NEXT);
    }

    @Override
    public final void onNothing() {
        // Nothing to do here...
    }

    @Override
    public final void onDismiss() {

    }

    /**
     * Shows the result for a long duration, with an action labelled with the next-tactic string.
     */
    public final void showMessage(int resourceId) {
        View rootView = findViewById(com.prireto.chessdroid.lite.R.id.root);
        Snackbar snackbar = Snackbar
                .make(rootView, rootView.getResources().getText(resourceId), Snackbar.LENGTH_LONG);

        snackbar.setAction(com.prireto.chessdroid.lite.R.string.menu_tactic_next, new ActionClickListener(3, this));

        snackbar.show();
    }

    /**
     * Removing the pending MSG_ANIMATE first keeps at most one queued, so a new delay replaces the
     * old one. The message fires `time` ms later on the uptime clock.
     */
    public final void scheduleNext(int time) {
        handler.removeMessages(MSG_ANIMATE);
        handler.sendMessageAtTime(Message.obtain(handler, MSG_ANIMATE), SystemClock.uptimeMillis() + time);
    }

    /**
     * Called from onPause, from onSaveInstanceState and after an account is deleted; apply()
     * writes the preferences without waiting for the write.
     */
    public final void saveState() {
        SharedPreferences.Editor saver = prefs.edit();
        saver.putLong("problemWhiteTime", clock.getWhiteTime());
        saver.putLong("problemBlackTime", clock.getBlackTime());
        saver.putLong("problemLastTime", clock.getLastTime());
        saver.putString("accessToken", accessToken);
        saver.apply();
    }

    public final void setState(int state) {
        // Changing state always cancels a queued animation step so a replay cannot continue under
        // the new state.
        handler.removeMessages(MSG_ANIMATE);

        this.state = state;
    }

    @Override
    public void onMenuAction(View v) {
        // The menu is built at the first open, and again when gaveUp or solved no longer match
        // the menu built: the finish menu once the tactic is over, else the tactic menu.
        if (popupMenu == null || finishMenu != (gaveUp || solved)) {
            // Records which menu was built, so the check above rebuilds it once the tactic ends.
            finishMenu = gaveUp || solved;
            popupMenu = new PopupMenu(this, v);
            MenuInflater inflater = popupMenu.getMenuInflater();

            if (gaveUp || solved) {
                inflater.inflate(com.prireto.chessdroid.lite.R.menu.onetwochess_tactic_finish, (MenuBuilder) popupMenu.getMenu());
            } else {
                inflater.inflate(com.prireto.chessdroid.lite.R.menu.onetwochess_tactic, (MenuBuilder) popupMenu.getMenu());
            }

            popupMenu.setOnMenuItemClickListener(this);
        }

        popupMenu.show();
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // Item ids map to message codes; play position runs directly, and unknown ids go to the
        // base class.
        int what;
        if (item.getItemId() == com.prireto.chessdroid.lite.R.id.menu_tactic_next) {
            what = MSG_NEXT_AUTO;
        } else if (item.getItemId() == com.prireto.chessdroid.lite.R.id.menu_give_up) {
            what = MSG_GIVE_UP;
        } else if (item.getItemId() == com.prireto.chessdroid.lite.R.id.menu_play_position) {
            playPosition();
            return true;
        } else if (item.getItemId() == com.prireto.chessdroid.lite.R.id.menu_delete_account) {
            what = MSG_DELETE_ACCOUNT_DIALOG;
        } else {
            return super.onMenuItemClick(item);
        }

        handler.sendMessage(Message.obtain(handler, what));

        return true;
    }

    @Override
    public final void onMove(int move) {
        // The move travels as arg1 and is compared with the expected move in MSG_MOVE.
        handler.sendMessage(Message.obtain(handler, MSG_MOVE, move, 0));
    }

    @Override
    public final void onForward() {
        handler.sendEmptyMessage(MSG_FORWARD);
    }

    @Override
    public final void onReset() {
        handler.sendEmptyMessage(MSG_REPLAY);
    }

    @Override
    public final void onBack() {
        handler.sendEmptyMessage(MSG_BACK);
    }

    @Override
    public final void onExit() {
        // The clock is paused before the activity finishes.
        clock.pause();
        finish();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the positive button of the delete dialog acts. The delete request goes out with the
        // current token before a new token replaces it, and saveState stores the new one.
        if (deleteAccountDialog.equals(dialog) && which == DialogInterface.BUTTON_POSITIVE) {
            tacticApi.userDelete(accessToken, new ResponseHandler(6));

            accessToken = Accounts.generateToken();
            refresh();
            saveState();
        }
    }
}
