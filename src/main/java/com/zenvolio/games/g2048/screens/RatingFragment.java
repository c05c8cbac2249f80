/*
 * Shows the rating list and refreshes it on restore and when an SMS arrives. onCreateView builds
 * the list with a header and a footer, and the footer's button opens the info screen.
 * onViewCreated creates the adapter and action runner, registers for SMS events and starts the
 * RESTORE_SMS action. onComplete hands the records to the adapter and attaches the adapter to the
 * list. onDestroyView unregisters from SMS events and clears the list, adapter and runner.
 */
package com.zenvolio.games.g2048.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenvolio.games.g2048.MainActivity;
import com.zenvolio.games.g2048.R;
import com.zenvolio.games.g2048.actions.core.ActionRunner;
import com.zenvolio.games.g2048.actions.core.ActionType;
import com.zenvolio.games.g2048.net.data.core.ResponseData;
import com.zenvolio.games.g2048.sms.SMSManager;

import java.util.ArrayList;

public class RatingFragment extends Fragment implements ActionRunner.OnCompleteListener, SMSManager.ISMSStatusListener, View.OnClickListener {

    private static final String TAG = RatingFragment.class.getSimpleName();

    private ListView listView;
    private RatingAdapter adapter;
    private ActionRunner actionRunner;

    private View header;
    private View footer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Header and footer are added here, before onComplete sets the adapter, since older
        // ListView versions accept header and footer views only before setAdapter.
        View rootView = inflater.inflate(R.layout.fragment_rating, null, false);

        listView = ((ListView) rootView.findViewById(R.id.list_view));
        footer = inflater.inflate(R.layout.fragment_rating_footer, null, false);
        footer.findViewById(R.id.button_championship_info).setOnClickListener(this);
        listView.addFooterView(footer);
        header = inflater.inflate(R.layout.fragment_rating_header, null, false);
        listView.addHeaderView(header);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering first stops onSmsReceived from reaching the runner after it is cleared
        // below.
        SMSManager.removeListener(this);
        listView.removeHeaderView(header);
        listView.removeFooterView(footer);

        // Clearing the adapter makes a late onComplete do nothing instead of touching the
        // destroyed list.
        actionRunner = null;
        listView = null;
        adapter = null;

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        MainActivity mainActivity = ((MainActivity) getActivity());
        // The adapter is created before the action starts, so onComplete finds it set; the list
        // receives it only once data arrives.
        adapter = new RatingAdapter(this);
        actionRunner = new ActionRunner(mainActivity);
        actionRunner.setOnCompleteListener(this);
        SMSManager.addListener(this);
        actionRunner.startAction(ActionType.RESTORE_SMS, null);
    }

    @Override
    public void onComplete(ArrayList<ResponseData> data) {
        Log.d(TAG, "response=" + data);
        // setAdapter runs on each completion, so an adapter made in onSmsReceived takes the old
        // one's place here.
        if (adapter != null) {
            adapter.setData(data);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onSmsReceived(String address, String body) {
        Log.d(TAG,"onSmsReceived");
        // A new SMS triggers the same restore action, so the list reloads with the new data; a new
        // adapter takes the new player's msisdn. The listener is removed in onDestroyView.
        adapter = new RatingAdapter(this);
        actionRunner.startAction(ActionType.RESTORE_SMS, null);
    }

    @Override
    public void onStatusReceived(boolean success, Intent intent) {
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = ((MainActivity) getActivity());
        // Only the footer's info button is routed to this listener.
        switch (v.getId()) {
            case R.id.button_championship_info: {
                activity.getMenuController().startInfoActivity();
            } break;
        }
    }
}
