/*
 * Builds a new two-step tree on each call. The pay-method selection is the root, with an error
 * leaf first and the pay-without-SIM subtree second. That subtree ends in an error leaf or the
 * happy end.
 */
package com.belvaren.monetize.tree;

import com.belvaren.monetize.core.HandlerLeaf;
import com.belvaren.monetize.core.HandlerTree;
import com.belvaren.monetize.core.HandlerTreeFactory;
import com.belvaren.monetize.handlers.HappyEndHandler;
import com.belvaren.monetize.handlers.PurchaseErrorHandler;
import com.belvaren.monetize.handlers.reservation.PayWithoutSimCardHandler;
import com.belvaren.monetize.handlers.scenarios.SelectPayMethodHandler;

import java.util.Arrays;

/**
 * Flow used when there is no SIM card. Payment without a SIM card ends in error or the happy end.
 */
public class NoSimPaymentTreeFactory implements HandlerTreeFactory {
    @Override
    public HandlerTree newInstance() {
        SelectPayMethodHandler selectPayMethod = new SelectPayMethodHandler();
        PurchaseErrorHandler error = new PurchaseErrorHandler();
        PayWithoutSimCardHandler payWithoutSimCard = new PayWithoutSimCardHandler();
        HappyEndHandler end = new HappyEndHandler();

        // The same error handler instance backs this leaf and the root's error leaf.
        HandlerTree payWithoutSimCardTree = HandlerTree.mkTree(payWithoutSimCard,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(error),
                        HandlerLeaf.mkLeaf(end)
                )
        );

        // No SIM check or SMS step sits between method selection and payment without a SIM card.
        return HandlerTree.mkTree(selectPayMethod,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(error),
                        payWithoutSimCardTree)
        );
    }
}
