/*
 * Links each Handler to its child subtrees to form the processing tree. Static helpers build
 * nodes, choose a HandlerTreeFactory class for a payment method or for scenarios, and instantiate
 * it.
 */
package com.belvaren.monetize.core;

import com.belvaren.monetize.tree.McPaymentTreeFactory;
import com.belvaren.monetize.tree.ScenariosPaymentTreeFactory;
import com.belvaren.monetize.tree.SmsPaymentTreeFactory;
import com.belvaren.monetize.util.Utils;

import java.util.Arrays;
import java.util.List;

public class HandlerTree {
    private final Handler handler;
    private final List<HandlerTree> branches;

    public HandlerTree(Handler node, List<HandlerTree> branches) {
        this.handler = node;
        this.branches = branches;
    }

    public static HandlerTree mkTree(Handler node, List<HandlerTree> branches) {
        return new  HandlerTree(node,branches);
    }

    public static HandlerTree mkTree(Handler node, HandlerTree oneBranch) {
        // Arrays.asList gives a fixed-size list, so branches cannot later be added to or removed
        // from such a node.
        return new HandlerTree(node, Arrays.asList(oneBranch));
    }

    public boolean isLeafNode() {
        return branches.size() == 0;
    }

    public List<HandlerTree> getBranches() {
        return branches;
    }

    public Handler getHandler() {
        return handler;
    }

    public HandlerType getHandlerType() {
        return getHandler().getHandlerType();
    }

    public static HandlerTree create(Class<? extends HandlerTreeFactory> clazz) {
        HandlerTreeFactory factory = null;
        try {
            // Reflection needs a public no-argument constructor. Any failure is printed and
            // reported through Utils.require, and if execution continues the method returns null.
            factory = clazz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            Utils.require(false, "Cannot instantiate factory class: " + clazz.getSimpleName());
        }
        return factory != null ? factory.newInstance() : null;
    }
    public static Class<? extends HandlerTreeFactory> obtainPayTree(PaymentMethod payMethod) {
        // Only SMS and MCOMMERCE map to a factory and other methods give null; a null payMethod
        // throws NullPointerException from the switch.
        switch (payMethod) {
            case SMS: return SmsPaymentTreeFactory.class;
            case MCOMMERCE: return McPaymentTreeFactory.class;
        }
        return null;
    }
    public static Class<? extends HandlerTreeFactory> obtainPayTree() {
        return ScenariosPaymentTreeFactory.class;
    }
}
