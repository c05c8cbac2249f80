/*
 * Assembles the decision tree for the payment flow through the MC channel. Validation leads to a
 * SIM check; without a SIM the payment goes the pay-without-SIM way, otherwise permissions are
 * checked. Granted permissions reach a switch that picks HTTP, SMS or error, and refused ones fall
 * back to a messenger reservation. Child lists carry no keys, so a subtree's position in its list
 * is all that ties it to an outcome.
 */
package com.belvaren.monetize.tree;

import com.belvaren.monetize.core.HandlerLeaf;
import com.belvaren.monetize.core.HandlerTree;
import com.belvaren.monetize.core.HandlerTreeFactory;
import com.belvaren.monetize.handlers.CheckSimCardHandler;
import com.belvaren.monetize.handlers.HappyEndHandler;
import com.belvaren.monetize.handlers.ProcessingAocHandler;
import com.belvaren.monetize.handlers.PurchaseErrorHandler;
import com.belvaren.monetize.handlers.mc.McChannelSendSmsHandler;
import com.belvaren.monetize.handlers.mc.McHttpHandler;
import com.belvaren.monetize.handlers.mc.McSwitchHttpOrSmsOrError;
import com.belvaren.monetize.handlers.mc.ValidatorMcHandler;
import com.belvaren.monetize.handlers.reservation.CheckPermissionsHandler;
import com.belvaren.monetize.handlers.reservation.MessengerReservationHandler;
import com.belvaren.monetize.handlers.reservation.PayWithoutSimCardHandler;
import com.belvaren.monetize.handlers.transact.TransactionHandler;

import java.util.Arrays;
import java.util.List;

public class McPaymentTreeFactory implements HandlerTreeFactory {
    @Override
    public HandlerTree newInstance() {
        // One instance of each handler per call; error and end are each wrapped in several leaves.
        ValidatorMcHandler valid = new ValidatorMcHandler();
        CheckSimCardHandler checkSim = new CheckSimCardHandler();
        McChannelSendSmsHandler sendMcSms = new McChannelSendSmsHandler();
        ProcessingAocHandler procAOC = new ProcessingAocHandler();
        TransactionHandler transaction = new TransactionHandler();
        McHttpHandler mcHttp = new McHttpHandler();
        McSwitchHttpOrSmsOrError mcSwitch = new McSwitchHttpOrSmsOrError();
        PurchaseErrorHandler error = new PurchaseErrorHandler();
        PayWithoutSimCardHandler payWithoutSimCard = new PayWithoutSimCardHandler();
        CheckPermissionsHandler checkPermissions = new CheckPermissionsHandler();
        MessengerReservationHandler messengerReservation = new MessengerReservationHandler();
        HappyEndHandler end = new HappyEndHandler();


        // The transaction step ends in error in slot 0 or the happy end in slot 1.
        HandlerTree transactionsTree = HandlerLeaf.mkTree(transaction,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(error),
                        HandlerLeaf.mkLeaf(end)
                )
        );

        // Outcomes after the payment starts: error, AOC processing, then transaction processing.
        List<HandlerTree> afterPayInitTreeBranches = Arrays.asList(
                HandlerLeaf.mkLeaf(error),
                HandlerLeaf.mkTree(procAOC,
                        Arrays.asList(
                                HandlerLeaf.mkLeaf(error),
                                HandlerLeaf.mkLeaf(end)
                        )
                ),
                transactionsTree
        );

        // Error, HTTP and SMS in that order. The HTTP and SMS subtrees get the same list object,
        // so both end in the same three outcomes.
        HandlerTree mcSwitchTree = HandlerTree.mkTree(mcSwitch,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(error),
                        HandlerTree.mkTree(mcHttp, afterPayInitTreeBranches),
                        HandlerTree.mkTree(sendMcSms, afterPayInitTreeBranches)
                )
        );

        HandlerTree payWithoutSimCardTree = HandlerTree.mkTree(payWithoutSimCard,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(error),
                        HandlerLeaf.mkLeaf(end)
                )
        );

        HandlerTree messengerReservationTree = HandlerTree.mkTree(messengerReservation,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(error),
                        HandlerLeaf.mkLeaf(end)
                )
        );


        // A refused permission does not end in error but goes to a messenger reservation.
        HandlerTree checkPermissionsTree = HandlerTree.mkTree(checkPermissions,
                Arrays.asList(
                        // ok
                        mcSwitchTree,
                        // cancel
                        messengerReservationTree
                )
        );

        // Unlike the validator and the switch, this list has no error leaf; its first slot is the
        // no-SIM path.
        HandlerTree checkSimTree = HandlerTree.mkTree(checkSim,
                Arrays.asList(
                        // no sim card
                        payWithoutSimCardTree,
                        // ok
                        checkPermissionsTree
                )
        );

        // The validator is the root; its first slot is error and its second the rest of the flow.
        return HandlerTree.mkTree(valid,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(error),
                        // ok
                        checkSimTree
                )
        );
    }
}
