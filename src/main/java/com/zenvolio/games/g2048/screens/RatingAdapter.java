/*
 * Shows rating records as list rows, highlights the current player's row and colors the top three
 * ranks. The constructor reads the msisdn from the saved SMS once, and getView compares each
 * record's msisdn with it. setData replaces the list and redraws it. Each record must be a
 * RatingData, because getView casts it.
 */
package com.zenvolio.games.g2048.screens;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvolio.games.g2048.R;
import com.zenvolio.games.g2048.net.data.RatingData;
import com.zenvolio.games.g2048.net.data.core.ResponseData;
import com.zenvolio.games.g2048.scoring.HSIncomingSMS;

import java.util.ArrayList;

public class RatingAdapter extends BaseAdapter {

    private static final String TAG = RatingAdapter.class.getSimpleName();

    /**
     * Starts empty, so getCount is 0 before setData is called; setData keeps the list it is given
     * rather than a copy.
     */
    private ArrayList<ResponseData> data;
    private RatingFragment fragment;
    private String msisdn;

    public RatingAdapter(RatingFragment fragment) {
        this.fragment = fragment;
        data = new ArrayList<>();
        // Read once here. An empty msisdn, as when no valid SMS was saved, turns the player
        // highlight off.
        msisdn = HSIncomingSMS.load(fragment.getActivity()).getMsisdn();
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        RatingData info = (RatingData) data.get(i);
        // A recycled view already carries its holder in its tag, so inflating and finding the
        // views happen only for new rows.
        if (view == null){
            view = fragment.getActivity().getLayoutInflater().inflate(R.layout.fragment_rating_item, null, false);
            RatingItemHolder holder = new RatingItemHolder();
            holder.nickname = (TextView) view.findViewById(R.id.player_nickname);
            holder.points = (TextView) view.findViewById(R.id.player_points);
            holder.position = (TextView) view.findViewById(R.id.player_position_text);
            view.setTag(holder);
        }
        RatingItemHolder holder = (RatingItemHolder) view.getTag();

        holder.nickname.setText(info.getUserName());
        holder.points.setText(info.getScore());
        holder.position.setText(info.getPosition());
        // The plain background is set on every bind before the check, so a recycled row does not
        // keep another player's highlight.
        view.setBackgroundColor(fragment.getActivity().getResources().getColor(R.color.light_grey));
        // Highlights the row only when both msisdns are non-empty and equal, so two empty values
        // never match.
        if (!TextUtils.isEmpty(msisdn)
                && !TextUtils.isEmpty(info.getMsisdn())
                && info.getMsisdn().equals(msisdn)) {
            view.setBackgroundColor(fragment.getActivity().getResources().getColor(R.color.selected_player_color));
        }

        // Only ranks "1" to "3" get colors; other ranks get the plain background back, so a
        // recycled row does not carry a rank color over.
        switch (info.getPosition()) {
            case "1": {
                holder.position.setBackgroundColor(fragment.getActivity().getResources().getColor(R.color.light_green));
            } break;
            case "2": {
                holder.position.setBackgroundColor(fragment.getActivity().getResources().getColor(R.color.dark_green_dark));
            } break;
            case "3": {
                holder.position.setBackgroundColor(fragment.getActivity().getResources().getColor(R.color.dark_green));
            } break;
            default: {
                holder.position.setBackground(null);
            }
        }

        return view;
    }

    class RatingItemHolder {
        public TextView nickname;
        public TextView points;
        public TextView position;
    }

    /**
     * The new list replaces the old one rather than being merged into it; notifyDataSetChanged
     * then redraws the visible rows.
     */
    public void setData(ArrayList<ResponseData> data) {
        this.data = data;
        notifyDataSetChanged();
    }
}
