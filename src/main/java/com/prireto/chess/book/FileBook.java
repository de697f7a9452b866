package com.prireto.chess.book;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import com.prireto.chess.Board;
import com.prireto.chess.Move;

/**
 * Opening book read from a classpath resource. The resource is text: one opening per line, as
 * coordinate moves from the start position ("e2e4 e7e5 g1f3"), with "#" starting a comment. At
 * load every line is played out and each position (by Zobrist key) gets the moves played from it;
 * a move named on several lines is picked more often. A missing resource or a bad line only
 * leaves fewer book moves.
 */
public class FileBook {
    private final HashMap<Long, List<Integer>> moves = new HashMap<Long, List<Integer>>();
    private final Random random = new Random();

    public FileBook(String resource) {
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            if (in == null) {
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                Board board = new Board();
                String line;
                while ((line = reader.readLine()) != null) {
                    int comment = line.indexOf('#');
                    if (comment >= 0) {
                        line = line.substring(0, comment);
                    }
                    board.startPosition();
                    for (String token : line.trim().split("\\s+")) {
                        if (token.length() == 0) {
                            continue;
                        }
                        int move = Move.getFromString(board, token.toLowerCase(), true);
                        if (move == 0) {
                            // The rest of this line can't be followed
                            break;
                        }
                        List<Integer> list = moves.get(board.getKey());
                        if (list == null) {
                            list = new ArrayList<Integer>();
                            moves.put(board.getKey(), list);
                        }
                        list.add(move);
                        board.doMove(move);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // Keeps the moves read so far
        }
    }

    /**
     * A book move for the board's position, chosen at random weighted by how often the book plays
     * it, or 0 when the position is not in the book.
     */
    public int getMove(Board board) {
        List<Integer> list = moves.get(board.getKey());
        if (list == null) {
            return 0;
        }
        int move = list.get(random.nextInt(list.size()));
        // Guards against a key collision with a position outside the book
        int[] legalMoves = new int[256];
        int count = board.getLegalMoves(legalMoves);
        for (int i = 0; i < count; i++) {
            if (legalMoves[i] == move) {
                return move;
            }
        }
        return 0;
    }
}
