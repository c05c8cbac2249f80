/*
 * Lists what handlers and runners need from the service: context, GUI handler, executor, toasts,
 * transaction managers, purchase-response delivery, runner completion and SMS sending. It also
 * merges the init, scenarios and restore listener callbacks.
 */
package com.belvaren.monetize.core;

import android.content.Context;

import java.util.concurrent.ExecutorService;

/** Интерфейс для внутреннего взаимодействия между частями Monetize
 *
 */
public interface IMonetizeServiceInternal extends LibraryInitListener, ScenariosListener, IRestoreTransactionsListener {
    public ToastManager getToastManager();
    public ExecutorService getExecutorService();
    /**
     * Handler posts each of its runner and service callbacks to this handler.
     */
    public android.os.Handler getGuiHandler();
    public TransactionsManager getTransactionsManager();
    public TransactionsRunner getTransactionsRunner();
    public Context getContext();
    public void notifyAllExternalClientsAboutPurchaseResponse(PurchaseResponse response);
    public void onReceivePurchaseResponseInternal(PurchaseResponse response);
    public void onRunnerFinished(String runnerId);
    public void sendSms(final String destinationNumber, final String body, final String id);
}
