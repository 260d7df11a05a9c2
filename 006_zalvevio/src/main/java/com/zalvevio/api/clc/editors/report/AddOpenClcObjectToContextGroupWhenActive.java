package com.zalvevio.api.clc.editors.report;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

/**
 * This class enables us to use context menus designed for other editors.
 * 
 * On a popup trigger, an action that opens a {@link ClcObject} is added to the context menu.
 * 
 */
@SuppressWarnings("unused")
public abstract class AddOpenClcObjectToContextGroupWhenActive extends MouseInputAdapter {

    /**
     * This action is added to the context group when a popup is triggered.
     * 
     * It opens the {@link ClcObject} returned by {@link #getClcObjectToOpen()}.
     */
    private class OpenClcObjectAction extends DefaultClcAction {

        private static final long serialVersionUID = 1L;

        OpenClcObjectAction() {
        }

        @Override
        public String getName() {
            // Reads the outer instance's name, so the menu text is the name given to the
            // constructor.
            return name;
        }

        @Override
        protected void execute(ActionEvent e) {
            // getClcObjectToOpen is called inside the runnable. The object opened is therefore the
            // one returned when the runnable runs, not at click time.
            BusyWindow.showLater(getManager().getCurrentMainFrame(), "Initializing view...", new Runnable() {
                @Override
                public void run() {
                    getManager().getWorkspaceManager().getCurrentWorkspace()
                            .edit(new ClcObject[] {getClcObjectToOpen()});
                }
            });
        }

    }

    private final String name;
    private final Source<ActionGroup> contextGroupSource;
    private final OpenClcObjectAction openAsTableAction;

    /**
     * True while the open action is in the context group. It keeps a press and a release of the
     * same click from adding the action twice.
     */
    private boolean actionAdded = false;


    /**
     * @param name the name of action that opens the <code>ClcObject</code>
     * @param contextGroupSource a <code>Source</code> of the context menu <code>ActionGroup</code> 
     * @param manager the {@link WorkbenchManager}
     */
    protected AddOpenClcObjectToContextGroupWhenActive(String name, Source<ActionGroup> contextGroupSource, WorkbenchManager manager) {
        this.name = name;
        this.contextGroupSource = contextGroupSource;
        // The action is initialized once, before it can ever be added to a group.
        this.openAsTableAction = new OpenClcObjectAction();
        this.openAsTableAction.init(manager);
    }


    /**
     * Both press and release are checked because, in AWT, isPopupTrigger is set on press on some
     * platforms and on release on others.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        addAction(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        addAction(e);
    }

    /**
     * The action is removed when the mouse leaves, so it does not stay in the shared context
     * group. A later popup trigger adds it again.
     */
    @Override
    public void mouseExited(MouseEvent e) {
        if(actionAdded){
            ActionGroup contextGroup = contextGroupSource.get();
            contextGroup.removeAction(openAsTableAction);
            actionAdded = false;
        }
    }

    protected abstract ClcObject getClcObjectToOpen();


    /**
     * Adds the open action to the context group on a popup trigger, unless it
     * has already been added and not yet removed again.
     * 
     * @param e the mouse event
     */
    private void addAction(MouseEvent e) {
        if(e.isPopupTrigger() && !actionAdded){
            ActionGroup contextGroup = contextGroupSource.get();
            contextGroup.addAction(openAsTableAction);
            actionAdded = true;
        }
    }
}
