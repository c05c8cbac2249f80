package com.zenvolio.games.g2048;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.zenvolio.games.g2048.screens.GameController;
import com.zenvolio.games.g2048.screens.MenuController;

/**
 * The game screen: the action bar's tabs switch between the game and the rating.
 */
public class MainActivity extends AppCompatActivity {

    private GameController gameController;
    private MenuController menuController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller outlives the game fragment, which is rebuilt on every tab switch.
        gameController = new GameController(this);
        // The controller exists before the layout is set, so any fragment the layout builds finds
        // it through getGameController.
        setContentView(R.layout.activity_main);
        menuController = new MenuController(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // True so the inflated menu is shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        menuController.onOptionsItemSelected(item);
        // Every item counts as handled, whatever the menu controller did with it.
        return true;
    }

    public GameController getGameController() {
        return gameController;
    }

    public MenuController getMenuController() {
        return menuController;
    }
}
