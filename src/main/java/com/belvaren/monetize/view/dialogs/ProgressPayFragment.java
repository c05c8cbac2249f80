package com.belvaren.monetize.view.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

// Фрагмент-диалог ожидания, пока платёж обрабатывается.
public class ProgressPayFragment extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the payment flow closes it.
		this.setCancelable(false);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity().getApplicationContext());
		root.setGravity(Gravity.CENTER);
		root.addView(new ProgressBar(getActivity().getApplicationContext()));
		return root;
	}
}
