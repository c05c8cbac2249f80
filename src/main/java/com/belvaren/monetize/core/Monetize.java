/*
 * Client-side entry point of a payment library. An app builds it with an activity, forwards
 * onStart, onStop and permission results to it, and asks for purchases through the monetizeMethod
 * overloads. onStart binds a service through ServiceConnector; on connection this object
 * subscribes for purchase and library events, starts library initialisation or calls restore, and
 * flushes cached tasks once the library reports it is initialised. Each purchase is wrapped in a
 * PayMethodArgsWrapper with a fresh transaction id and passes a permission request and an
 * availability check before reaching the service; failures come back as PurchaseResponse events.
 * Tasks that arrive before the service is ready wait in a TasksCache, and the getters read
 * settings stored in the database.
 */
package com.belvaren.monetize.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.belvaren.monetize.entity.args.OnlyTransactionArgWrapper;
import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.entity.settings.tariffgroup.TariffGroup_32;
import com.belvaren.monetize.tree.InitLibTreeFactory;
import com.belvaren.monetize.util.Logging;
import com.belvaren.monetize.util.Utils;

import java.util.ArrayList;

/**
 * Monetize library main class
 */
public class Monetize implements MonetizeServiceListener, ServiceConnector.IServiceConnectionListener {
    public static final Integer MINIMUM_REQUIRED_VERSION = 10300;
    public static final Integer LIB_VERSION = 20318;

    /**
     * Scenario used by the SMS-style overloads that take none; the overloads that take a caller's
     * PaymentMethod pass an empty scenario instead.
     */
    protected static final String DEFAULT_SCENARIOS_NAME = "default";
    /**
     * Settings key read by getTextPurchaseDialog.
     */
    protected static final String TEXT_PURCHASE_DIALOG = "text_purchase_dialog";

    private IRestoreTransactionsListener restoreTransactionsListener;
    /**
     * Always the application context of the constructor argument; the connector and the settings
     * lookups use it, while the activity itself goes only to the Permissions and UtilsMonetize
     * helpers.
     */
    private final Context context;

    /**
     * Используется для получения событий окончания покупки или при неудаче провести покупку
     */
    private PurchaseListener purchaseListener;

    /**
     * Используется для получения событий инициализации библиотеки или при ее освобождении
     */
    private LibraryInitListener libraryInitListener;
    private Logging logger = new Logging(Monetize.class.getCanonicalName()) {
        @Override
        protected boolean isDBG() { return true; }
    };

    /**
     * Интерфейс для сервиса
     */
    private IMonetizeServiceExternal service;
    /**
     * Every use of the service field is guarded by isConnected, because the field is only assigned
     * in onConnected and is null before the first connection.
     */
    private ServiceConnector connector;
    /**
     * Holds tasks submitted before the library can take them, until addTasksFromCache flushes
     * them.
     */
    private TasksCache tasksCache;

    /**
     * Разрешения, явяется составной частью библиотеки, и не является конечным разрешением
     */
    private Permissions permissions;
    private UtilsMonetize utilsMonetize;

    public Context getContext() {
        return context;
    }

    /**
     * Delegates to the three-argument Context constructor with no listeners.
     */
    @Deprecated
    public Monetize(Context context) {
        this(context, null, null);
    }

    @Deprecated
    public Monetize(Context context, PurchaseListener purchaseListener) {
        this(context, purchaseListener, null);
    }

    @Deprecated
    public Monetize(Context context, PurchaseListener purchaseListener, LibraryInitListener libraryInitListener) {
        // Checked before getApplicationContext is called on the argument.
        Utils.requireNotNullObject(context);
        this.context = context.getApplicationContext();
        this.libraryInitListener = libraryInitListener;
        this.purchaseListener = purchaseListener;

        // An activity context gets the permission and availability checks as the Activity
        // constructor sets them up.
        if (context instanceof Activity) {
            permissions = new Permissions((Activity) context);
            utilsMonetize = new UtilsMonetize((Activity) context);
        }
        connector = new ServiceConnector(this.context);
        connector.setConnectionListener(this);
        tasksCache = new TasksCache(this);
    }

