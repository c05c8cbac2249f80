/*
 * Builds the reservation dialog's content in code: a title, country and operator spinners, a
 * ContentView, a progress bar and a confirm button in one vertical column inside a scroll view. A
 * ViewStateSwitcher shows either the progress bar or the ContentView, and setState enables the
 * confirm button only in the content state. The fragment supplies the spinner data and listeners,
 * and updateReservationResult fills the ContentView from text templates read from Settings.
 */
package com.belvaren.monetize.view.dialogs.reservation;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belvaren.monetize.entity.result.ReservationResult;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.entity.settings.data.RegionData;
import com.belvaren.monetize.util.Logging;
import com.belvaren.monetize.util.ServiceUtils;

public class ReservationRootView extends ScrollView {
    /**
     * These state codes double as indexes into the ViewStateSwitcher's list, so they must stay 0
     * and 1 in this order.
     */
    public static final int PROGRESS_STATE = 0x00;
    public static final int CONTENT_STATE = 0x01;
    private static final int TEXT_VIEW_TITLE_TEXT_ID = 4;
    private static final int SPINNER_REGIONS_ID = 2;
    private static final int SPINNER_OPERATORS_ID = 3;
    private static final int VIEW_ROOT_ID = 1;
    private static final int BUTTON_PROCESSING_ID = 5;

    /**
     * Keys for Settings.getString. The success text may contain ${amount}, ${code},
     * ${service_number} and escaped \n sequences, which updateReservationResult fills in.
     */
    private static final String title_text = "Dialogs.Reservation.Title";
    private static final String success_text = "Dialogs.Reservation.SuccessText";
    private static final String error_text = "Dialogs.Reservation.ErrorText";
    private static final String top_text = "Dialogs.Reservation.TopText";
    private static final String confirm_button = "Dialogs.Reservation.ConfirmButton";

    private SpinnerView countrySpinnerView;
    private SpinnerView operatorSpinnerView;
    private ContentView contentView;
    private Button processingButton;
    private ViewStateSwitcher stateSwitcher;

    private final Logging logging = new Logging(ReservationRootView.class.getSimpleName()) {
        @Override
        protected boolean isDBG() {
            return true;
        }
    };
    private String priceText;
    private String errorText;

    public ReservationRootView(Context context) {
        super(context);

        setId(VIEW_ROOT_ID);

        // One MATCH_PARENT by WRAP_CONTENT params object is shared by the column, the ContentView,
        // the progress bar and this view.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int padding = (int) ServiceUtils.dpToPx(getContext(), 10);
        int side = (int) ServiceUtils.dpToPx(getContext(), 5);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(params);
        linearLayout.setPadding(padding, padding, padding, padding);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        addView(linearLayout);
        // The column gets 10 dp of padding on each side, and the scroll view itself adds 5 dp on
        // the left and right.
        setPadding(side, 0,side, 0);
        setLayoutParams(params);

        TextView titleTextView = UIFactory.createText(TEXT_VIEW_TITLE_TEXT_ID, Settings.getString(title_text, getContext()), getContext());
        linearLayout.addView(titleTextView);

        countrySpinnerView = new SpinnerView(getContext(), SPINNER_REGIONS_ID);
        linearLayout.addView(countrySpinnerView);

        operatorSpinnerView = new SpinnerView(getContext(), SPINNER_OPERATORS_ID);
        linearLayout.addView(operatorSpinnerView);

        contentView = new ContentView(getContext());
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setLayoutParams(params);
        linearLayout.addView(contentView);

        ProgressBar initProgress = new ProgressBar(getContext());
        initProgress.setPadding(padding, padding, padding, padding);
        linearLayout.addView(initProgress, params);

        processingButton = UIFactory.createButton(BUTTON_PROCESSING_ID, Settings.getString(confirm_button, getContext()), getContext());
        linearLayout.addView(processingButton);

        // The progress bar and the ContentView must be registered as states 0 then 1. addViewState
        // hides both, and setState(PROGRESS_STATE) shows the progress bar at start.
        stateSwitcher = new ViewStateSwitcher();
        stateSwitcher.addViewState(initProgress, PROGRESS_STATE);
        stateSwitcher.addViewState(contentView, CONTENT_STATE);
        setState(PROGRESS_STATE);

        // The templates are read once here, so later changes in Settings do not reach this view.
        priceText = Settings.getString(success_text, getContext());
        errorText = Settings.getString(error_text, getContext());
    }

