/*
 * Converts pattern cells to and from strings. Each cell becomes one byte, row times grid size plus
 * column, and the bytes are Base64-encoded without line breaks, either directly or after a SHA-1
 * digest. Only the direct encoding can be turned back into cells by decodePattern, while a hash is
 * one-way and can only be compared. Methods without a size argument assume a 3 by 3 grid, so a
 * stored string must be decoded with the size it was encoded with.
 */
package com.galrodex.lock.pattern;

import android.util.Base64;

import com.galrodex.lock.pattern.PatternView.Cell;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class PatternUtils {

    private static String toBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] fromBase64(String string) {
        return Base64.decode(string, Base64.DEFAULT);
    }

    private static byte[] sha1(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return digest.digest(bytes);
        } catch (NoSuchAlgorithmException ex) {
            // A missing SHA-1 provider is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(ex);
        }
    }

    // Each cell is stored as one byte: row * patternSize + column.
    public static byte[] cellsToBytes(List<Cell> pattern, int patternSize) {
        final int cellCount = pattern.size();
        byte[] res = new byte[cellCount];
        for (int i = 0; i < cellCount; i++) {
            Cell cell = pattern.get(i);
            res[i] = (byte) (cell.getRow() * patternSize + cell.getColumn());
        }
        return res;
    }

    public static List<Cell> bytesToCells(byte[] bytes, int patternSize) {
        List<Cell> pattern = new ArrayList<>();
        for (byte b : bytes) {
            // Inverts cellsToBytes by division and remainder: with size 3, byte 7 gives row 7 / 3
            // = 2 and column 7 % 3 = 1.
            pattern.add(Cell.of(b / patternSize, b % patternSize));
        }
        return pattern;
    }

    public static byte[] sha1OfCells(List<Cell> cells, int patternSize) {
        return sha1(cellsToBytes(cells, patternSize));
    }

    public static String encodePattern(List<Cell> pattern) {
        return encodePatternWithSize(pattern, 3);
    }

    public static String encodePatternWithSize(List<Cell> pattern, int patternSize) {
        return toBase64(cellsToBytes(pattern, patternSize));
    }

    public static String hashPattern(List<Cell> pattern) {
        return hashPatternWithSize(pattern, 3);
    }

    public static String hashPatternWithSize(List<Cell> pattern, int patternSize) {
        return toBase64(sha1OfCells(pattern, patternSize));
    }

    public static List<Cell> decodePatternWithSize(String pattern, int patternSize) {
        return bytesToCells(fromBase64(pattern), patternSize);
    }

    public static List<Cell> decodePattern(String pattern) {
        return decodePatternWithSize(pattern, 3);
    }
}
