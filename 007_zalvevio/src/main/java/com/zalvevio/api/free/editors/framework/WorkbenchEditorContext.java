/*
 * Implements EditorContext for editors running inside the workbench by forwarding nearly every
 * call to the WorkbenchManager or one of its sub-managers (action, editor, preference, workspace
 * manager and main frame). The only state held is the manager and the workspace passed at
 * construction. getWorkspace returns that stored workspace, while getContextActionGroup,
 * isCurrentObjectsContainer and getFrame(Editor) look up the current workspace from the workspace
 * manager on every call, so the two can differ if the current workspace changes.
 */
package com.zalvevio.api.free.editors.framework;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelContext;
import com.zalvevio.api.free.editors.framework.sidepanel.WorkbenchSidePanelContext;
import com.zalvevio.api.free.framework.preferences.PreferenceManager;
import com.zalvevio.api.free.framework.preferences.PreferenceSubscriber;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.workbench.RecentItemsManager;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.help.HelpBroker;
import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * Package-private, so only code in this package can create it.
 */
class WorkbenchEditorContext implements EditorContext {

    private final WorkbenchManager manager;
    /**
     * Fixed at construction and returned as is by getWorkspace.
     */
    private final Workspace workspace;

    /**
     * Creates a WorkbenchEditorContext.
     */
    public WorkbenchEditorContext(final WorkbenchManager manager, final Workspace workspace) {
        this.manager = manager;
        this.workspace = workspace;
    }

    @Override
    public WorkbenchManager getManager() {
        return manager;
    }

    @Override
    public HelpBroker getHelpBroker() {
        return manager.getHelpBroker();
    }

    @Override
    public ActionGroup findActionGroup(final String id) {
        return manager.getActionManager().findActionGroup(id);
    }

    @Override
    public void registerCurrentObjectsContainer(final JComponent aComponent, final Editor aEditor) {
        manager.getMainFrame().registerCurrentObjectsContainer(aComponent, aEditor);
    }

    @Override
    public void deRegisterCurrentObjectsContainer(final JComponent aComponent) {
        manager.getMainFrame().deRegisterCurrentObjectsContainer(aComponent);
    }

    @Override
    public void deRegisterCurrentObjectsContainer(final Editor editor) {
        manager.getMainFrame().deRegisterCurrentObjectsContainer(editor);
    }

    @Override
    public void addPreferenceSubscriber(final PreferenceSubscriber subscriber) {
        manager.getPreferenceManager().addPreferenceSubscriber(subscriber);
    }

    @Override
    public void removePreferenceSubscriber(final PreferenceSubscriber subscriber) {
        manager.getPreferenceManager().removePreferenceSubscriber(subscriber);
    }

    @Override
    public ActionGroup getContextActionGroup() {
        // Only the editor area is null-checked; the current workspace and its view are expected to
        // exist, and the method returns null when there is no editor area.
        final EditorArea ea = manager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().getEditorArea();
        if (ea != null) {
            return ea.getContextActionGroup();
        }
        return null;
    }

    @Override
    public void updateClipBoardActions() {
        manager.getActionManager().updateClipBoardActions();
    }

    @Override
    public void logAction(final String message) {
        manager.getActionManager().logAction(message);
    }

    @Override
    public void addEditorListener(final EditorListener listener) {
        manager.getEditorManager().addEditorListener(listener);
    }

    @Override
    public void removeEditorListener(final EditorListener listener) {
        manager.getEditorManager().removeEditorListener(listener);
    }

    @Override
    public void clearMessage(final Object owner) {
        manager.getMainFrame().clearPostedInformation(owner);
    }

    @Override
    public void postMessage(final String message, final Object owner) {
        manager.getMainFrame().postInformation(message, owner);
    }

    @Override
    public Workspace getWorkspace() {
        return workspace;
    }

    public ActionManager getActionManager() {
        return manager.getActionManager();
    }

    public EditorManager getEditorManager() {
        return manager.getEditorManager();
    }

    @Override
    public boolean isCurrentObjectsContainer(final Editor aComponent) {
        // Compares by reference, so an equal but different editor instance does not count as the
        // current container.
        return aComponent == manager.getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().getCurrentContainer();
    }

    @Override
    public boolean isCurrentEditor(final Editor aEditor) {
        return aEditor == manager.getEditorManager().getCurrentEditor();
    }

    @Override
    public JFrame getFrame() {
        return manager.getCurrentMainFrame();
    }

    @Override
    public JFrame getFrame(final Editor editor) {
        // Falls back to the workbench main frame when the current workspace has no editor area for
        // this editor.
        final EditorArea editorAreaForEditor = manager.getWorkspaceManager().getCurrentWorkspace().getEditorAreaForEditor(editor);
        return editorAreaForEditor == null ? getFrame() : editorAreaForEditor.getFrame();
    }

    public PreferenceManager getPreferenceManager() {
        return manager.getPreferenceManager();
    }

    public int getUndoLimit() {
        return manager.getUndoLimit();
    }

    @Override
    public boolean applyDefaultSettings() {
        // Defaults are applied only once the workbench has finished launching; during launch this
        // returns false.
        return !manager.isLaunching();
    }

    public RecentItemsManager getRecentItemsManager() {
        return manager.getRecentItemsManager();
    }

    @Override
    public GuiExceptionHandler getExceptionHandler(final Exception ex) {
        // The handler is looked up by the exception's runtime class and cast to
        // GuiExceptionHandler.
        return (GuiExceptionHandler) manager.getExceptionHandlerRegister().getHandler(ex.getClass());
    }

    @Override
    public boolean showSidePanel() {
        return manager.getEditorManager().getShowDefaultSidePanel();
    }

    /**
     * Works in three passes over the same array: register the objects' classes with the editor
     * manager, give each object the workbench undo limit, then record each one as a recent item
     * for an editor. For two objects of types A and B, registerUsage receives [A.class, B.class]
     * in that order.
     */
    @Override
    public void registerUsage(final Editor ed, final ClcObject[] clcObjs) {
        // The classes array is parallel to clcObjs, so index i holds the runtime class of
        // clcObjs[i].
        final Class<?>[] classes = new Class[clcObjs.length];
        for (int i = 0; i < classes.length; i++) {
            classes[i] = clcObjs[i].getClass();
        }
        manager.getEditorManager().registerUsage(ed, classes);
        for (int i = 0; i < clcObjs.length; i++) {
            final ClcObject obj = clcObjs[i];
            obj.setUndoLimit(manager.getUndoLimit());
        }
        RecentItemsManager recentItemsManager = manager.getRecentItemsManager();
        // Recent items are recorded only when the workbench has a recent items manager; the
        // earlier steps run either way.
        if (recentItemsManager != null) {
            for (ClcObject clcObject : clcObjs) {
                recentItemsManager.insertStructure(clcObject, RecentItemsManager.ItemUser.EDITOR);
            }
        }
    }

    @Override
    public State getDefaultSettings(final Editor ed) {
        // Resolves the editor's default settings name first, then takes that child from the
        // settings map kept for the editor's class key.
        return manager.getEditorManager().getSettingsMapForEditorType(ed.getClassKey()).getChild(getDefaultSettingsName(ed));
    }

    @Override
    public String getDefaultSettingsName(final Editor ed) {
        return manager.getEditorManager().getDefaultSettingForEditor(ed.getClassKey());
    }

    @Override
    public SidePanelContext createSidePanelContext(final Editor editor) {
        // Builds a new side panel context on every call rather than reusing one.
        return new WorkbenchSidePanelContext(editor);
    }
}
