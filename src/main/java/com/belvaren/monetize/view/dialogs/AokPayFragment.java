/*
 * Builds a non-cancelable confirmation dialog entirely in code. The dialog shows a price and
 * currency filled into a settings template, a small close button in the top-right corner, a
 * confirm button and a grey footnote label. Both buttons pass the click, with the button view
 * itself, to the hosting MonetizePayActivity's performClickAokDialog, so the fragment must be
 * shown by that activity or the cast fails. Payment data travels only through the argument bundle:
 * newInstance fills it and onCreateView reads it back through PayMethodArgsWrapper.
 */
package com.belvaren.monetize.view.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.util.ServiceUtils;
import com.belvaren.monetize.util.Utils;
import com.belvaren.monetize.view.MonetizePayActivity;

// Фрагмент-диалог подтверждения оплаты методом AOK с указанием суммы транзакции.
public class AokPayFragment extends DialogFragment{

	/**
	 * The arguments go into the fragment's bundle rather than into fields, so the framework can
	 * restore them when it recreates the fragment.
	 */
	public static AokPayFragment newInstance(PayMethodArgsWrapper args){
		AokPayFragment frag = new AokPayFragment();
		frag.setArguments(args.toBundle());
		
		return frag;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back presses and outside touches do not dismiss the dialog, so it closes only through
		// the activity's handling of the two buttons.
		this.setCancelable(false);
		// setStyle must run before the dialog is created, which is why it is called here in
		// onCreate.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are built with the application context, while the click handlers reach the
		// activity through getActivity() only when a click happens.
		Context context = getActivity().getApplicationContext();
		// px13dp holds 13 dp in pixels and px2dp holds 2 dp. Later sizes are multiples of these, e.g.
		// the close button is 26 dp square and the confirm button has 39 dp side margins.
		int px13dp = (int)ServiceUtils.dpToPx(context, 13);
		int px2dp = (int)ServiceUtils.dpToPx(context, 2);
		PayMethodArgsWrapper payArgs = new PayMethodArgsWrapper(getArguments());
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout root = new LinearLayout(context);
		root.setLayoutParams(param);
		root.setPadding(px2dp, px2dp, px2dp, px2dp);
		root.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout relativeView = new RelativeLayout(context);
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams
				(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		root.addView(relativeView, relativeParams);

		// The size is fixed at two px13dp units each way. Padding and both minimum sizes are
		// zeroed below so that the default Button minimums do not stretch it past this square.
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(px13dp *2, px13dp*2);
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		Button closeButton = new Button(context);
		// The id comes from a MonetizePayActivity constant, and the button view carrying it is
		// what the click handler hands to the activity.
		closeButton.setId(MonetizePayActivity.ID_BUTTON_AOK_CANCEL);
		closeButton.setText(Settings.getString("button_close", context));
		closeButton.setBackgroundColor(Color.GRAY);
		closeButton.setTextColor(Color.WHITE);
		closeButton.setTextAppearance(context, android.R.style.TextAppearance_Small);
		closeButton.setPadding(0, 0, 0, 0);
		closeButton.setMinWidth(0);
		closeButton.setMinHeight(0);
		// The listener passes the button view rather than an action code, so what a close means is
		// decided in performClickAokDialog.
		closeButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MonetizePayActivity)getActivity()).performClickAokDialog(closeButton);
					}
				});
		relativeView.addView(closeButton, closeButtonParams);

		RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The body is centred in relativeView, while the close button is aligned to the top-right
		// corner of the same parent, so both share that relative container.
		linearParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		LinearLayout linearView = new LinearLayout(context);
		linearView.setId(1);
		linearView.setGravity(Gravity.CENTER);
		linearView.setOrientation(LinearLayout.VERTICAL);
		linearView.setPadding(px13dp,px13dp,px13dp,px13dp);
		relativeView.addView(linearView, linearParams);

		LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView bodyTextView = new TextView(context);
		bodyTextView.setGravity(Gravity.CENTER);
		// Every "$price" and "$currency" marker in the template is replaced. The amount is cut to
		// an int by intValue, run through Utils.centsToRubles and then
		// Utils.roundDoubleToHundreds, and the result's toString text is inserted. A null currency
		// would make replace throw a NullPointerException.
		String  bodyText = Settings.getString("aok_dialog", context).
				replace("$price", Utils.roundDoubleToHundreds(Utils.centsToRubles(payArgs.getAmount().intValue())).toString())
				.replace("$currency", payArgs.getCurrency());
		bodyTextView.setText(bodyText);
		bodyTextView.setTextColor(Color.WHITE);
		linearView.addView(bodyTextView, bodyParams);

		RelativeLayout.LayoutParams confirmParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		confirmParams.setMargins(px13dp * 3, px13dp, px13dp * 3, px13dp);
		confirmParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		confirmParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		Button confirmButton = new Button(context);
		confirmButton.setText(Settings.getString("confirm_button", context));
		confirmButton.setId(MonetizePayActivity.ID_BUTTON_AOK_CONFIRM);
		// Fully opaque ARGB literal, the same value ConfirmPayFragment uses for its confirm
		// button.
		confirmButton.setBackgroundColor(0xFF8AC400);
		confirmButton.setTextColor(Color.WHITE);
		confirmButton.setGravity(Gravity.CENTER);
		confirmButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MonetizePayActivity)getActivity()).performClickAokDialog(confirmButton);
					}
				});
		// The confirm button and the label are added to the vertical root, not to relativeView, so
		// they stack below the centered body text, the label above the button.
		root.addView(confirmButton, confirmParams);

		TextView labelTextView = new TextView(context);
		labelTextView.setId(2);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The rule refers to the confirm button's id, set above from MonetizePayActivity.
		params.addRule(RelativeLayout.ABOVE, MonetizePayActivity.ID_BUTTON_AOK_CONFIRM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.setMargins(px13dp,px13dp,px13dp, px13dp);
		labelTextView.setGravity(Gravity.CENTER);
		labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		// The footnote text comes from MonetizePayActivity.formatSIMText with the "aok_label" key
		// rather than straight from Settings.
		labelTextView.setText(MonetizePayActivity.formatSIMText("aok_label", context));
		labelTextView.setTextColor(Color.GRAY);
		// Inserting at the confirm button's current index shifts the button down one slot, which
		// puts the label directly above it. Appending would put the label below the button.
		root.addView(labelTextView, root.indexOfChild(confirmButton), params);

		// The returned column holds relativeView (close button and body text), then the label,
		// then the confirm button.
		return root;

	}

}
