/*
 * Side-panel model for the table of contents, with the id "TableOfContents"; it keeps no settings,
 * so loading ignores its State and saving returns an empty one.
 */
package com.zalvevio.api.clc.editors.report.toc;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

public class ReportTOCModel extends SidePanelModel {

    public ReportTOCModel() {
        super("Table of Contents");
    }

    public void setToFactory() {
    }

    protected void loadModel(State model) {
    }

    protected State saveModel() {
        return new State();
    }

    @Override
    public String getId() {
        return "TableOfContents";
    }
}
