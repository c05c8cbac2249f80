/*
 * Builds, in code, a non-cancelable purchase confirmation dialog whose text fills a settings
 * template with the price, currency and a service number. newInstance stores the number in the
 * argument bundle next to the payment arguments, and onCreateView reads both back; a missing
 * number becomes an empty string. The layout follows AokPayFragment: a relative header holds the
 * close button and the centred body, and the confirm button and a grey label follow in a vertical
 * column. Both buttons hand themselves to the hosting MonetizePayActivity's
 * performClickConfirmDialog, so the fragment must be attached to that activity.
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

//Диалог подтверждения оплаты с указанием суммы и сервисного номера
public class ConfirmPayFragment extends DialogFragment{

	/**
	 * The service number is kept under EXTRA_SERVICE_NUMBER in the same bundle, so it survives
	 * fragment recreation together with the payment arguments.
	 */
	public static ConfirmPayFragment newInstance(PayMethodArgsWrapper args, String service_number){
		ConfirmPayFragment frag = new ConfirmPayFragment();
		Bundle bundle = args.toBundle();
		bundle.putString(MonetizePayActivity.EXTRA_SERVICE_NUMBER, service_number);
		frag.setArguments(bundle);
		return frag;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog is not cancelable, so only the two buttons, handled by the activity, lead out
		// of it.
		this.setCancelable(false);
		// setStyle must run before the dialog is created, hence its place in onCreate.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity().getApplicationContext();
		// px13dp holds 13 dp in pixels and px2dp holds 2 dp. For example, the close button is 26 dp
		// square and the body padding is 26 dp on three sides and 13 dp at the bottom.
		int px13dp = (int)ServiceUtils.dpToPx(context, 13);
		
		int px2dp = (int)ServiceUtils.dpToPx(context, 2);
		PayMethodArgsWrapper argsWrapper = new PayMethodArgsWrapper(getArguments());
		// The "" default means a missing number replaces "$phone" with nothing, instead of passing
		// null to replace, which would throw.
		String service_number = getArguments()
				.getString(MonetizePayActivity.EXTRA_SERVICE_NUMBER, "");
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout linear = new LinearLayout(context);
		linear.setLayoutParams(param);
		linear.setPadding(px2dp, px2dp, px2dp, px2dp);
		linear.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		RelativeLayout	relative = new RelativeLayout(context);
		linear.addView(relative, relativeParams);
		// The close button is 26 dp square. Zero padding and zero minimum sizes below keep the
		// Button defaults from enlarging it.
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(px13dp*2, px13dp*2);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		Button closeButton = new Button(context);
		closeButton.setText(Settings.getString("button_close", context));
		// The ids come from MonetizePayActivity constants and differ from the ones the AOK
		// dialog's buttons carry.
		closeButton.setId(MonetizePayActivity.ID_BUTTON_CONFIRM_DIALOG_CANCEL);
		closeButton.setBackgroundColor(Color.GRAY);
		closeButton.setTextColor(Color.WHITE);
		closeButton.setTextAppearance(context, android.R.style.TextAppearance_Small);
		closeButton.setPadding(0, 0, 0, 0);
		closeButton.setMinWidth(0);
		closeButton.setMinHeight(0);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MonetizePayActivity)getActivity()).performClickConfirmDialog(closeButton);
			}
		});
		relative.addView(closeButton, closeParams);

		RelativeLayout.LayoutParams  linearParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout  linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setId(1);
		linearLayout.setGravity(Gravity.CENTER);
		linearParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The 26 dp top padding equals the close button's height, and the bottom padding is half
		// of that.
		linearLayout.setPadding(px13dp*2,px13dp*2,px13dp*2,px13dp);
		relative.addView(linearLayout, linearParams);

		TextView bodyTextView = new TextView(context);
		bodyTextView.setTextColor(Color.WHITE);
		bodyTextView.setGravity(Gravity.CENTER);
		// The three markers are replaced in turn, and each replace swaps every occurrence. The
		// price is the amount cut to an int, run through centsToRubles and roundDoubleToHundreds,
		// then turned into text with toString.
		String  bodyText = Settings.getString("text_purchase_dialog", context);
		bodyText = bodyText.replace("$price", Utils.roundDoubleToHundreds
				(Utils.centsToRubles(argsWrapper.getAmount().intValue())).toString());
		// A null currency in the arguments would throw a NullPointerException here.
		bodyText = bodyText.replace("$currency", argsWrapper.getCurrency());
		bodyText = bodyText.replace("$phone", service_number);
		bodyTextView.setText(bodyText);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.addView(bodyTextView, textParams);

		RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		nextParams.setMargins(px13dp * 3, px13dp, px13dp * 3, px13dp);
		nextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		nextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		Button confirmButton = new Button(context);
		confirmButton.setText(Settings.getString("confirm_button", context));
		confirmButton.setId(MonetizePayActivity.ID_BUTTON_CONFIRM_DIALOG_CONFIRM);
		// Fully opaque ARGB literal, the same value the AOK confirm button uses.
		confirmButton.setBackgroundColor(0xFF8AC400);
		confirmButton.setTextColor(Color.WHITE);
		confirmButton.setGravity(Gravity.CENTER);
		confirmButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MonetizePayActivity)getActivity()).performClickConfirmDialog(confirmButton);
					}
				});
		// The button is appended to the vertical column after the header, so it sits below the
		// body text.
		linear.addView(confirmButton, nextParams);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ABOVE, MonetizePayActivity.ID_BUTTON_AOK_CONFIRM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.setMargins(px13dp,px13dp,px13dp, px13dp);
		TextView labelTextView = new TextView(context);
		labelTextView.setId(2);
		labelTextView.setGravity(Gravity.CENTER);
		labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		// The footnote text comes from MonetizePayActivity.formatSIMText with the
		// "confirm_dialog_label" key.
		labelTextView.setText(MonetizePayActivity.formatSIMText("confirm_dialog_label", context));
		labelTextView.setTextColor(Color.GRAY);
		// The label is appended last, so in this column it sits below the confirm button, whereas
		// AokPayFragment inserts its label before its button.
		linear.addView(labelTextView, params);
		// The returned column holds the header with the close button and body, then the confirm
		// button, then the label.
		return linear;
	}

}
