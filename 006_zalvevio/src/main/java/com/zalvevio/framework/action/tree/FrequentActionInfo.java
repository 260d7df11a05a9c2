/*
 * A serializable record of how heavily an action is used and where it should be placed, keyed by
 * its action key. A preferred position of -1 means no position is set.
 */
package com.zalvevio.framework.action.tree;

import java.io.Serializable;

/**
 * User preference regarding an frequent action (shown in ToolBox action tree or similar)
 */
public class FrequentActionInfo implements Serializable {
    private static final long serialVersionUID = -6119994288179441981L;
    
    public String actionKey;
    public double invocationWeight = 0.0;
    /**
     * Package-private. -1 is the "no position" marker that hasPreferredPosition checks and
     * clearPreferredPosition restores.
     */
    int preferredPosition = -1;

    /**
     * Leaves the key null, the weight at 0.0 and no preferred position.
     */
    public FrequentActionInfo() {
    }

    public FrequentActionInfo(String actionKey, double invocationWeight) {
        this.actionKey = actionKey;
        this.invocationWeight = invocationWeight;
    }

    public String getActionKey() {
        return actionKey;
    }

    public void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }

    public double getInvocationWeight() {
        return invocationWeight;
    }

    public void setInvocationWeight(double invocationWeight) {
        this.invocationWeight = invocationWeight;
    }

    public int getPreferredPosition() {
        return preferredPosition;
    }

    public void setPreferredPosition(int preferredPosition) {
        this.preferredPosition = preferredPosition;
    }

    public void clearPreferredPosition() {
        this.preferredPosition = -1;
    }

    public boolean hasPreferredPosition() {
        return preferredPosition != -1;
    }

    @Override
    public String toString() {
        // For example, key "a" with weight 2.5 and no position prints as [a, 2.5, -1].
        return "[" + actionKey + ", " + invocationWeight + ", " + preferredPosition + "]";
    }
    
}
