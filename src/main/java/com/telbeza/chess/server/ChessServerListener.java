/*
 * Callbacks through which a server signals which area of its state has changed, such as board,
 * chat, offers or status.
 */
package com.telbeza.chess.server;

public interface ChessServerListener {

    void updateStatus(int status);
    void updateBoard();
    void updatePersonalInfo();
    void updateConsole();
    void updateChat();
    void updateGameList();
    void updateNotify();
    void updateChatChannel();
    void updateOffers();
    void updateFinger();
}
