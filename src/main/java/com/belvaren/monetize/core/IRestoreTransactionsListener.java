package com.belvaren.monetize.core;

import java.util.ArrayList;

/**
 * Handler invokes this through the GUI handler and requires a non-null list.
 */
public interface IRestoreTransactionsListener {
    /** Был вызван restore и успешно проинициирован */
    public void onTransactionsRestored(ArrayList<PurchaseResponse> purchaseResponsesArr);
}