    public Monetize(Activity activity) {
        this(activity, null, null);
    }

    public Monetize(Activity activity, PurchaseListener purchaseListener) {
        this(activity, purchaseListener, null);
    }

    /**
     * Builds the permission and availability helpers that onStart, onStop and every purchase call
     * on. The connection listener is set here, before connect runs in onStart, so the first
     * connection already reaches onConnected.
     */
    public Monetize(Activity activity, PurchaseListener purchaseListener, LibraryInitListener libraryInitListener) {
        Utils.requireNotNullObject(activity);
        this.context = activity.getApplicationContext();
        this.libraryInitListener = libraryInitListener;
        this.purchaseListener = purchaseListener;

        permissions = new Permissions(activity);
        utilsMonetize = new UtilsMonetize(activity);
        connector = new ServiceConnector(context);
        connector.setConnectionListener(this);
        tasksCache = new TasksCache(this);
    }

    /**
     * Не смешивать с монетизировать метод!
     * Используется для добавления произвольных задач в библиотеку
     *
     * @param factoryClazz исполнитель
     * @param args         аргументы
     */
    public void addTask(Class<? extends HandlerTreeFactory> factoryClazz, Bundle args) {
        // Before the service is connected the task waits in the cache until the library is ready.
        if (connector.isConnected())
            service.addTask(factoryClazz, args);
        else
            tasksCache.addToCache(factoryClazz, args);
    }

    @Override
    public void onConnected(IMonetizeServiceExternal service) {
        // Stored first, because initLibrary and the readiness checks below read the field rather
        // than the parameter.
        this.service = service;
        service.subscribePurchaseListenerExternal(this);

        logger.log("initalised=" + service.isInitialised());
        logger.log("initialisation started=" + service.isInitialisationStarted());

        // A new initialisation is queued only when the service has neither finished nor started
        // one; if it has already begun, for example when the activity reconnects after onStop, the
        // service is asked to restore instead.
        if (!service.isInitialised() && !service.isInitialisationStarted()) {
            initLibrary();
        } else {
            service.restore();
        }

        // Queried again after the branch above. Cached tasks are flushed and the app is notified
        // here only if the service already reports it is initialised; otherwise this happens later
        // through the onLibraryInitialised callback.
        if (service.isInitialised()) {
            onLibraryInitialised();
        }
    }

    @Override
    public void onDisconnected(IMonetizeServiceExternal service) {
        // Unsubscribes the instance passed in; the service field keeps its old value, but
        // isConnected guards keep it from being used.
        service.unsubscribePurchaseListenerExternal(this);
    }

    /**
     * The helpers are started before the connection is requested; onStop undoes these steps in the
     * same order.
     */
    public void onStart() {
        permissions.onStart();
        utilsMonetize.onStart();
        connector.connect();
    }

    public void onStop() {
        permissions.onStop();
        utilsMonetize.onStop();
        connector.disconnect();
    }

    public void setRestoreTransactionListener(IRestoreTransactionsListener restoreTransactionsListener) {
        this.restoreTransactionsListener = restoreTransactionsListener;
    }

    /**
     * Перегрузка для отправки СМС
     */
    public String monetizeMethod(String tariffGroupName, String metaInfo) {
        // Same as the four-argument tariff-group form with the default scenario and an empty
        // product name.
        return monetizeMethod(tariffGroupName, DEFAULT_SCENARIOS_NAME, "", metaInfo);
    }

    /**
     * Перегрузка для отсылки ресурса (СМС сообщение)
     */
    public String monetizeMethod(String tariffGroupName) {
        // For example monetizeMethod("gold") becomes monetizeMethod("gold", "default", "", "").
        return monetizeMethod(tariffGroupName, DEFAULT_SCENARIOS_NAME, "", "");
    }


