/*
 * Builds a one-level tree on each call. Scenario processing is the root, its first slot is an
 * error leaf and its second a leaf holding the payment-branch switch. The switch has no children
 * in this tree.
 */
package com.belvaren.monetize.tree;

import com.belvaren.monetize.core.HandlerLeaf;
import com.belvaren.monetize.core.HandlerTree;
import com.belvaren.monetize.core.HandlerTreeFactory;
import com.belvaren.monetize.handlers.PurchaseErrorHandler;
import com.belvaren.monetize.handlers.scenarios.ScenarioProcessingHandler;
import com.belvaren.monetize.handlers.scenarios.SwitchPaymentBranchHandler;

import java.util.Arrays;

public class ScenarioProcessingTreeFactory implements HandlerTreeFactory {
    @Override
    public HandlerTree newInstance() {
        PurchaseErrorHandler error = new PurchaseErrorHandler();
        ScenarioProcessingHandler scenarioProcessing = new ScenarioProcessingHandler();
        SwitchPaymentBranchHandler switchPaymentBranch = new SwitchPaymentBranchHandler();

        // Same shape as the processing subtree inside ScenariosPaymentTreeFactory, without the
        // validator above it.
        return HandlerTree.mkTree(scenarioProcessing,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(error),
                        HandlerLeaf.mkLeaf(switchPaymentBranch)
                )
        );
    }
}
