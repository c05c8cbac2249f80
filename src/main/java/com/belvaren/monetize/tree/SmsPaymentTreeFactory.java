/*
 * Assembles the decision tree for payment by outgoing SMS. After validation and a SIM check, a
 * device without a SIM takes the pay-without-SIM path. One with a SIM looks up a tariff, shows a
 * confirmation dialog and checks permissions. Granted permissions lead to sending the SMS, which
 * ends in error, AOC processing or transaction processing; refused ones lead to a messenger
 * reservation. Subtrees are built bottom-up so each can be passed into its parent, and slot order
 * in each list decides which outcome reaches which subtree.
 */
package com.belvaren.monetize.tree;

import com.belvaren.monetize.core.HandlerLeaf;
import com.belvaren.monetize.core.HandlerTree;
import com.belvaren.monetize.core.HandlerTreeFactory;
import com.belvaren.monetize.handlers.CheckSimCardHandler;
import com.belvaren.monetize.handlers.FindTariffHandler;
import com.belvaren.monetize.handlers.HappyEndHandler;
import com.belvaren.monetize.handlers.ProcessingAocHandler;
import com.belvaren.monetize.handlers.PurchaseErrorHandler;
import com.belvaren.monetize.handlers.reservation.CheckPermissionsHandler;
import com.belvaren.monetize.handlers.reservation.MessengerReservationHandler;
import com.belvaren.monetize.handlers.reservation.PayWithoutSimCardHandler;
import com.belvaren.monetize.handlers.sms.ConfirmDialogHandler;
import com.belvaren.monetize.handlers.sms.SmsChannelSendSmsHandler;
import com.belvaren.monetize.handlers.sms.ValidatorSmsHandler;
import com.belvaren.monetize.handlers.transact.TransactionHandler;

import java.util.Arrays;

public class SmsPaymentTreeFactory implements HandlerTreeFactory {
    @Override
    public HandlerTree newInstance() {
        // Fresh handler objects on each call; error and end each back several leaves.
        ConfirmDialogHandler confirm = new ConfirmDialogHandler();
        ValidatorSmsHandler valid = new ValidatorSmsHandler();
        CheckSimCardHandler checkSim = new CheckSimCardHandler();
        FindTariffHandler findTariff = new FindTariffHandler();
        SmsChannelSendSmsHandler sendSms = new SmsChannelSendSmsHandler();
        TransactionHandler procTrans = new TransactionHandler();
        ProcessingAocHandler procAOC = new ProcessingAocHandler();
        PurchaseErrorHandler error = new PurchaseErrorHandler();
        HappyEndHandler end = new HappyEndHandler();
        PayWithoutSimCardHandler payWithoutSimCard = new PayWithoutSimCardHandler();
        CheckPermissionsHandler checkPermissions = new CheckPermissionsHandler();
        MessengerReservationHandler messengerReservation = new MessengerReservationHandler();

        HandlerTree transactTree = HandlerLeaf.mkTree(procTrans,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(error),
                        HandlerLeaf.mkLeaf(end)
                )
        );

        HandlerTree procAOCTree = HandlerLeaf.mkTree(procAOC,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(error),
                        HandlerLeaf.mkLeaf(end)
                )
        );

        // After the SMS goes out: error in slot 0, AOC processing in slot 1, transaction
        // processing in slot 2. Each of the last two ends in error or the happy end.
        HandlerTree sendSmsTree = HandlerTree.mkTree(sendSms,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(error),
                        procAOCTree,
                        transactTree
                )
        );

        HandlerTree messengerReservationTree = HandlerTree.mkTree(messengerReservation,
                Arrays.asList(
                        // cancel
                        HandlerLeaf.mkLeaf(error),
                        // ok
                        HandlerLeaf.mkLeaf(end)
                )
        );

        // A refused permission leads to messenger reservation instead of straight to error.
        HandlerTree checkPermissionsTree = HandlerTree.mkTree(checkPermissions,
                Arrays.asList(
                        // ok
                        sendSmsTree,
                        // cancel
                        messengerReservationTree
                )
        );

        // Slot 0 ends in error and slot 1 moves on to the permission check.
        HandlerTree confirmTree = HandlerTree.mkTree(confirm,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(error),
                        checkPermissionsTree));

        HandlerTree findTariffTree = HandlerTree.mkTree(findTariff,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(error),
                        // ok
                        confirmTree
                )
        );

        HandlerTree payWithoutSimCardTree = HandlerTree.mkTree(payWithoutSimCard,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(error),
                        HandlerLeaf.mkLeaf(end)
                )
        );

        // The first slot is the no-SIM path, not error, matching the SIM check in
        // McPaymentTreeFactory.
        HandlerTree checkSimTree = HandlerTree.mkTree(checkSim,
                Arrays.asList(
                        // no sim card
                        payWithoutSimCardTree,
                        // ok
                        findTariffTree
                )
        );


        // The validator is the root: slot 0 is error and slot 1 the SIM check.
        return HandlerLeaf.mkTree(valid,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(error),
                        // ok
                        checkSimTree
                )
        );
    }
}
