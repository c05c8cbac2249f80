package com.belvaren.monetize.handlers.reservation;

import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.PaymentState;
import com.belvaren.monetize.core.PaymentStateDetails;
import com.belvaren.monetize.core.ProcessingRunner;
import com.belvaren.monetize.core.PurchaseListener;
import com.belvaren.monetize.core.PurchaseResponse;
import com.belvaren.monetize.core.TransactionsRunner;
import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.result.ReservationResult;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.handlers.transact.TransactionHandler;
import com.belvaren.monetize.httpevents.ReservationRequest;
import com.belvaren.monetize.util.Timer;

/**
 * Базовый класс для работы с резервацией. Содержит в себе: Ожидание резервации, Отправка резервации на сервер,
 * Ожидание подтверждения подписки. {@link Timer} используется для рассчёта оставшегося времени на проведение транцакции(отписки)
 */
public abstract class BaseReservationHandler extends Handler implements Timer.TimerListener, PurchaseListener {

    protected static final String toast_reservation_start = "Global.Notifications.ReservationStart";

    /**
     * Таймер ожидания подтвержденния подписки(отписки)
     */
    private Timer timer;

    /**
     * Результат резервации
     */
    private ReservationResult reservationResult;

    /**
     * Returns null until a reservation request has finished, because the field is only set on the
     * background thread in requestReservationResult.
     */
    protected ReservationResult getReservationResult() {
        return reservationResult;
    }

    /**
     * Ссылка на класс, управляющий транзакциями(отписка)
     */
    private TransactionsRunner transactionsRunner;

    /**
     * Must run before any timer or transaction call, since it creates the timer and resolves the
     * transactions runner. Returns false, and has already reported DELEGATED_OPERATORS_NOT_FOUND
     * and finished the job, when the cached settings list no delegated operators.
     */
    protected boolean init() {
        boolean initResult = false;
        transactionsRunner = getRunner().getService().getTransactionsRunner();
        timer = new Timer(getGuiHandler());
        timer.addTimerListener(this);

        Settings settings = Settings.getInstanceCache(getContext());
        if (settings.hasDelegatedOperators()) {
            initResult = true;
        } else {
            setErrorHandlerType(getPaymentMethod(), PaymentState.FAILED, PaymentStateDetails.DELEGATED_OPERATORS_NOT_FOUND);
            sendEventToRunner(HandlerState.JOB_FINISHED);
        }
        return initResult;
    }

    /**
     * Reuses a transaction already in progress for this eventId by attaching this handler as its
     * listener, so a second call for the same id does not start a second TransactionHandler. Note
     * that the shared pay arguments are changed only when a new transaction is started.
     */
    protected void requestTransactionStatus(String mcc, String mnc, String eventId) {
        PayMethodArgsWrapper args = getPayArguments();
        boolean hasProcessingTransaction = transactionsRunner.hasProcessingTransaction(eventId);
        if (!hasProcessingTransaction) {
            args.setMcc(mcc);
            args.setMnc(mnc);
            args.setTransactionId(eventId);
            TransactionHandler handler = new TransactionHandler();
            handler.setPurchaseListener(this);
            ProcessingRunner runner = transactionsRunner.addTransactionHandler(handler, args, eventId);
            runner.run();
        } else {
            TransactionHandler handler = transactionsRunner.getTransactionHandler(eventId);
            handler.setPurchaseListener(this);
        }
    }

    /**
     * Runs the network request off the calling thread. onReservationResultReceived is therefore
     * called on that worker thread, not on the GUI handler's thread.
     */
    protected void requestReservationResult(final String mcc, final String mnc, final String eventId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ReservationRequest reservationRequest = new ReservationRequest(getContext(), getPayArguments(), eventId, mcc, mnc);
                reservationResult = reservationRequest.getReservationResult();
                onReservationResultReceived(reservationResult);
            }
        }).start();
    }

    /**
     * Запускает таймер для ожидания подтвержденния подписки(отписки)
     */
    protected void startTimer() {
        // Stopping and resetting first means that calling this twice leaves only one timer
        // ticking.
        timer.stop(); //just in case one still running
        timer.reset();
        // A negative timeout keeps the timer running until stopTimer or a purchase response stops
        // it; expiry is decided by reservationResult.timeIsUp in onTimer.
        timer.setTimeoutMillis(-1L);
        timer.setIntervalMillis(1000);
        // Checks expiry as soon as the timer runs, so a reservation that has already timed out
        // stops it before the first one-second tick.
        timer.run();
        onTimer(0, false);
    }

    /**
     * Прекращает таймер и невозможно будет получить актуальности транзакции(подписки/отписки)
     */
    protected void stopTimer() {
        // Needs a received reservation result; calling this before one exists throws a
        // NullPointerException.
        transactionsRunner.interruptTransaction(reservationResult.getEventId());
        timer.reset();
        timer.stop();
    }

    @Override
    public void onTimer(long currentCount, boolean isComplete) {
        if (reservationResult.timeIsUp()) {
            logging.log("time is up.");
            stopTimer();
        }
    }

    /**
     * The status of a reservation is asked under its own event id; the caller gets the response
     * under the purchase's transaction id.
     */
    @Override
    public void onPurchaseEventReceive(PurchaseResponse purchaseResponse) {
        // Listeners are removed first so that a tick queued after the purchase finished cannot
        // call onTimer again.
        timer.removeAllListeners();
        timer.reset();
        timer.stop();

        purchaseResponse.setTransactionId(getTransactionId());
        sendPurchaseResponseInternal(purchaseResponse);
        setNextHandlerType(HandlerType.HAPPY_END);
        sendEventToRunner(HandlerState.JOB_FINISHED);
    }

    protected void onReservationResultReceived(ReservationResult reservationResult) {

    }
}
