/*
 * Chooses the handler tree that continues the payment, based on the current payment method.
 * MCOMMERCE switches to the tree built by McPaymentTreeFactory, and SMS switches to the one built
 * by SmsPaymentTreeFactory.
 */
package com.belvaren.monetize.handlers.scenarios;

import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerTree;
import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.tree.McPaymentTreeFactory;
import com.belvaren.monetize.tree.SmsPaymentTreeFactory;

public class SwitchPaymentBranchHandler extends Handler {
    @Override
    public HandlerType getHandlerType() {
        return HandlerType.SWITCH_PAYMENT_BRANCH;
    }

    @Override
    public void run() {
        // Other payment methods match no case and leave this run without a tree switch or runner
        // event.
        switch (getPaymentMethod()){
            case MCOMMERCE:
                switchProcessingNodeTree(HandlerTree.create(McPaymentTreeFactory.class));
                break;
            case SMS:
                switchProcessingNodeTree(HandlerTree.create(SmsPaymentTreeFactory.class));
                break;
        }
    }

}
