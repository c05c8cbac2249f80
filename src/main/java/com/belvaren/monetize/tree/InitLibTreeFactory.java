/*
 * Builds a fresh handler tree for library start-up on each call. The pending-transaction check is
 * the root, its only child is the init handler, and the init handler's only branch is the
 * happy-end leaf. No handler in this tree has an error branch.
 */
package com.belvaren.monetize.tree;

import com.belvaren.monetize.core.HandlerLeaf;
import com.belvaren.monetize.core.HandlerTree;
import com.belvaren.monetize.core.HandlerTreeFactory;
import com.belvaren.monetize.handlers.HappyEndHandler;
import com.belvaren.monetize.handlers.init.InitHandler;
import com.belvaren.monetize.handlers.transact.CheckPendingTransactionsHandler;

import java.util.Arrays;

public class InitLibTreeFactory implements HandlerTreeFactory {
    @Override
    public HandlerTree newInstance() {
        InitHandler init = new InitHandler();
        CheckPendingTransactionsHandler restore = new CheckPendingTransactionsHandler();
        HappyEndHandler end = new HappyEndHandler();

        HandlerTree initTree = HandlerLeaf.mkTree(init,
                Arrays.asList(
                        HandlerLeaf.mkLeaf(end)
                )
        );

        return HandlerTree.mkTree(restore, initTree);
    }
}