    /**
     * Отсылает ресурс (WEB)
     */
    public String monetizeMethod(int amountCents, String currency, String productName, String metaInfo, PaymentMethod payMethodType) {
        // Amount-and-currency purchase with the caller's payment method: the tariff group name and
        // the scenario are empty. The returned id is made here and returned at once, before the
        // permission, availability and service steps finish, so the app can match it against the
        // transactionId of later PurchaseResponse events.
        PayMethodArgsWrapper arg = new PayMethodArgsWrapper(
                Utils.generateTransactionId(),
                "VAL_PAYMENT_TYPE_AMOUNT_N_CURRENCY",
                productName,
                currency,
                amountCents,
                "",
                metaInfo,
                payMethodType,
                "");
        monetizeMethod(arg);
        return arg.getTransactionId();
    }

    /**
     * Перегрузка для отправки покупки через оплату с мобильного
     */
    public String monetizeMethod(int amountCents, String currency, String productName, String metaInfo) {
        // Same payment type, but the method comes from obtainPayMethod and the scenario is the
        // default one.
        PayMethodArgsWrapper arg = new PayMethodArgsWrapper(
                Utils.generateTransactionId(),
                "VAL_PAYMENT_TYPE_AMOUNT_N_CURRENCY",
                productName,
                currency,
                amountCents,
                "",
                metaInfo,
                obtainPayMethod(),
                DEFAULT_SCENARIOS_NAME);
        monetizeMethod(arg);
        return arg.getTransactionId();
    }


    /**
     * Перегрузка для отправки покупки через оплату с мобильного
     */
    public String monetizeMethod(int amountCents, String currency, String productName, String metaInfo, String scenarios) {
        // Like the overload above, except that the scenario is the caller's.
        PayMethodArgsWrapper arg = new PayMethodArgsWrapper(
                Utils.generateTransactionId(),
                "VAL_PAYMENT_TYPE_AMOUNT_N_CURRENCY",
                productName,
                currency,
                amountCents,
                "",
                metaInfo,
                obtainPayMethod(),
                scenarios);
        monetizeMethod(arg);
        return arg.getTransactionId();
    }

    /**
     * Перегрузка для отправки ресурсов (WEB)
     */
    public String monetizeMethod(String tariffGroupName, PaymentMethod payMethodType, String productName, String metaInfo) {
        // Tariff-group purchase with the caller's payment method: the currency is empty, the
        // amount is 0 and the scenario is empty.
        PayMethodArgsWrapper arg = new PayMethodArgsWrapper(
                Utils.generateTransactionId(),
                "VAL_PAYMENT_TYPE_TARIFF_GROUP_NAME",
                productName,
                "",
                0,
                tariffGroupName,
                metaInfo,
                payMethodType,
                "");
        monetizeMethod(arg);
        return arg.getTransactionId();
    }

    /**
     * General tariff-group form that the two short String overloads end in; the payment method is
     * obtainPayMethod's.
     */
    public String monetizeMethod(String tariffGroupName, String scenarios, String productName, String metaInfo) {
        PayMethodArgsWrapper arg = new PayMethodArgsWrapper(
                Utils.generateTransactionId(),
                "VAL_PAYMENT_TYPE_TARIFF_GROUP_NAME",
                productName,
                "",
                0,
                tariffGroupName,
                metaInfo,
                obtainPayMethod(),
                scenarios);

        monetizeMethod(arg);
        return arg.getTransactionId();
    }

