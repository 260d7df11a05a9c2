package com.zalvevio.api.free.editors.framework.sidepanel;

import com.zalvevio.api.free.gui.theme.TitlePanel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

/**
 * A panel displaying the title of a side panel.
 *
 */
class SidePanelTitlePanel extends TitlePanel {

    private static final long serialVersionUID = 778845427539155072L;

    // -- Constructors ------------------------------------------------

    /**
     * @param title  the title this panel is displaying.
     * @param showCloseOption whether the title panel shows a close option.
     */
    public SidePanelTitlePanel(WorkbenchManager manager, String title, boolean showCloseOption) {
        // Only the title and close option are passed to TitlePanel. setupMouseListening below is
        // overridden with an empty body.
        super(title, showCloseOption);
    }

    // -- Internal Methods --------------------------------------------

    protected void setupMouseListening() {
        // nothing
    }

}
