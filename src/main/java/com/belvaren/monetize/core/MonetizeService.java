package com.belvaren.monetize.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.belvaren.monetize.entity.args.OnlyTransactionArgWrapper;
import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.handlers.scenarios.SelectPayMethodHandler;
import com.belvaren.monetize.receivers.AOCsmsParser;
import com.belvaren.monetize.receivers.RegisterSmsParser;
import com.belvaren.monetize.receivers.TransactionSmsParser;
import com.belvaren.monetize.sms.SmsParsingResultWrapper;
import com.belvaren.monetize.tree.NoSimPaymentTreeFactory;
import com.belvaren.monetize.tree.NoSmsPaymentTreeFactory;
import com.belvaren.monetize.util.Logging;
import com.belvaren.monetize.view.MonetizePayActivity;
import com.belvaren.monetize.view.dialogs.ChoosePayMethodFragment;
import com.belvaren.monetize.view.dialogs.reservation.ReservationFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The library's bound service. It runs each task's handler tree, keeps the clients (Monetize
 * instances) and tells them about init, purchases and restored transactions, sends SMS, and hands
 * what the library's screens broadcast and incoming SMS to the running handlers.
 */
public class MonetizeService extends Service implements IMonetizeService, ProcessingRunner.OnRunnerFinishedListener {
    static final String ACTION_SMS_SENT = "com.belvaren.monetize.SMS_SENT";
    static final String ACTION_SMS_DELIVERED = "com.belvaren.monetize.SMS_DELIVERED";
    static final String EXTRA_ADDRESS = "ADDRESS";
    static final String EXTRA_BODY = "BODY";

    private final MBinder binder = new MBinder();
    /**
     * Guarded by its own lock. Callbacks always go to a copy from copyClients, so a client may
     * subscribe or unsubscribe from inside a callback without breaking the loop.
     */
    private final Set<MonetizeServiceListener> clients = new HashSet<>();
    /**
     * Ids of tasks that were started and have not finished yet; isProcessing is true while it
     * holds any.
     */
    private final Set<String> runningIds = new HashSet<>();
    /**
     * Gives each SMS result PendingIntent its own request code. Intents that differ only in extras
     * match, so with a shared code FLAG_UPDATE_CURRENT would overwrite the id, address and body of
     * an earlier SMS still waiting for its result.
     */
    private final AtomicInteger smsRequestCode = new AtomicInteger();
    private android.os.Handler guiHandler;
    private ToastManager toastManager;
    private ProcessingManager processingManager;
    private TransactionsManager transactionsManager;
    private TransactionsRunner transactionsRunner;
    private ScenarioManager scenarioManager;
    /**
     * Volatile because the callbacks below set these flags and clients read them from other
     * threads.
     */
    private volatile boolean initialised;
    private volatile boolean initialisationStarted;
    private Logging logging = new Logging(MonetizeService.class.getSimpleName()) {
        @Override
        protected boolean isDBG() {
            return true;
        }
    };

    public class MBinder extends Binder {
        public MonetizeService getService() {
            return MonetizeService.this;
        }
    }

    public static void startService(Context context) {
        context.startService(intent(context));
    }

    public static Intent intent(Context context) {
        return new Intent(context, MonetizeService.class);
    }