    /**
     * Метод покупки, проверяет разрешения, и эквайринг сервиса (возможность провести покупку в данный момент), если все ок, передаем покупку в сервис
     */
    private void monetizeMethod(final PayMethodArgsWrapper arg) {
        // Permissions are requested first and availability is checked only after they are granted;
        // the service receives the purchase only when both succeed and the connector is connected
        // at that moment.
        permissions.request(new Permissions.IPermissionsRequestListener() {
            @Override
            public void onPermissionsGranted() {
                utilsMonetize.requestAvailable(new UtilsMonetize.IRequestListener() {
                    @Override
                    public void onSuccess() {
                        if (connector.isConnected()) {
                            service.monetizeMethod(arg);
                        }
                    }

                    @Override
                    public void onFailed(PaymentStateDetails failureDetails) {
                        // The failure response copies the transaction id, meta info, tariff group
                        // and method from the request, so the app can match it to the id it got
                        // back; the code is FAILED and the details come from the availability
                        // check.
                        PurchaseResponse response = new PurchaseResponse();
                        response.setTransactionId(arg.getTransactionId());
                        response.setMetaInfo(arg.getMetaInfo());
                        response.setTariffGroupName(arg.getTariffGroupName());
                        response.setPaymentMethod(arg.getPayMethod());
                        response.setCode(PaymentState.FAILED);
                        response.setDetails(failureDetails);
                        onPurchaseEventReceive(response);
                    }
                });
            }

            @Override
            public void onPermissionsDenied() {
                // A denial is reported as CANCELLED with the SMS-permission detail, whatever
                // payment method the request carried.
                PurchaseResponse response = new PurchaseResponse();
                response.setTransactionId(arg.getTransactionId());
                response.setMetaInfo(arg.getMetaInfo());
                response.setTariffGroupName(arg.getTariffGroupName());
                response.setPaymentMethod(arg.getPayMethod());
                response.setCode(PaymentState.CANCELLED);
                response.setDetails(PaymentStateDetails.SMS_PERMISSIONS_DENIED);
                onPurchaseEventReceive(response);
            }
        });
    }

    /**
     * Every overload that does not take a payment method ends up with SMS.
     */
    private PaymentMethod obtainPayMethod() {
        return PaymentMethod.SMS;
    }

    private void initLibrary() {
        // Initialisation runs as an ordinary service task whose only argument is a new transaction
        // id; this is called only from onConnected, after the service field is set.
        OnlyTransactionArgWrapper arg = new OnlyTransactionArgWrapper(Utils.generateTransactionId());
        service.addTask(InitLibTreeFactory.class, arg.toBundle());
    }

    /**
     * Не смешивать с addTask!
     */
    private void monetizeMethod(Class<? extends HandlerTreeFactory> factoryClazz, Bundle args) {
        // Routes to the normal path that requires an initialised library.
        monetizeMethod(factoryClazz, args, false);
    }

    /**
     * Не смешивать с addTask!
     */
    void monetizeMethod(Class<? extends HandlerTreeFactory> factoryClazz, Bundle args, boolean isReplace) {
        // Package-private entry that lets the caller choose isReplace.
        monetizeMethodInternal(factoryClazz, args, isReplace);
    }

    /**
     * @param isReplace используется для запуска задачи из кэша не смотря на то что библиотека в процессе иницализации
     */
    private void monetizeMethodInternal(@NonNull Class<? extends HandlerTreeFactory> factoryClazz, @NonNull Bundle args, boolean isReplace) {
        Utils.requireNotNull(factoryClazz);

        // With isReplace a connection is enough, so a cached task can run while initialisation is
        // still going; without it the library must also be initialised, or the task is cached.
        boolean isAdd;
        if (isReplace)
            isAdd = connector.isConnected();
        else
            isAdd = isServiceReadyForJob();

        if (isAdd) {
            // Holds in both branches, since each one that reaches here has checked isConnected.
            Utils.require(connector.isConnected());
            service.addTask(factoryClazz, args);
        } else {
            tasksCache.addToCache(factoryClazz, args);
        }
    }

    /**
     * Возвращает true, если сервис подключен и библиотека инициализирована
     */
    private boolean isServiceReadyForJob() {
        // The connection is checked first so that, through short-circuiting, the service is never
        // queried while the field is still null.
        return connector.isConnected() && service.isInitialised();

    }

