/*
 * Base for actions that paste clipboard content into a molecule project. setContext stores the
 * target project, the Transferable and the chosen DataFlavor in protected fields for subclasses to
 * read, and cleanup releases them afterwards. By default the action accepts any type list and
 * appears in neither menu nor toolbar.
 */
package com.zalvevio.api.structure.viewer.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.structure.base.datatypes.Project;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public abstract class AbstractCopyPasteProjectAction extends ClcAction implements
        CopyPasteProjectAction {

    protected Project project;
    protected Transferable transferable;
    protected DataFlavor dataFlavor;
    public static final String ID = "abstract_copy_paste_project_action";

    private static final long serialVersionUID = 1L;

    @Override
    public void setContext(Project project, Transferable transferable, DataFlavor dataFlavor) {
        this.project = project;
        this.transferable = transferable;
        this.dataFlavor = dataFlavor;
    }

    @Override
    public void cleanup() {
        // Only project and transferable are cleared; dataFlavor keeps its last value until the
        // next setContext call.
        project = null;
        transferable = null;
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        return true;
    }

    @Override
    public boolean isInMenu() {
        return false;
    }

    public boolean isInToolBar() {
        return false;
    }
}
