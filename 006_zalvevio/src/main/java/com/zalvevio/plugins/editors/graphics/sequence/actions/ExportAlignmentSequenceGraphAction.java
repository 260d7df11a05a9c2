/*
 * Abstract base for an action named Open Graph in New View, with a fixed version and class key and
 * no icon. It holds an indexer and a plot info provider for subclasses, and setInfo supplies both.
 */
package com.zalvevio.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequencePlotInfoProvider;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.gui.icon.ClcIcon;

/**
 * Opens a new dialog with the currently displayed graph.
 *
 */
public abstract class ExportAlignmentSequenceGraphAction extends DefaultClcAction {
    private static final long serialVersionUID = 6193312686339658535L;
    protected BasicIndexer indexer;
    /**
     * Null until setInfo runs, so subclass code that reads it before that call sees null.
     */
    protected SequencePlotInfoProvider graphInfo = null;

    public void setInfo(BasicIndexer indexer, SequencePlotInfoProvider graphInfo) {
	this.indexer = indexer;
	this.graphInfo = graphInfo;
    }

    @Override
    public double getVersion() {
	return 1.0;
    }

    @Override
    public String getClassKey() {
	return "ExportAlignmentSequenceGraphAction";
    }

    @Override
    public String getName() {
	return "Open Graph in New View";
    }

    @Override
    public ClcIcon createIcon() {
	return null;
    }
}
