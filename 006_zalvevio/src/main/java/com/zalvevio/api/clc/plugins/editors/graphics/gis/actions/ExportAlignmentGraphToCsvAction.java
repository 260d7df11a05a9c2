/*
 * Abstract base for an action whose displayed name is "Export Graph to Comma-separated File". It
 * supplies a fixed class key, version 1 and a null icon, and leaves the export itself to
 * subclasses. The indexer and plot info fields stay null until setInfo fills them, so subclasses
 * must have setInfo called before they use them.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlignmentPlotInfoProviderModel;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.gui.icon.ClcIcon;

public abstract class ExportAlignmentGraphToCsvAction extends DefaultClcAction {


    private static final long serialVersionUID = 552930871982292464L;

    // //////////////////////////////////////////////
    //
    // State
    //
    // //////////////////////////////////////////////

    protected MultiIndexer multiIndexer = null;
    protected AlignmentPlotInfoProviderModel graphInfo = null;

    // //////////////////////////////////////////////
    //
    // API
    //
    // //////////////////////////////////////////////

    public void setInfo(MultiIndexer multiIndexer, AlignmentPlotInfoProviderModel graphInfo) {

        // Stores getConcurrentInstance() of the indexer rather than the indexer itself, so passing
        // a null indexer throws NullPointerException here.
        this.multiIndexer = multiIndexer.getConcurrentInstance();
        this.graphInfo = graphInfo;

    }

    // //////////////////////////////////////////////
    //
    // Overridable members
    //
    // //////////////////////////////////////////////

    @Override
    public double getVersion() {
        return 1;
    }

    @Override
    public String getClassKey() {
        return "ExportAlignmentGraphToCsvAction";
    }

    @Override
    public String getName() {
        return "Export Graph to Comma-separated File";
    }

    @Override
    public ClcIcon createIcon() {
        return null;
    }

}
