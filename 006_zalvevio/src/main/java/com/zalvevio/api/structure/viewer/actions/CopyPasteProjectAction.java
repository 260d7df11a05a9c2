package com.zalvevio.api.structure.viewer.actions;

import com.zalvevio.api.structure.base.datatypes.Project;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * Call setContext before running the action and cleanup after it.
 */
public interface CopyPasteProjectAction {

    public void setContext( Project project, Transferable transferable, DataFlavor dataFlavor );

    /**
     * Decides from the flavor of the pasted data whether this action is offered.
     */
    public boolean appliesToContext( DataFlavor dataFlavor );

    // Should be called after the action is done to avoid memory leaks.
    public void cleanup();
}
