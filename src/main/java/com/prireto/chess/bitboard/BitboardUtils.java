package com.prireto.chess.bitboard;

/**
 * Square conversions. Square 0 is h1, 7 is a1, 56 is h8 and 63 is a8: index = 8 * rank + (7 - file),
 * and bit i of every bitboard is square i.
 */
public class BitboardUtils {

    /**
     * One-bit mask of a square; -1 (no square) does not throw.
     */
    public static long index2Square(int index) {
        return 1L << index;
    }

    /**
     * 0 -> "h1", 3 -> "e1", 63 -> "a8"
     */
    public static String index2Algebraic(int index) {
        char[] c = {(char) ('a' + 7 - (index & 7)), (char) ('1' + (index >> 3))};
        return new String(c);
    }

    /**
     * "e2" -> 11
     */
    public static int algebraic2Index(String algebraic) {
        return 8 * (algebraic.charAt(1) - '1') + 7 - (algebraic.charAt(0) - 'a');
    }

    /**
     * One-bit mask -> "e2"
     */
    public static String square2Algebraic(long square) {
        return index2Algebraic(Long.numberOfTrailingZeros(square));
    }
}