    private boolean isProcessing() {
        return connector.isConnected() && service.isProcessing();
    }

    /**
     * Возвращает строковую метку цены ресурса
     */
    public String getPriceTariffGroup(String nameTariffGroup) {
        // Returns null when the database holds no settings or the cache yields none; otherwise
        // Settings formats the price for the given group name.
        Settings settings = null;
        if (Settings.isAnySettingsIntoDb(context)) {
            settings = Settings.getInstanceCache(context);
        }

        if (settings == null) {
            logger.log("settings not found!");
            return null;
        }

        return settings.getPriceTariffGroup(nameTariffGroup, context);
    }

    public String getTextPurchaseDialog() {
        // Null when no settings have been stored yet.
        if (!Settings.isAnySettingsIntoDb(context))
            return null;

        return Settings.getString(TEXT_PURCHASE_DIALOG, context);
    }


    /**
     * Looks up the tariff group by its id and returns its name; returns null if the settings or
     * the group are missing.
     */
    public String getNameTariffGroup(String tariffGroupId) {
        Settings settings = null;

        if (Settings.isAnySettingsIntoDb(context)) {
            settings = Settings.getInstanceCache(context);
        }

        if (settings == null) {
            logger.log("settings not found!");
            return null;
        }

        TariffGroup_32 tariffGroup = settings.findTariffGroup(tariffGroupId);
        logger.log("tariff_group_name=" + tariffGroupId);

        if (tariffGroup == null) {
            logger.log("tariff group not found!");
            return null;
        }

        return tariffGroup.getName();
    }

    /**
     * Both the service's events and the failure responses built locally in monetizeMethod end
     * here; they are dropped when no purchase listener was given.
     */
    @Override
    public void onPurchaseEventReceive(PurchaseResponse response) {
        if (purchaseListener != null)
            purchaseListener.onPurchaseEventReceive(response);
    }

    /**
     * While the service is still processing, nothing is flushed; the next onRunnerFinished or
     * onLibraryInitialised tries again.
     */
    private void addTasksFromCache() {
        if (isProcessing()) {
            return;
        }

        tasksCache.addTaskFromCache();
    }

    /**
     * Cached tasks are handed on before the app's listener hears that the library is ready.
     */
    @Override
    public void onLibraryInitialised() {
        addTasksFromCache();
        if (libraryInitListener != null) {
            libraryInitListener.onLibraryInitialised();
        }
    }

    @Override
    public void onLibraryInitStarted() {
        if (libraryInitListener != null) {
            libraryInitListener.onLibraryInitStarted();
        }
    }

    @Override
    public void onLibraryReleased() {
        // Release is reported to the app only when the service is not processing.
        if (libraryInitListener != null && !isProcessing()) {
            libraryInitListener.onLibraryReleased();
        }
    }

    /**
     * Возвращает true в том случае, если способ оплаты доступен
     */
    public static boolean isPaymentMethodExists(Context context, PaymentMethod payMethodType) {
        // Like the instance getters, the database is checked for settings first; without any, no
        // method exists.
        if (!Settings.isAnySettingsIntoDb(context))
            return false;
        // The settings are read only after the database check above confirms that some exist.
        Settings settings = Settings.getInstanceCache(context);
        return settings.isPayMethodExists(payMethodType);
    }

    @Override
    public void onTransactionsRestored(ArrayList<PurchaseResponse> transactions) {
        // Restored transactions are dropped when no listener was set through
        // setRestoreTransactionListener.
        if (restoreTransactionsListener != null) {
            restoreTransactionsListener.onTransactionsRestored(transactions);
        }
    }

    @Override
    public void onRunnerFinished(String runnerId) {
        // A task cached while the first init ran is flushed once that work has finished.
        addTasksFromCache();
    }

    /**
     * The activity must forward its permission result here. The parameter hides the field of the
     * same name, so the helper is reached through this.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        this.permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
