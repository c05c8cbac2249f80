/*
 * Starts a payment on one channel, or through a scenario, an ordered list of channels where a
 * failure moves on to the next. Starting a channel maps it to a handler tree factory class and
 * hands that class with the argument bundle to the service's addTask. Responses return through
 * onReceivePurchaseResponseInternal: during a scenario a failure starts the next remaining
 * channel, while other responses, and a failure with no channel left, go to every external client.
 * Setup errors travel as ScenarioException and end as a FAILED response to the clients.
 */
package com.belvaren.monetize.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.entity.settings.scenarios.Scenarios_64;
import com.belvaren.monetize.tree.McPaymentTreeFactory;
import com.belvaren.monetize.tree.SmsPaymentTreeFactory;
import com.belvaren.monetize.util.Logging;
import com.belvaren.monetize.util.ServiceUtils;
import com.belvaren.monetize.util.Utils;
import com.belvaren.monetize.view.MonetizePayActivity;

import java.util.LinkedList;
import java.util.List;

class ScenarioManager {

    private static final String DEFAULT_SCENARIO = "default";
    private Context context;
    private IMonetizeService monetize;
    private PayMethodArgsWrapper payArgs;
    /**
     * The caller's transaction id. The first step runs under it; a later step runs under an id of
     * its own, and its response is reported under this one.
     */
    private String transactionId;
    /**
     * Scenario channels not yet tried, in scenario order; each start removes the front one, and a
     * failed response resumes from what is left.
     */
    private List<PaymentMethod> payChannels = new LinkedList<>();
    /**
     * Set false on each direct path of monetizeMethod; when true, a failed response starts the
     * next channel instead of being reported.
     */
    private boolean runWithScenario;
    private Logging logging = new Logging(getClass().getSimpleName()) {
        @Override
        protected boolean isDBG() {
            return true;
        }
    };

    ScenarioManager(@NonNull Context context, @NonNull IMonetizeService monetize) {
        this.context = context;
        this.monetize = monetize;
    }

    /**
     * Maps a method to its handler tree factory class; any other constant yields null, which
     * runPaymentChannel reports as UNSUPPORTED_PAYMENT_CHANNEL.
     */
    @Nullable
    private Class<? extends HandlerTreeFactory> createPaymentChannel(@NonNull PaymentMethod paymentMethod) {
        Class<? extends HandlerTreeFactory> factory = null;
        switch (paymentMethod) {
            case MCOMMERCE:
                factory = McPaymentTreeFactory.class;
                break;
            case SMS:
                factory = SmsPaymentTreeFactory.class;
                break;
        }
        return factory;
    }

    /**
     * High abstraction level method.
     * Used to perform payment
     */
    void monetizeMethod(PayMethodArgsWrapper payArgs) {
        this.payArgs = payArgs;
        transactionId = payArgs.getTransactionId();
        logging.log(payArgs.toString());
        runWithScenario = true;
        ServiceUtils utils = new ServiceUtils(context);
        logging.log(String.format("hasSimCard=%s", utils.hasSimCard()));
        // Defaults to SMS before branching, so the direct paths always have a method; on the
        // scenario path each step overwrites it.
        if (payArgs.getPayMethod() == null) {
            payArgs.setPayMethod(PaymentMethod.SMS);
        }
        try {
            // Without a SIM card, without SMS permissions in the manifest, or without a scenario
            // name, the requested channel runs once with no fallback.
            if (!utils.hasSimCard()) {
                runWithScenario = false;
                runPaymentChannel(payArgs);
            } else {
                logging.log(String.format("hasPermissions=%s", utils.hasSmsPermissionsInManifest()));
                if (!utils.hasSmsPermissionsInManifest()) {
                    runWithScenario = false;
                    runPaymentChannel(payArgs);
                } else {
                    logging.log(String.format("requested scenario=%s", payArgs.getScenarios()));
                    if (TextUtils.isEmpty(payArgs.getScenarios())) {
                        runWithScenario = false;
                        runPaymentChannel(payArgs);
                    } else {
                        // A name with no matching scenario ends in SCENARIO_NOT_FOUND, reported by
                        // the catch below.
                        Scenarios_64 scenario = Settings.getScenariosItem(payArgs.getScenarios(), context);
                        if (scenario == null) {
                            throw new ScenarioException(PaymentStateDetails.SCENARIO_NOT_FOUND);
                        }
                        logging.log(String.format("scenario=%s", scenario.getName()));
                        Settings settings = Settings.getInstanceCache(context);
                        List<String> scenarioSteps = scenario.getPaymentMethods();
                        payChannels.clear();
                        for (String payMethod : scenarioSteps) {
                            // Step names must equal a PaymentMethod constant name, since valueOf
                            // throws IllegalArgumentException for any other string.
                            PaymentMethod paymentMethod = PaymentMethod.valueOf(payMethod);
                            // Keeps only channels the cached settings offer: steps [SMS,
                            // MCOMMERCE] with only SMS offered leave [SMS]; none offered ends in
                            // NO_AVAILABLE_PAYMENT_CHANNELS.
                            if (settings.isPayMethodExists(paymentMethod)) {
                                payChannels.add(paymentMethod);
                            }
                        }
                        logging.log(String.format("available payment channels=%s", payChannels));
                        nextPaymentChannel(payChannels, payArgs);
                    }
                }
            }
        } catch (ScenarioException e) {
            notifyAboutScenarioError(payArgs, e.getDetails());
        }
    }

