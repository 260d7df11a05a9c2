/*
 * Abstract base for an action that opens a sequence graph from an alignment in a new view, with a
 * fixed name, class key, version 1 and a null icon. setProviders stores the BasicIndexer and
 * SequencePlotInfoProvider as given. Both fields hold null until that call, so subclass code must
 * run after it.
 */
package com.zalvevio.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequencePlotInfoProvider;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.gui.icon.ClcIcon;

public abstract class ExportAlignmentSequenceGraphAction extends DefaultClcAction {

    private static final long serialVersionUID = 6193312686339658535L;

    public static final int UNOBFUSCATED = 0;

    protected BasicIndexer sequenceIndexer;
    protected SequencePlotInfoProvider plotInfoProvider = null;

    public void setProviders( BasicIndexer seqIndexer, SequencePlotInfoProvider plotInfoProvider ) {
        sequenceIndexer = seqIndexer;
        this.plotInfoProvider = plotInfoProvider;
    }

    @Override
    public double getVersion() {
        return 1;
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
