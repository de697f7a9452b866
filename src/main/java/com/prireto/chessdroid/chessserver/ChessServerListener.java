/*
 * Callbacks through which a chess server connection tells the activity which view to refresh:
 * board, console, status code, game list, notify list, offers, chat or finger.
 */
package com.prireto.chessdroid.chessserver;

/**
 * Interface for updating the Activity
 */
public interface ChessServerListener {
    public void updateBoard();

    public void updateConsole();

    public void updateStatus(int status);

    public void updateGameList();

    public void updateNotify();

    public void updateOffers();

    public void updateChat();

    public void updateFinger();
}
