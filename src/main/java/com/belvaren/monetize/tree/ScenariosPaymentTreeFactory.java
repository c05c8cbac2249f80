/*
 * Puts a scenario validator above the scenario processing tree. The validator has three slots:
 * error, a direct jump to the payment-branch switch that skips processing, and the processing
 * subtree. That subtree itself ends in error or the same switch.
 */
package com.belvaren.monetize.tree;

import com.belvaren.monetize.core.HandlerLeaf;
import com.belvaren.monetize.core.HandlerTree;
import com.belvaren.monetize.core.HandlerTreeFactory;
import com.belvaren.monetize.handlers.PurchaseErrorHandler;
import com.belvaren.monetize.handlers.scenarios.ScenarioProcessingHandler;
import com.belvaren.monetize.handlers.scenarios.SwitchPaymentBranchHandler;
import com.belvaren.monetize.handlers.scenarios.ValidatorScenarios;

import java.util.Arrays;

public class ScenariosPaymentTreeFactory implements HandlerTreeFactory {
    @Override
    public HandlerTree newInstance() {
        PurchaseErrorHandler error = new PurchaseErrorHandler();
        ScenarioProcessingHandler scenarioProcessing = new ScenarioProcessingHandler();
        // This one switch instance backs two leaves, one under the validator and one under
        // processing.
        SwitchPaymentBranchHandler switchPaymentBranch = new SwitchPaymentBranchHandler();

        ValidatorScenarios validatorScenarios = new ValidatorScenarios();

        HandlerTree scenarioProcessingTree = HandlerTree.mkTree(scenarioProcessing,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(error),
                        HandlerLeaf.mkLeaf(switchPaymentBranch)
                )
        );

        // Order matters here: slot 1 is the direct switch leaf and slot 2 the processing subtree.
        return HandlerTree.mkTree(validatorScenarios,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(error),
                        HandlerLeaf.mkLeaf(switchPaymentBranch),
                        scenarioProcessingTree
                )
        );
    }
}
