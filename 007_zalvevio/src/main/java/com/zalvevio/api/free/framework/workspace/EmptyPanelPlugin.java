/*
 * Plugin contract for the component shown in an empty editor area. It provides defaults of
 * priority 0 and version 1.0, and uses the class key as the name.
 */
package com.zalvevio.api.free.framework.workspace;

import com.zalvevio.api.free.workbench.ClcWorkbenchPlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.swing.JComponent;

/**
 * EmptyPanelPlugin creates the empty panel displayed in the editor area
 */
public interface EmptyPanelPlugin extends ClcWorkbenchPlugin {
    void init(WorkbenchManager manager);

    JComponent createEmptyPanel();

    default int getPriority() {
        return 0;
    }

    default double getVersion() {
        return 1.0;
    }

    @Override
    default String getName() {
        // Implementers only need to supply getClassKey to get a name.
        return getClassKey();
    }

}
