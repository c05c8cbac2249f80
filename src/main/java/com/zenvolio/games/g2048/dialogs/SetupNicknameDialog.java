/*
 * Shows a dialog that either prompts for a nickname or shows the stored one, saves a non-empty
 * entry to SharedStorage when the save button is pressed, and closes only once some nickname is
 * stored. onCreateDialog builds the dialog and registers this fragment as its click, cancel and
 * key listener, so onClick and onKey act on that dialog. The EXTRA_FLAG_FROM_MENU argument decides
 * whether the dialog can be cancelled. When it cannot be, Back finishes the hosting activity
 * instead of closing the dialog.
 */
package com.zenvolio.games.g2048.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvolio.games.g2048.R;
import com.zenvolio.games.g2048.data.SharedStorage;

public class SetupNicknameDialog extends DialogFragment implements View.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnKeyListener {
    private static final String TAG = SetupNicknameDialog.class.getSimpleName();
    public final static String EXTRA_FLAG_FROM_MENU = "EXTRA_FLAG_FROM_MENU";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The fragment needs an arguments Bundle. A missing flag reads as false, which makes the
        // dialog non-cancelable.
        boolean extraFlagFromMenu = getArguments().getBoolean(EXTRA_FLAG_FROM_MENU, false);

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_set_up_nickname, null);
        Button button = (Button) view.findViewById(R.id.save_button);
        TextView textView = (TextView) view.findViewById(R.id.textView);
        SharedStorage sharedStorage = SharedStorage.getInstance(getActivity());

        // An empty stored nickname selects the prompt text. Otherwise the stored nickname is
        // formatted into the current-nickname string.
        if (sharedStorage.getNickname().length() == 0) {
            textView.setText(getString(R.string.enter_your_nickname));
        } else {
            textView.setText(getString(R.string.current_nickname, sharedStorage.getNickname()));
        }


        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setOnCancelListener(this)
                .create();
        // The key listener goes on the dialog itself, so Back presses reach onKey before the
        // default dialog handling.
        alertDialog.setOnKeyListener(this);
        button.setOnClickListener(this);

        // Cancelable only when opened from the menu. With false, Back and outside touches no
        // longer close the dialog, and onKey takes over Back.
        setCancelable(extraFlagFromMenu);
        return alertDialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        Log.d(TAG, "onCancel");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save_button:
                // The view inflated in onCreateDialog is not kept in a field, so the input is
                // found again through getDialog.
                EditText editText = (EditText) getDialog().findViewById(R.id.player_nickname);
                SharedStorage sharedStorage = SharedStorage.getInstance(getActivity());
                // An empty field keeps the saved nickname. The stored value is re-read after
                // saving, so the dialog stays open while the saved nickname is empty.
                if (editText.length() != 0) {
                    sharedStorage.setNickname(editText.getText().toString());
                }
                if (sharedStorage.getNickname().length() != 0) {
                    dismiss();
                }
                break;
        }
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Returning true consumes Back so the dialog stays up while the activity finishes. Other
        // keys, or Back on a cancelable dialog, return false and get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && !isCancelable()) {
            getActivity().finish();
            return true;
        }
        return false;
    }
}
