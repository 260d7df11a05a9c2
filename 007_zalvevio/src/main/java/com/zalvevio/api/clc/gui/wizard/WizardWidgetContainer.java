package com.zalvevio.api.clc.gui.wizard;

import javax.swing.JComponent;

public interface WizardWidgetContainer
{

    /**
     * NORMAL keeps the preferred size. The other values fill or expand horizontally, or in both
     * directions.
     */
    public static enum Modifier {
        NORMAL, HORZ_FILL, HORZ_EXPAND, BOTH_EXPAND
    }

    public abstract void add(final JComponent comp, final Modifier mod);

    /**
     * The label is placed with the component, and the modifier applies to the component.
     */
    public abstract void addLabeled(final String label, final JComponent comp, final Modifier mod);

    /**
     * Ends the current element in the row, and starts a new one.
     */
    public abstract void addUnrelated();

    public abstract void increaseIndent();

    public abstract void decreaseIndent();

}
