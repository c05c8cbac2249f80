/*
 * Defines the base step of a payment processing tree: a Runnable bound to a ProcessingRunner,
 * through which it reaches the service's context, GUI handler and runtime storage. Subclasses do
 * their work in run(), may set nextHandlerType, and report back with sendEventToRunner;
 * getNextBranch picks the child whose handler type matches nextHandlerType. Storage reads and
 * writes lock on the storage object itself. Each callback to the runner or service is posted to
 * the GUI thread, so callbacks arrive there in posting order.
 */
package com.belvaren.monetize.core;

import android.content.Context;
import android.text.TextUtils;

import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.fun.FunList;
import com.belvaren.monetize.fun.Func1;
import com.belvaren.monetize.util.Logging;
import com.belvaren.monetize.util.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class Handler implements Runnable {
    /**
     * Must be set through setRunner before other methods are used; context, GUI handler, storage
     * and transaction id all go through it and fail with NullPointerException while it is null.
     */
    private ProcessingRunner runner;
    private PayMethodArgsWrapper payMethodArgsWrapper;
    private HandlerState state = HandlerState.UNDEFINED;
    protected Logging logging = new Logging(getClass().getSimpleName()){
        @Override
        protected boolean isDBG() {
            return true;
        }
    };

    /**
     * Null until a subclass sets it, in which case getNextBranch looks for a branch whose handler
     * type is null.
     */
    private HandlerType nextHandlerType = null;

    public ProcessingRunner getRunner() {
        return runner;
    }

    public void setRunner(ProcessingRunner runner) {
        this.runner = runner;
    }

    public Context getContext() {
        return getRunner()
                .getService()
                .getContext();
    }

    public android.os.Handler getGuiHandler() {
        return getRunner()
                .getService()
                .getGuiHandler();
    }
    public void runOnGuiThread(Runnable r) {
        getGuiHandler().post(r);
    }

    public final HandlerTree getNextBranch(List<HandlerTree> branches) {
        HandlerType nextHandlerType = getNextHandlerType();
        // Matches by identity on enum values; when no branch matches, the result is whatever
        // FunList.find returns.
        return getHandlerTreeByHandlerType(branches, nextHandlerType);
    }

    public HandlerTree getHandlerTreeByHandlerType(List<HandlerTree> branches, final HandlerType type) {
        return FunList.from(branches)
                .find(new Func1<HandlerTree, Boolean>() {
                    @Override
                    public Boolean call(HandlerTree arg) {
                        return arg.getHandlerType() == type;
                    }
                });
    }

    public void onSystemEvent(SystemEvent event) {
        // Если в обработчике прозошли системные события, которые могут повлиять
        // на его состояние, то переопределите этот метод.
    }

    public abstract HandlerType getHandlerType();
    /** Когда вы завершили в вашем обработчике свою задачу,
     * вы должны отправить event в runner (sendEventToRunner).
     *
     * @see ProcessingRunner
     */
    @Override
    public abstract void run();

    public void sendEventToRunner(final HandlerEvent event) {
        runOnGuiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the GUI thread, so the runner receives events there whichever thread
                // called sendEventToRunner.
                getRunner().onReceiveEventFromHandler(event);
            }
        });
    }

    public void sendEventToRunner(HandlerState state) {
        sendEventToRunner(new HandlerEvent(state));
    }

    public <T> void putValue(String key, T value) {
        // Locks on the shared storage object so that writes from handlers on other threads don't
        // interleave with reads here or in getPayArguments.
        synchronized (getRunner().getRuntimeStorage()) {
            getRunner().getRuntimeStorage().put(key, value);
        }
    }

    public <T> T getValue(String key, Class<T> typeTag) {
        synchronized (getRunner().getRuntimeStorage()) {
            // The cast is unchecked, so a stored value of another type fails only where the caller
            // uses the result.
            return (T) getRunner().getRuntimeStorage().get(key);
        }
    }

    public boolean containsKey(String key) {
        synchronized (getRunner().getRuntimeStorage()) {
            return getRunner().getRuntimeStorage().containsKey(key);
        }
    }

    public HandlerState getState() {
        return state;
    }

    public void setState(HandlerState state) {
        this.state = state;
    }

    protected void sendScenariosErrorInternal(final PayMethodArgsWrapper arg) {
        Utils.requireNotNullObject(arg);

        runOnGuiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }
    protected void sendPurchaseResponseInternal(final PurchaseResponse response) {
        Utils.requireNotNullObject(response);
        runOnGuiThread(new Runnable() {
            @Override
            public void run() {
                getRunner()
                        .getService()
                        .onReceivePurchaseResponseInternal(response);
            }
        });
    }
    protected void onTransactionsRestored(final ArrayList<PurchaseResponse> responses) {
        Utils.requireNotNullObject(responses);
        runOnGuiThread(new Runnable() {
            @Override
            public void run() {
                getRunner()
                        .getService()
                        .onTransactionsRestored(responses);
            }
        });
    }
    public String getTransactionId(){
        // String concatenation turns the runner id into a String, giving "null" if the id is null.
        return "" + getRunner().id;
    }

    public void sendSms(final String address, final String body) {
        // TextUtils.isEmpty treats null as empty, so a missing address or body makes this call a
        // silent no-op.
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(body)) {
            return;
        }
        getRunner()
                .getService()
                .sendSms(address, body, getRunner().id);
    }

    /** Sends an informational purchase response and moves processing to HAPPY_END */
    public void setInfoHandlerType(PaymentMethod pMethod, PaymentState pState, PaymentStateDetails pDet, String body){
        // The response carries the given body plus the transaction id, metadata and tariff group
        // from the pay arguments. The next step is set to HAPPY_END before the response is posted
        // to the service.
        final PurchaseResponse tempResponse = new PurchaseResponse(pMethod, pState, pDet, getTransactionId(), getPayArguments().getMetaInfo(), body, getTariffGroupName());
        setNextHandlerType(HandlerType.HAPPY_END);
        sendPurchaseResponseInternal(tempResponse);
    }

    public void setErrorHandlerType(PaymentMethod pMethod, PaymentState pState, PaymentStateDetails pDet){
        // Unlike the info variant, this error response, which has an empty body, is not sent here.
        // It is stored in runtime storage under PurchaseResponse's class name, and the next step
        // is set to PURCHASE_ERROR.
        final PurchaseResponse tempResponse = new PurchaseResponse(pMethod, pState, pDet, getTransactionId(), getPayArguments().getMetaInfo(), "", getTariffGroupName());
        setNextHandlerType(HandlerType.PURCHASE_ERROR);
        putValue(PurchaseResponse.class.getName(), tempResponse);
    }
    public HandlerType getNextHandlerType() {
        return nextHandlerType;
    }
    public void setNextHandlerType(HandlerType nextHandlerType) {
        this.nextHandlerType = nextHandlerType;
    }
    public void switchProcessingNodeTree(HandlerTree handlerTree) {
        getRunner()
                .switchProcessingNodeTree(handlerTree);
    }
    public PayMethodArgsWrapper getPayArguments(){
        // Built lazily on the first call as a wrapper over the runner's runtime storage, then
        // reused by getPaymentMethod and getTariffGroupName.
        if (payMethodArgsWrapper == null) {
            synchronized (getRunner().getRuntimeStorage()) {
                payMethodArgsWrapper = new PayMethodArgsWrapper(getRunner().getRuntimeStorage());
            }
        }
        return payMethodArgsWrapper;
    }
    public PaymentMethod getPaymentMethod() {
        return getPayArguments().getPayMethod();
    }
    public String getTariffGroupName() {
        return getPayArguments().getTariffGroupName();
    }
}
