package com.telbeza.chess.app;

import app.chess.core.ChessService;

/**
 * Chess service used by this application
 */
public class TelbezaChessService extends ChessService {
}
