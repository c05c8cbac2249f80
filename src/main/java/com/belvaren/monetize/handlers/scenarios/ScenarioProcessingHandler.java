/*
 * Looks up the scenario settings named in the pay arguments and starts that scenario. When the
 * scenario's channel-switch behaviour is BlockScreen, a progress dialog is shown first. Then
 * either a dialog lets the user choose the payment method, or the first configured method is taken
 * directly. In the direct case the method is written to the runner's runtime storage and control
 * passes to the payment branch switch. In the dialog case run returns without sending any runner
 * event.
 */
package com.belvaren.monetize.handlers.scenarios;

import com.belvaren.monetize.core.BehaviorByChangingPaymentMethod;
import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.PaymentMethod;
import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.entity.settings.scenarios.Scenarios_64;
import com.belvaren.monetize.view.MonetizePayActivity;

public class ScenarioProcessingHandler extends Handler {

    /**
     * Scenario settings resolved in run(); selectPayScenarios reads its payment method list, so
     * run must set this field before that call.
     */
    private Scenarios_64 scenariosItem;
    private PayMethodArgsWrapper payArgs;

    @Override
    public HandlerType getHandlerType() {
        return HandlerType.SCENARIO_PROCESSING;
    }

    @Override
    public void run() {
        this.payArgs = getPayArguments();
        scenariosItem = Settings.getScenariosItem(payArgs.getScenarios(), getContext());

        // Enum valueOf throws IllegalArgumentException when the setting string is not the exact
        // name of a BehaviorByChangingPaymentMethod constant.
        if (BehaviorByChangingPaymentMethod.valueOf(scenariosItem.getUiChannelSwitchBehavior()) == BehaviorByChangingPaymentMethod.BlockScreen) {
            MonetizePayActivity.showProgressDialog(getContext(), getPayArguments());
        }

        if (scenariosItem.getOfferChannelChoiceUi()) {
            MonetizePayActivity.showChoosePayMethodDialog(getContext(), getPayArguments());
        } else {
            selectPayScenarios();
        }
    }

    /**
     * Proceeds with the scenario's first step: its payment method goes to the storage, and the
     * branch switch runs that method's tree.
     */
    private void selectPayScenarios() {
        // Only the first entry of the list is used, so an empty list makes get(0) throw
        // IndexOutOfBoundsException, and the entry must be an exact PaymentMethod constant name.
        payArgs.setPayMethod(PaymentMethod.valueOf(scenariosItem.getPaymentMethods().get(0)));
        payArgs.addToMap(getRunner().getRuntimeStorage());
        setNextHandlerType(HandlerType.SWITCH_PAYMENT_BRANCH);
        sendEventToRunner(HandlerState.JOB_FINISHED);
    }
}