    public void setState(int state) {
        stateSwitcher.setViewState(state);
        // Switching to progress disables the button. Switching to content enables it again, even
        // if updateTime had disabled it.
        processingButton.setEnabled(state == CONTENT_STATE);
    }

    public void setOnProcessingButtonClick(View.OnClickListener l) {
        processingButton.setOnClickListener(l);
    }

    public void setOnOperatorSelectedListener(AdapterView.OnItemSelectedListener l) {
        operatorSpinnerView.setOnItemSelectedListener(l);
    }

    /**
     * Selects the first region whose value equals mcc, or index 0 if none does. Example: with
     * values 250, 255 and 257, mcc "255" selects index 1 and a null mcc selects 0. A list with a
     * single region locks the spinner.
     */
    public void setCountries(RegionData[] data, String mcc) {
        int index = 0;
        for (int i = 0; i < data.length; i++) {
            RegionData region = data[i];
            String currentMcc = region.getValue();
            if (currentMcc.equals(mcc)) {
                index = i;
                break;
            }
        }

        countrySpinnerView.setData(data);
        countrySpinnerView.setEnabled(data.length > 1);
        countrySpinnerView.setSelection(index);
    }

    /**
     * Same as the overload above, but always starts at the first entry.
     */
    public void setCountries(RegionData[] data) {
        countrySpinnerView.setData(data);
        countrySpinnerView.setEnabled(data.length > 1);
        countrySpinnerView.setSelection(0);
    }

    /**
     * Works like setCountries with an mcc, matching the operator values against mnc; a match is
     * logged.
     */
    public void setOperators(RegionData[] data, String mnc) {
        int index = 0;
        for (int i = 0; i < data.length; i++) {
            RegionData region = data[i];
            String currentMnc = region.getValue();
            if (currentMnc.equals(mnc)) {
                logging.log("operator " + currentMnc + " with index " + i + ", current operator " + mnc);
                index = i;
                break;
            }
        }

        operatorSpinnerView.setData(data);
        operatorSpinnerView.setEnabled(data.length > 1);
        operatorSpinnerView.setSelection(index);
    }

    public void setOperators(RegionData[] data) {
        operatorSpinnerView.setData(data);
        operatorSpinnerView.setEnabled(data.length > 1);
        operatorSpinnerView.setSelection(0);
    }

    public void setOnRegionSelectedListener(AdapterView.OnItemSelectedListener onRegionSelectedListener) {
        countrySpinnerView.setOnItemSelectedListener(onRegionSelectedListener);
    }

    /**
     * On success, the template's literal backslash-n pairs become line breaks and the placeholders
     * are filled. For example, "Send ${code} to ${service_number}" with code 42 and number 1234
     * becomes "Send 42 to 1234". On failure the plain error text is shown, the button is hidden
     * and ContentView hides the timer.
     */
    public void updateReservationResult(ReservationResult reservationResult) {
        boolean success = reservationResult.isSuccess();
        String text;
        if (success) {
            text = priceText.replace("\\n", "\n")
                    .replace("${amount}", reservationResult.getPrice())
                    .replace("${code}", String.valueOf(reservationResult.getCode()))
                    .replace("${service_number}", String.valueOf(reservationResult.getServiceNumber()));
        } else {
            text = errorText;
        }

        processingButton.setVisibility(success ? VISIBLE : GONE);
        contentView.updateText(text);
        contentView.setState(success);
    }

    public void updateTime(long milliseconds, boolean isUp) {
        // Once time is up, only the button is disabled and the last shown time stays on screen;
        // otherwise the timer text is refreshed.
        if (isUp) {
            processingButton.setEnabled(false);
        } else {
            contentView.updateTime(milliseconds);
        }
    }
}
