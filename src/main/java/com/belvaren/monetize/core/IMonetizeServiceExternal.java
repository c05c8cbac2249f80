package com.belvaren.monetize.core;

import android.os.Bundle;

import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;

/**
 *
 *  Интерфейс для внешней работы с Monetize
 */
public interface IMonetizeServiceExternal {
    /**
     * Добавление задачи в очередь на выполнение
     * @param clazz определение задачи, которую надо исполнить
     * @param bundle аргументы задачи
     */
    public String addTask(Class<? extends HandlerTreeFactory> clazz, Bundle bundle);

    /** Установка PurchaseListener
     *
     * @param listener - Слушатель событий PurchaseListener
     */
    public void subscribePurchaseListenerExternal(MonetizeServiceListener listener);

    /** Снятие PurchaseListener
     *
     * @param listener - Слушатель событий PurchaseListener
     */
    public void unsubscribePurchaseListenerExternal(MonetizeServiceListener listener);

    public boolean isInitialised();
    public boolean isInitialisationStarted();
    public boolean isProcessing();

    /**
     * Restored purchases arrive through IRestoreTransactionsListener.onTransactionsRestored, which
     * the service implements via IMonetizeServiceInternal.
     */
    public void restore();

    public void monetizeMethod(PayMethodArgsWrapper args);

}