    /**
     * The library's screens report the user's answers with local broadcasts.
     */
    private final BroadcastReceiver screensReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logging.log("screen broadcast " + action);
            if (MonetizePayActivity.ACTION_CONFIRM_DIALOG_USER.equals(action)) {
                processingManager.sendReceivedDialogConfirmMessage(intent);
            } else if (MonetizePayActivity.ACTION_AOC_USER.equals(action)) {
                processingManager.sendReceivedAOCMessage(intent);
            } else if (ReservationFragment.ACTION_RESERVATION_START.equals(action)) {
                processingManager.sendEventToRunner(SystemEventType.UI_SELECT_REGION_AND_OPERATOR, HandlerType.PAY_WITHOUT_SIM_CARD, intent);
            } else if (ReservationFragment.ACTION_CANCEL_RESERVATION.equals(action)) {
                processingManager.sendEventToRunner(SystemEventType.UI_RESERVATION_USER_CANCEL, HandlerType.PAY_WITHOUT_SIM_CARD, intent);
            } else if (ReservationFragment.ACTION_TRANSACTION_START.equals(action)) {
                processingManager.sendEventToRunner(SystemEventType.UI_CHECK_PAYMENT_STATUS, HandlerType.PAY_WITHOUT_SIM_CARD, intent);
            } else if (ChoosePayMethodFragment.ACTION_CHOOSE_PAY_METHOD.equals(action)) {
                // The purchase goes on under its id in the tree that starts with SelectPayMethodHandler.
                Bundle args = intent.getBundleExtra("args");
                // VAL_NO_SIM picks the no-SIM tree; otherwise the purchase goes to the no-SMS
                // tree.
                addTask(args.getBoolean(SelectPayMethodHandler.VAL_NO_SIM)
                        ? NoSimPaymentTreeFactory.class : NoSmsPaymentTreeFactory.class, args);
            }
        }
    };

    /**
     * Incoming SMS, and the sent and delivered results of the SMS this service sends.
     */
    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For the sent and delivered actions, this is the result code the SMS sender attached
            // to the PendingIntent.
            int result = getResultCode();
            logging.log("sms broadcast " + action + " result=" + result);
            if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
                onSmsReceived(intent);
            } else if (ACTION_SMS_SENT.equals(action)) {
                // Sent results map as OK, CANCELED, and every other code to FAILED.
                processingManager.sendEventToRunner(result == Activity.RESULT_OK ? SystemEventType.SMS_DELIVERY_OK
                        : result == Activity.RESULT_CANCELED ? SystemEventType.SMS_DELIVERY_CANCELED
                        : SystemEventType.SMS_DELIVERY_FAILED, intent);
            } else if (ACTION_SMS_DELIVERED.equals(action) && result != Activity.RESULT_OK) {
                processingManager.sendEventToRunner(SystemEventType.SMS_DELIVERY_FAILED, intent);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        guiHandler = new android.os.Handler(Looper.getMainLooper());
        toastManager = new ToastManager(this, guiHandler);
        processingManager = new ProcessingManager(this);
        transactionsRunner = new TransactionsRunner(this);
        transactionsManager = new TransactionsManager(this, clients);
        // Every manager must exist before the receivers are registered, because the receivers call
        // processingManager at once.
        scenarioManager = new ScenarioManager(this, this);

        IntentFilter screens = new IntentFilter();
        screens.addAction(MonetizePayActivity.ACTION_CONFIRM_DIALOG_USER);
        screens.addAction(MonetizePayActivity.ACTION_AOC_USER);
        screens.addAction(ReservationFragment.ACTION_RESERVATION_START);
        screens.addAction(ReservationFragment.ACTION_CANCEL_RESERVATION);
        screens.addAction(ReservationFragment.ACTION_TRANSACTION_START);
        screens.addAction(ChoosePayMethodFragment.ACTION_CHOOSE_PAY_METHOD);
        LocalBroadcastManager.getInstance(this).registerReceiver(screensReceiver, screens);

        IntentFilter sms = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.addAction(ACTION_SMS_SENT);
        sms.addAction(ACTION_SMS_DELIVERED);
        // From API 33 the export flag is given explicitly. The receiver stays exported so
        // broadcasts fired from outside the app's process, such as the SMS results sent through
        // the PendingIntents, still reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsReceiver, sms, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(smsReceiver, sms);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the system restarts the service with a null intent; that is
        // harmless because the intent is never read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no broadcast reaches the managers after the executor is
        // shut down. shutdownNow also drops queued tasks and interrupts running ones.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(screensReceiver);
        unregisterReceiver(smsReceiver);
        toastManager.onDestroy();
        processingManager.getExecutorService().shutdownNow();
        for (MonetizeServiceListener client : copyClients()) {
            client.onLibraryReleased();
        }
        super.onDestroy();
    }

    /**
     * Joins the parts of each sender's message, sorts the text with the SMS parsers and sends it
     * to the running handlers, the transaction handlers too, as INCOMING_SMS.
     */
    private void onSmsReceived(Intent intent) {
        // A multipart SMS arrives as several parts in one intent. The parts are joined per sender
        // in arrival order, and LinkedHashMap keeps the senders in the order they first appear.
        Map<String, StringBuilder> bySender = new LinkedHashMap<>();
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            String from = message.getOriginatingAddress();
            if (!bySender.containsKey(from)) {
                bySender.put(from, new StringBuilder());
            }
            bySender.get(from).append(message.getMessageBody());
        }
        for (Map.Entry<String, StringBuilder> sms : bySender.entrySet()) {
            String from = sms.getKey();
            String body = sms.getValue().toString();
            // The first parser that recognises the text wins. Unrecognised text is still sent on,
            // with its parsed fields null.
            SmsParsingResultWrapper wrapper = TransactionSmsParser.parse(this, from, body);
            if (wrapper == null) wrapper = RegisterSmsParser.parse(this, from, body);
            if (wrapper == null) wrapper = AOCsmsParser.parse(this, from, body);
            if (wrapper == null) wrapper = new SmsParsingResultWrapper(from, body, null, null, null);
            Intent event = new Intent().putExtras(wrapper.toBundle());
            // The same event goes to the task runners, the transaction handlers and the SMS event
            // path.
            processingManager.sendEventToAllRunners(SystemEventType.INCOMING_SMS, event);
            transactionsRunner.sendEventToAllHandlers(new SystemEvent(SystemEventType.INCOMING_SMS, event.getExtras()));
            processingManager.sendSmsEvent(event, this);
        }
    }

    @Override
    public String addTask(Class<? extends HandlerTreeFactory> clazz, Bundle bundle) {
        String id = bundle.getString(OnlyTransactionArgWrapper.KEY_TRANSACTION_ID);
        logging.log("add task " + clazz.getSimpleName() + " id=" + id);
        ProcessingRunner runner = processingManager.createRunner(HandlerTree.create(clazz), id, bundle);
        runner.setOnRunnerFinishedListener(this);
        // The id is registered, and the listener is set, before run(). A runner that finishes at
        // once then still clears its id instead of leaving isProcessing stuck on true. Two tasks
        // with the same id share one entry, so the first to finish clears it for both.
        synchronized (runningIds) {
            runningIds.add(id);
        }
        runner.run();
        return id;
    }

    @Override
    public void subscribePurchaseListenerExternal(MonetizeServiceListener listener) {
        synchronized (clients) {
            clients.add(listener);
        }
    }

    @Override
    public void unsubscribePurchaseListenerExternal(MonetizeServiceListener listener) {
        synchronized (clients) {
            clients.remove(listener);
        }
    }

    private ArrayList<MonetizeServiceListener> copyClients() {
        synchronized (clients) {
            return new ArrayList<>(clients);
        }
    }

    @Override
    public boolean isInitialised() {
        return initialised;
    }

    @Override
    public boolean isInitialisationStarted() {
        return initialisationStarted;
    }

    @Override
    public boolean isProcessing() {
        synchronized (runningIds) {
            return !runningIds.isEmpty();
        }
    }

    /**
     * Gives the clients the responses that came while none listened, then the stored transactions
     * that are not final.
     */
    @Override
    public void restore() {
        ArrayList<PurchaseResponse> cached = ResponseCache.getInstance(this).extractPurchaseResponses();
        if (!cached.isEmpty()) {
            transactionsManager.notifyClientsAboutTransactionsRestored(cached);
        }
        // Always called, even with no cached responses, so the clients also get the stored
        // transactions.
        transactionsManager.notifyClientsAboutTransactionsRestored(null);
    }

    @Override
    public void monetizeMethod(PayMethodArgsWrapper args) {
        scenarioManager.monetizeMethod(args);
    }

    @Override
    public ToastManager getToastManager() {
        return toastManager;
    }

    @Override
    public ExecutorService getExecutorService() {
        return processingManager.getExecutorService();
    }

    @Override
    public android.os.Handler getGuiHandler() {
        return guiHandler;
    }

    @Override
    public TransactionsManager getTransactionsManager() {
        return transactionsManager;
    }

    @Override
    public TransactionsRunner getTransactionsRunner() {
        return transactionsRunner;
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Closes the pay screen; with no client listening the response is kept in ResponseCache for
     * the next restore.
     */
    @Override
    public void notifyAllExternalClientsAboutPurchaseResponse(PurchaseResponse response) {
        // The pay screen is closed even when no client is listening.
        MonetizePayActivity.closeActivity(this);
        ArrayList<MonetizeServiceListener> listeners = copyClients();
        // The response is cached only when nobody is subscribed; otherwise every listener gets it
        // directly.
        if (listeners.isEmpty()) {
            ResponseCache.getInstance(this).addPurchaseResponse(response);
        }
        for (MonetizeServiceListener client : listeners) {
            client.onPurchaseEventReceive(response);
        }
    }

    @Override
    public void onReceivePurchaseResponseInternal(PurchaseResponse response) {
        scenarioManager.onReceivePurchaseResponseInternal(response);
    }

    @Override
    public void onRunnerFinished(String runnerId) {
        logging.log("runner finished " + runnerId);
        // The runner is dropped and its id cleared before clients hear about it, so isProcessing
        // already reflects the end. Pending toasts are shown last.
        processingManager.removeRunnerById(runnerId);
        synchronized (runningIds) {
            runningIds.remove(runnerId);
        }
        for (MonetizeServiceListener client : copyClients()) {
            client.onRunnerFinished(runnerId);
        }
        toastManager.showPendingToasts();
    }

    /**
     * The sent and delivered results come back to the runner with this id as SMS_DELIVERY_*
     * events.
     */
    @Override
    public void sendSms(String destinationNumber, String body, String id) {
        logging.log("send sms to " + destinationNumber + ": " + body);
        SmsManager.getDefault().sendTextMessage(destinationNumber, null, body,
                smsResultIntent(ACTION_SMS_SENT, destinationNumber, body, id),
                smsResultIntent(ACTION_SMS_DELIVERED, destinationNumber, body, id));
    }

    private PendingIntent smsResultIntent(String action, String address, String body, String id) {
        // setPackage keeps the result broadcasts inside this app.
        Intent intent = new Intent(action)
                .setPackage(getPackageName())
                .putExtra(ProcessingManager.TRANSACTION_ID, id)
                .putExtra(EXTRA_ADDRESS, address)
                .putExtra(EXTRA_BODY, body);
        // Request codes start at 1. FLAG_IMMUTABLE is required for apps targeting API 31 and
        // above; the extras are fixed when the intent is created.
        return PendingIntent.getBroadcast(this, smsRequestCode.incrementAndGet(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onLibraryInitStarted() {
        // The flag is set before the clients are told, so isInitialisationStarted is already true
        // inside their callbacks.
        initialisationStarted = true;
        for (MonetizeServiceListener client : copyClients()) {
            client.onLibraryInitStarted();
        }
    }

    @Override
    public void onLibraryInitialised() {
        // Set before notifying, so a client that checks isInitialised in its callback sees true.
        initialised = true;
        for (MonetizeServiceListener client : copyClients()) {
            client.onLibraryInitialised();
        }
    }

    @Override
    public void onLibraryReleased() {
        // Only forwards the release; the init flags keep their values.
        for (MonetizeServiceListener client : copyClients()) {
            client.onLibraryReleased();
        }
    }

    @Override
    public void onTransactionsRestored(ArrayList<PurchaseResponse> purchaseResponsesArr) {
        transactionsManager.notifyClientsAboutTransactionsRestored(purchaseResponsesArr);
    }

    /**
     * A scenario that cannot go on ends the purchase as FAILED.
     */
    @Override
    public void onReceiveScenariosErrorInternal(PayMethodArgsWrapper payArgs) {
        notifyAllExternalClientsAboutPurchaseResponse(new PurchaseResponse(payArgs.getPayMethod(), PaymentState.FAILED,
                PaymentStateDetails.SCENARIOS_SETTINGS_ERROR, payArgs.getTransactionId(), payArgs.getMetaInfo(),
                null, payArgs.getTariffGroupName()));
    }
}
