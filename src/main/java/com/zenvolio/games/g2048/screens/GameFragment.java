package com.zenvolio.games.g2048.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.zenvolio.games.g2048.MainActivity;
import com.zenvolio.games.g2048.R;

/**
 * Shows the activity's game and turns swipes into moves.
 */
public class GameFragment extends Fragment implements GameController.OnChangeListener {

    /**
     * Indexed by the tile's power of two: empty is 0, 2 is 1, 2048 is 11. Larger tiles share the
     * last color.
     */
    private static final int[] TILE_COLORS = {0xffcdc1b4, 0xffeee4da, 0xffede0c8, 0xfff2b179,
            0xfff59563, 0xfff67c5f, 0xfff65e3b, 0xffedcf72, 0xffedcc61, 0xffedc850, 0xffedc53f,
            0xffedc22e};

    private GameController controller;
    private TextView[][] tiles;
    private TextView scoreView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_game, container, false);
        // The controller belongs to the activity, so the game survives this view being rebuilt.
        controller = ((MainActivity) getActivity()).getGameController();
        scoreView = (TextView) root.findViewById(R.id.game_score);
        GridLayout board = (GridLayout) root.findViewById(R.id.game_board);
        tiles = new TextView[GameController.SIZE][GameController.SIZE];
        for (int r = 0; r < GameController.SIZE; r++) {
            for (int c = 0; c < GameController.SIZE; c++) {
                tiles[r][c] = (TextView) inflater.inflate(R.layout.game_tile, board, false);
                board.addView(tiles[r][c]);
            }
        }
        final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims the gesture; false would stop the rest of the touch
                // reaching onFling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // The longer axis decides, and a tie counts as vertical. Screen y grows downwards,
                // so a positive dy moves tiles to higher rows.
                if (Math.abs(dx) > Math.abs(dy)) {
                    controller.move(0, dx > 0 ? 1 : -1);
                } else {
                    controller.move(dy > 0 ? 1 : -1, 0);
                }
                return true;
            }
        });
        root.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
        controller.setOnChangeListener(this);
        // Draws the current board at once, since no change is pending.
        onChange();
        return root;
    }

    @Override
    public void onDestroyView() {
        // The controller outlives this view and must stop updating its destroyed tiles.
        controller.setOnChangeListener(null);
        super.onDestroyView();
    }

    @Override
    public void onChange() {
        for (int r = 0; r < GameController.SIZE; r++) {
            for (int c = 0; c < GameController.SIZE; c++) {
                int value = controller.getTile(r, c);
                int level = value == 0 ? 0 : Integer.numberOfTrailingZeros(value);
                tiles[r][c].setText(value == 0 ? "" : String.valueOf(value));
                tiles[r][c].setBackgroundColor(TILE_COLORS[Math.min(level, TILE_COLORS.length - 1)]);
            }
        }
        String text = getString(R.string.score, controller.getScore(), controller.getBestScore());
        if (controller.isGameOver()) {
            text += "\n" + getString(R.string.game_over);
        }
        scoreView.setText(text);
    }
}
