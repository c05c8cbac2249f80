/*
 * Builds the payment tree used without SMS: pay-method selection, then a confirmation dialog, then
 * a messenger reservation. Each of the three steps has an error leaf in its first slot. The
 * reservation is the only step whose second slot is the happy end, so the only route to that leaf
 * passes all three handlers.
 */
package com.belvaren.monetize.tree;

import com.belvaren.monetize.core.HandlerLeaf;
import com.belvaren.monetize.core.HandlerTree;
import com.belvaren.monetize.core.HandlerTreeFactory;
import com.belvaren.monetize.handlers.HappyEndHandler;
import com.belvaren.monetize.handlers.PurchaseErrorHandler;
import com.belvaren.monetize.handlers.reservation.MessengerReservationHandler;
import com.belvaren.monetize.handlers.scenarios.SelectPayMethodHandler;
import com.belvaren.monetize.handlers.sms.NoSmsConfirmDialogHandler;

import java.util.Arrays;

public class NoSmsPaymentTreeFactory implements HandlerTreeFactory {
    @Override
    public HandlerTree newInstance() {
        // One instance per handler kind; the error handler backs all three error leaves.
        NoSmsConfirmDialogHandler confirmDialog = new NoSmsConfirmDialogHandler();
        PurchaseErrorHandler error = new PurchaseErrorHandler();
        HappyEndHandler end = new HappyEndHandler();
        SelectPayMethodHandler selectPayMethod = new SelectPayMethodHandler();
        MessengerReservationHandler messengerReservation = new MessengerReservationHandler();

        HandlerTree messengerReservationTree = HandlerTree.mkTree(messengerReservation,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(error),
                        HandlerLeaf.mkLeaf(end)
                )
        );

        // The second slot leads straight to reservation; no SMS handler appears in this tree.
        HandlerTree confirmDialogHandlerTree = HandlerTree.mkTree(confirmDialog,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(error),
                        messengerReservationTree
                )
        );

        return HandlerTree.mkTree(selectPayMethod,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(error),
                        confirmDialogHandlerTree
                )
        );
    }
}
