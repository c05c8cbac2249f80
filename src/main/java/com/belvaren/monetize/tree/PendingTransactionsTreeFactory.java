/*
 * Returns a tree made of a single leaf holding a new PendingTransactionsHandler, so no branches
 * follow it; the class carries @Deprecated.
 */
package com.belvaren.monetize.tree;

import com.belvaren.monetize.core.HandlerLeaf;
import com.belvaren.monetize.core.HandlerTree;
import com.belvaren.monetize.core.HandlerTreeFactory;
import com.belvaren.monetize.handlers.transact.PendingTransactionsHandler;

@Deprecated
public class PendingTransactionsTreeFactory implements HandlerTreeFactory {
    @Override
    public HandlerTree newInstance() {
        return new HandlerLeaf(new PendingTransactionsHandler());
    }
}