    /**
     * Checks that the method has a factory, then that settings offer it; either failure throws
     * before anything is queued.
     */
    private Class<? extends HandlerTreeFactory> runPaymentChannel(@NonNull PayMethodArgsWrapper payArgs) throws ScenarioException {
        Class<? extends HandlerTreeFactory> tree = createPaymentChannel(payArgs.getPayMethod());
        if (tree == null) {
            throw new ScenarioException(PaymentStateDetails.UNSUPPORTED_PAYMENT_CHANNEL);
        }
        Settings settings = Settings.getInstanceCache(context);
        boolean isPayMethodExist = settings.isPayMethodExists(payArgs.getPayMethod());
        if (!isPayMethodExist) {
            throw new ScenarioException(PaymentStateDetails.PAYMENT_METHOD_UNAVAILABLE);
        }

        monetize.addTask(tree, payArgs.toBundle());
        return tree;
    }

    /**
     * Takes channels in scenario order; a channel that fails to start is dropped and the next
     * tried, until the empty list throws NO_AVAILABLE_PAYMENT_CHANNELS.
     */
    private void nextPaymentChannel(@NonNull List<PaymentMethod> payChannels, @NonNull PayMethodArgsWrapper payArgs) throws ScenarioException {
        if (payChannels.isEmpty()) {
            throw new ScenarioException(PaymentStateDetails.NO_AVAILABLE_PAYMENT_CHANNELS);
        }
        PaymentMethod payMethod = payChannels.remove(0);
        // Set before the bundle is built, so the queued task and any error response name this
        // step's method.
        payArgs.setPayMethod(payMethod);
        try {
            runPaymentChannel(payArgs);
            MonetizePayActivity.showProgressDialog(monetize.getContext(), payArgs);
        } catch (ScenarioException e) {
            e.printStackTrace();
            // Each call removes one entry before recursing, so with n channels at most n+1 calls
            // happen before the empty-list exception.
            nextPaymentChannel(payChannels, payArgs);
        }
    }

    void onReceivePurchaseResponseInternal(@NonNull PurchaseResponse response) {
        logging.log("purchase result " + response);
        // A response under the current step's id goes out under the caller's: caller id A, second
        // step id B, so B is reported as A.
        if (payArgs != null && payArgs.getTransactionId().equals(response.getTransactionId())) {
            response.setTransactionId(transactionId);
        }
        if (response.getCode() == null) {
            response.setCode(PaymentState.FAILED);
        }
        if (response.getCode() == PaymentState.FAILED) {
            if (runWithScenario) {
                try {
                    // The failed step's runner is still finishing under its id.
                    payArgs.setTransactionId(Utils.generateTransactionId());
                    // When another channel starts, this failure is not reported; clients hear only
                    // the final outcome.
                    nextPaymentChannel(payChannels, payArgs);
                } catch (ScenarioException e) {
                    // No channel left to start, so the last failure is what clients receive.
                    monetize.notifyAllExternalClientsAboutPurchaseResponse(response);
                }
            } else {
                monetize.notifyAllExternalClientsAboutPurchaseResponse(response);
            }
        } else {
            monetize.notifyAllExternalClientsAboutPurchaseResponse(response);
        }
    }

    private void notifyAboutScenarioError(@NonNull PayMethodArgsWrapper payArgs, @NonNull PaymentStateDetails details) {
        PurchaseResponse response = new PurchaseResponse(
                payArgs.getPayMethod(),
                PaymentState.FAILED,
                details,
                payArgs.getTransactionId(),
                payArgs.getMetaInfo(),
                null,
                payArgs.getTariffGroupName());

        monetize.notifyAllExternalClientsAboutPurchaseResponse(response);
    }

    private class ScenarioException extends Exception {
        private PaymentStateDetails details;

        ScenarioException(PaymentStateDetails details) {
            this.details = details;
        }

        PaymentStateDetails getDetails() {
            return details;
        }
    }
}
