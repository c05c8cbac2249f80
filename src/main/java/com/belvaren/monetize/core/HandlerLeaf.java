/*
 * Builds a tree node with an empty branch list, so isLeafNode reports true for it.
 */
package com.belvaren.monetize.core;

import java.util.LinkedList;

public class HandlerLeaf extends HandlerTree {
    public HandlerLeaf(Handler node) {
        super(node, new LinkedList<HandlerTree>());
    }

    public static HandlerTree mkLeaf(Handler node) {
        return new HandlerLeaf(node);
    }
}
