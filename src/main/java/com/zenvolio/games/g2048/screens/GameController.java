package com.zenvolio.games.g2048.screens;

import android.content.Context;

import com.zenvolio.games.g2048.data.SharedStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The 2048 game: a 4x4 board whose equal tiles merge when pushed together. Each move that changes
 * the board adds a new tile; the best score is kept in SharedStorage.
 */
public class GameController {
    public static final int SIZE = 4;

    public interface OnChangeListener {
        void onChange();
    }

    /**
     * Zero is an empty cell; every other cell holds a power of two from 2 up.
     */
    private final int[][] board = new int[SIZE][SIZE];
    private final SharedStorage storage;
    private final Random random;
    private long score;
    private OnChangeListener listener;

    public GameController(Context context) {
        this(context, new Random());
    }

    GameController(Context context, Random random) {
        this.storage = SharedStorage.getInstance(context);
        this.random = random;
        // The listener is still null here, so whoever registers later draws the first board.
        restart();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    public void restart() {
        for (int[] row : board) {
            java.util.Arrays.fill(row, 0);
        }
        score = 0;
        addTile();
        addTile();
        changed();
    }

    public int getTile(int row, int column) {
        return board[row][column];
    }

    public long getScore() {
        return score;
    }

    public long getBestScore() {
        return storage.getScore();
    }

    /**
     * Pushes every tile towards (dRow, dColumn), one of the four directions. Returns false when
     * nothing moved; then no tile is added.
     */
    public boolean move(int dRow, int dColumn) {
        // Only the signs of dRow and dColumn are read.
        boolean moved = false;
        for (int line = 0; line < SIZE; line++) {
            int[] cells = new int[SIZE];
            for (int i = 0; i < SIZE; i++) {
                cells[i] = get(line, i, dRow, dColumn);
            }
            int[] merged = slide(cells);
            for (int i = 0; i < SIZE; i++) {
                if (merged[i] != cells[i]) {
                    moved = true;
                }
                set(line, i, dRow, dColumn, merged[i]);
            }
        }
        if (moved) {
            addTile();
            // The best score is saved only after a move that changed the board, as soon as the
            // game score passes it.
            if (score > storage.getScore()) {
                storage.setScore(score);
            }
            changed();
        }
        return moved;
    }

    public boolean isGameOver() {
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                // Only right and down neighbours are compared; equality is symmetric, so every
                // adjacent pair is still checked once.
                if (board[r][c] == 0
                        || (c + 1 < SIZE && board[r][c] == board[r][c + 1])
                        || (r + 1 < SIZE && board[r][c] == board[r + 1][c])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Cell i of a line counted from the edge the tiles move towards.
     */
    private int get(int line, int i, int dRow, int dColumn) {
        int[] rc = cell(line, i, dRow, dColumn);
        return board[rc[0]][rc[1]];
    }

    private void set(int line, int i, int dRow, int dColumn, int value) {
        int[] rc = cell(line, i, dRow, dColumn);
        board[rc[0]][rc[1]] = value;
    }

    private static int[] cell(int line, int i, int dRow, int dColumn) {
        // Index 0 is the edge the tiles move towards. Moving right (dColumn 1), i = 0 is column 3
        // and i = 3 is column 0.
        int far = SIZE - 1 - i;
        if (dColumn != 0) {
            return new int[]{line, dColumn > 0 ? far : i};
        }
        return new int[]{dRow > 0 ? far : i, line};
    }

    /**
     * Moves the tiles of one line to its start and merges each equal pair once.
     */
    private int[] slide(int[] cells) {
        int[] result = new int[SIZE];
        int n = 0;
        // last is the tile a merge may join. It resets to 0 after a merge, so a tile merges only
        // once: [2, 2, 2, 2] gives [4, 4, 0, 0] and adds 8, and [4, 4, 8, 0] gives [8, 8, 0, 0],
        // not 16.
        int last = 0;
        for (int value : cells) {
            if (value == 0) {
                continue;
            }
            if (value == last) {
                result[n - 1] = value * 2;
                // The score grows here, once per merge, while the line slides.
                score += value * 2;
                last = 0;
            } else {
                result[n++] = value;
                last = value;
            }
        }
        return result;
    }

    private void addTile() {
        List<int[]> empty = new ArrayList<>();
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                if (board[r][c] == 0) {
                    empty.add(new int[]{r, c});
                }
            }
        }
        // On a full board nothing is added.
        if (!empty.isEmpty()) {
            int[] rc = empty.get(random.nextInt(empty.size()));
            // One new tile in ten is a 4, the rest are 2.
            board[rc[0]][rc[1]] = random.nextInt(10) == 0 ? 4 : 2;
        }
    }

    private void changed() {
        if (listener != null) {
            listener.onChange();
        }
    }
}
