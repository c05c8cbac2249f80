package com.zenvolio.games.g2048.screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GameControllerTest {

    /** Places each new tile as scripted: its index among the empty cells, then 1 for a 2 or 0 for a 4. */
    private static GameController game(Integer... script) {
        ArrayDeque<Integer> next = new ArrayDeque<>(Arrays.asList(script));
        return new GameController(RuntimeEnvironment.getApplication(), new Random() {
            @Override
            public int nextInt(int bound) {
                // Once the script runs out, every later tile goes to the first empty cell as a 4.
                return next.isEmpty() ? 0 : next.poll();
            }
        });
    }

    private static String row(GameController game, int row) {
        StringBuilder s = new StringBuilder();
        for (int c = 0; c < GameController.SIZE; c++) {
            s.append(game.getTile(row, c)).append(c + 1 < GameController.SIZE ? " " : "");
        }
        return s.toString();
    }

    @Test
    public void equalTilesMergeOncePerMoveAndScore() {
        // The pairs 2,0 and 0,1 place a 4 at row 0 column 2 and then a 2 at column 0. The pairs
        // 1,1 and 13,1 place each move's new 2 at the second or the fourteenth empty cell.
        GameController game = game(2, 0, 0, 1, 1, 1, 13, 1, 13, 1);
        assertEquals("2 0 4 0", row(game, 0));
        assertTrue(game.move(0, 1));
        assertEquals("0 2 2 4", row(game, 0));
        // The 4 that the pair makes does not merge again in the same move.
        assertTrue(game.move(0, 1));
        assertEquals("0 0 4 4", row(game, 0));
        assertEquals(4, game.getScore());
        assertTrue(game.move(0, 1));
        assertEquals("0 0 0 8", row(game, 0));
        // The score adds each merged tile's value: 4, then 8, for 12.
        assertEquals(12, game.getScore());
    }

    @Test
    public void blockedMoveAddsNoTile() {
        GameController game = game(0, 1, 0, 0, 13, 1);
        assertEquals("2 4 0 0", row(game, 0));
        // The 2 and 4 already sit against the left wall, so nothing moves and no tile is added.
        assertFalse(game.move(0, -1));
        assertEquals("2 4 0 0", row(game, 0));
        // Moving down takes both tiles to row 3. The scripted 13,1 then puts a 2 in the last empty
        // cell.
        assertTrue(game.move(1, 0));
        assertEquals("0 0 0 0", row(game, 0));
        assertEquals("2 4 0 2", row(game, 3));
        assertFalse(game.isGameOver());
    }
}
