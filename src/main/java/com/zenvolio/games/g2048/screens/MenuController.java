/*
 * Drives the main screen's two tab buttons and the options menu. The constructor installs the
 * custom action bar and wires both buttons to onClick. It then clicks the game button so the game
 * screen shows first, and opens the nickname dialog if no nickname is stored. onClick keeps one
 * button selected and swaps the matching fragment into the container. The options menu reuses the
 * game click before restarting, and reopens the nickname dialog on request.
 */
package com.zenvolio.games.g2048.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.zenvolio.games.g2048.InfoActivity;
import com.zenvolio.games.g2048.MainActivity;
import com.zenvolio.games.g2048.R;
import com.zenvolio.games.g2048.data.SharedStorage;
import com.zenvolio.games.g2048.dialogs.SetupNicknameDialog;

public class MenuController implements View.OnClickListener {

    /**
     * The button whose fragment is shown; it stays null until the first click, which lets onClick
     * tell a repeat tap from a switch.
     */
    private Button currentButton;


    private MainActivity activity;

    public MenuController(MainActivity activity) {
        this.activity = activity;
        ActionBar actionBar = activity.getSupportActionBar();
        // With only DISPLAY_SHOW_CUSTOM set, the bar shows the custom view set next and drops the
        // default title.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.custom_action_bar);
        Button  gameButton = ((Button) activity.findViewById(R.id.game_button));
        Button ratingButton = ((Button) activity.findViewById(R.id.rating_button));
        gameButton.setOnClickListener(this);
        ratingButton.setOnClickListener(this);
        // Goes through onClick rather than showGameFragment, so currentButton and the selected
        // state are set as well.
        gameButton.performClick();

        SharedStorage sharedStorage = SharedStorage.getInstance(activity);
        // An empty stored nickname opens the dialog with fromMenu false, so the dialog knows it
        // was opened at start and not from the menu.
        if(sharedStorage.getNickname().length() == 0) {
            showDialog(false);
        }
    }

    public void performGameButtonClick(){
        Button gameButton = ((Button) activity.findViewById(R.id.game_button));
        gameButton.performClick();
    }

    public void performRatingButtonClick() {
        Button ratingButton = ((Button) activity.findViewById(R.id.rating_button));
        ratingButton.performClick();
    }

    @Override
    public void onClick(View v) {
        // A tap on the tab already shown does nothing, so its fragment is not rebuilt. For a new
        // tab, the old button is unselected first.
        if (currentButton != v) {
            if (currentButton != null) {
                currentButton.setSelected(false);
            }
            if (!v.isSelected()){
                v.setSelected(true);
                currentButton = ((Button) v);
                // Only the two tab ids switch fragments; any other view passed in changes the
                // selection but shows nothing.
                switch (v.getId()){
                    case R.id.game_button : {
                        showGameFragment();
                    } break;
                    case R.id.rating_button: {
                        showRatingFragment();
                    } break;
                }
            }
        }
    }

    public void startInfoActivity() {
        Intent intent = new Intent(activity,InfoActivity.class);
        activity.startActivity(intent);
    }

    public void onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // New game first moves to the game tab through the click path and then restarts the game
        // controller. If the game tab is already shown, the click does nothing.
        if (id == R.id.action_new_game) {
            performGameButtonClick();
            activity.getGameController().restart();
        } else if (id == R.id.action_change_nickname) {
            showDialog(true);
        }
    }

    private void showDialog(boolean fromMenu) {
        SetupNicknameDialog dialog = new SetupNicknameDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SetupNicknameDialog.EXTRA_FLAG_FROM_MENU, fromMenu);
        dialog.setArguments(bundle);
        dialog.show(activity.getSupportFragmentManager(), "tag");
    }

    private void showRatingFragment(){
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction tr = manager.beginTransaction();
        Fragment fragment = new RatingFragment();
        // replace drops the fragment in the container, so each switch to this tab builds a new
        // RatingFragment, which loads its data again.
        tr.replace(R.id.fragment_container, fragment);
        tr.commit();
    }

    private void showGameFragment() {
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction tr = manager.beginTransaction();
        Fragment fragment = new GameFragment();
        tr.replace(R.id.fragment_container, fragment);
        tr.commit();
    }
}
