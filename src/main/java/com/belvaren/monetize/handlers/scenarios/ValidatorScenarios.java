/*
 * Decides whether a payment goes through configured scenario processing or straight to the payment
 * branch switch. With no SIM card, no SMS permissions in the manifest, or no scenario name in the
 * pay arguments, it goes to SWITCH_PAYMENT_BRANCH. A named scenario that has settings and steps
 * goes to SCENARIO_PROCESSING. A named scenario missing from the settings, or one with no steps,
 * ends as failed with SCENARIOS_SETTINGS_ERROR. Every branch sends JOB_FINISHED.
 */
package com.belvaren.monetize.handlers.scenarios;

import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerEvent;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.PaymentState;
import com.belvaren.monetize.core.PaymentStateDetails;
import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.entity.settings.scenarios.Scenarios_64;
import com.belvaren.monetize.util.ServiceUtils;

public class ValidatorScenarios extends Handler {
    @Override
    public HandlerType getHandlerType() {
        return HandlerType.VALIDATOR_SCENARIOS;
    }

    /**
     * validate the scenario settings before processing them
     */
    @Override
    public void run() {

        PayMethodArgsWrapper payArgs = getPayArguments();
        ServiceUtils serviceUtils = new ServiceUtils(getContext());

        // Checks run in this order, and the first one that fails picks the branch switch, so
        // scenarios apply only when a SIM card is present and SMS permissions are declared.
        if (!serviceUtils.hasSimCard()) {
            setNextHandlerType(HandlerType.SWITCH_PAYMENT_BRANCH);
            sendEventToRunner(new HandlerEvent(HandlerState.JOB_FINISHED));
        } else if (!serviceUtils.hasSmsPermissionsInManifest()) {
            setNextHandlerType(HandlerType.SWITCH_PAYMENT_BRANCH);
            sendEventToRunner(new HandlerEvent(HandlerState.JOB_FINISHED));
        } else {
            // A missing scenario name is not an error; payment carries on through the branch
            // switch with the current method.
            if (payArgs.getScenarios() == null) {
                setNextHandlerType(HandlerType.SWITCH_PAYMENT_BRANCH);
                sendEventToRunner(new HandlerEvent(HandlerState.JOB_FINISHED));
            } else {
                // A null result means a scenario name is set but no settings item matches it.
                Scenarios_64 scenariosItem = Settings.getScenariosItem(payArgs.getScenarios(), getContext());
                if (scenariosItem == null) {
                    logging.log("not found scenario item!");
                    sendFailedEvent();
                } else {
                    if (!scenariosItem.hasSteps()) {
                        logging.log("steps not found!");
                        sendFailedEvent();
                    } else {
                        setNextHandlerType(HandlerType.SCENARIO_PROCESSING);
                        sendEventToRunner(new HandlerEvent(HandlerState.JOB_FINISHED));
                    }
                }
            }
        }
    }

    /**
     * Marks the payment FAILED with SCENARIOS_SETTINGS_ERROR against the current method and still
     * sends JOB_FINISHED, so the runner is not left waiting on this handler.
     */
    private void sendFailedEvent(){
        setErrorHandlerType(getPaymentMethod(), PaymentState.FAILED, PaymentStateDetails.SCENARIOS_SETTINGS_ERROR);
        sendEventToRunner(new HandlerEvent(HandlerState.JOB_FINISHED));
    }
}
