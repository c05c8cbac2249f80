/*
 * Shows a cancelable list dialog of the payment methods named by the scenario in the arguments,
 * and reports the outcome by a local broadcast. The row labels and the click lookup both walk
 * scenarios.getPaymentMethods() in the same order, so a tapped position maps back to its method
 * name, which onClick turns into a PaymentMethod. Cancelling reports null instead, and handOn is
 * the single exit for both paths.
 */
package com.belvaren.monetize.view.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;

import com.belvaren.monetize.core.PaymentMethod;
import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.entity.settings.scenarios.Scenarios_64;
import com.belvaren.monetize.handlers.scenarios.SelectPayMethodHandler;
import com.belvaren.monetize.util.ServiceUtils;

import java.util.ArrayList;

// Фрагмент-диалог, позволяющий пользователю выбрать один из платёжных методов сценария
public class ChoosePayMethodFragment extends DialogFragment implements DialogInterface.OnClickListener {
	/**
	 * Action of the local broadcast sent by handOn. A receiver must register this same string with
	 * LocalBroadcastManager to get the choice.
	 */
	public static final String ACTION_CHOOSE_PAY_METHOD = "ACTION_CHOOSE_PAY_METHOD";

	public static ChoosePayMethodFragment newInstance(PayMethodArgsWrapper args){
		ChoosePayMethodFragment frag = new ChoosePayMethodFragment();
		frag.setArguments(args.toBundle());
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog is cancelable, so a back press or outside touch reaches onCancel and reports
		// a null method.
		this.setCancelable(true);

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		PayMethodArgsWrapper payArgsWrapper = new PayMethodArgsWrapper(getArguments());
		// which is the tapped list position and indexes the same list the adapter was built from.
		// The name must match a PaymentMethod constant exactly, or valueOf throws
		// IllegalArgumentException.
		Scenarios_64 scenarios = Settings.getScenariosItem(payArgsWrapper.getScenarios(), getActivity());
		handOn(PaymentMethod.valueOf(scenarios.getPaymentMethods().get(which)));
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		handOn(null);
	}

	/**
	 * Hands the chosen method (null when none was chosen) and whether the phone lacks a SIM card
	 * to the service, which runs SelectPayMethodHandler with them in its runner's storage.
	 */
	private void handOn(PaymentMethod method) {
		// The arguments are copied so the extra keys go into a new bundle and the fragment's own
		// arguments stay unchanged.
		Bundle args = new Bundle(getArguments());
		args.putSerializable(SelectPayMethodHandler.VAL_PAYMENT_METHOD, method);
		args.putBoolean(SelectPayMethodHandler.VAL_NO_SIM, !new ServiceUtils(getActivity()).hasSimCard());
		LocalBroadcastManager.getInstance(getActivity())
				.sendBroadcast(new Intent(ACTION_CHOOSE_PAY_METHOD).putExtra("args", args));
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		PayMethodArgsWrapper payArgsWrapper = new PayMethodArgsWrapper(getArguments());
		Context context = getActivity().getApplicationContext();
		
		// Each row is the settings string keyed by a method name, so a scenario listing two
		// methods gives a two-row list in the same order.
		ArrayAdapter<Object> arrayAdapter = new ArrayAdapter<>
		(context, android.R.layout.simple_list_item_1, 
				getLocalizedPayMethodList(Settings.getScenariosItem(payArgsWrapper.getScenarios(), context)));

		// The builder gets the activity wrapped in the Holo dialog theme, while the adapter rows
		// use the application context.
		AlertDialog.Builder builder = new AlertDialog.Builder
				(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog));
		builder.setTitle(Settings.getString("title_choose_dialog", getActivity())).setAdapter(arrayAdapter, this);

		return builder.create();

	}

	private Object[] getLocalizedPayMethodList(Scenarios_64 scenarios){
		ArrayList<String> data = new ArrayList<>();
		// With no scenario found the list is empty, so cancelling is the only way out of the
		// dialog.
		if(scenarios == null){
			return data.toArray();
		}
		for(String payMethod : scenarios.getPaymentMethods()){
			data.add(Settings.getString(payMethod, getActivity()));
		}
		return data.toArray();
	}
}
