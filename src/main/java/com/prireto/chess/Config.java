package com.prireto.chess;

import com.prireto.chess.book.FileBook;

/**
 * Engine settings. The app changes them between searches, possibly from another thread; the
 * engine reads them at the start of every search.
 */
public class Config {
    /**
     * At this Elo and above the engine plays at full strength; below it, it plays weaker.
     */
    public static final int FULL_STRENGTH_ELO = 2100;
    /**
     * Below this Elo the opening book is not used.
     */
    public static final int BOOK_MIN_ELO = 1000;

    volatile int transpositionTableSize = 6;
    volatile FileBook book;
    volatile int elo = FULL_STRENGTH_ELO;

    /**
     * Size of the transposition table in megabytes.
     */
    public void setTranspositionTableSize(int megabytes) {
        transpositionTableSize = megabytes;
    }

    public int getTranspositionTableSize() {
        return transpositionTableSize;
    }

    public void setBook(FileBook book) {
        this.book = book;
    }

    public FileBook getBook() {
        return book;
    }

    public void setElo(int elo) {
        this.elo = elo;
    }

    public int getElo() {
        return elo;
    }
}
