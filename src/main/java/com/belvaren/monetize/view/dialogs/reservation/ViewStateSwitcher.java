/*
 * Keeps one view visible among views registered under integer states, and hides the previously
 * shown view on each switch.
 */
package com.belvaren.monetize.view.dialogs.reservation;

import android.support.annotation.NonNull;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class ViewStateSwitcher {
    private List<View> viewList;
    private View currentState;
    private View prevState;

    public ViewStateSwitcher() {
        viewList = new ArrayList<>();
    }

    public void addViewState(@NonNull View view, int state) {
        view.setVisibility(View.GONE);
        // The state is an ArrayList index, so states must be added as 0, 1, 2 and so on; adding 1
        // before 0 throws IndexOutOfBoundsException.
        viewList.add(state, view);
    }

    public void setViewState(int state) {
        // Only the previous view is hidden. On the first call, addViewState has already hidden
        // every view.
        if (prevState != null) {
            prevState.setVisibility(View.GONE);
        }

        currentState = viewList.get(state);
        currentState.setVisibility(View.VISIBLE);

        prevState = currentState;
    }

    public void onDestroy() {
        viewList.clear();
        viewList = null;
        currentState = null;
        prevState = null;
    }
}
