/*
 * Shared base for menu actions that apply one kind of zoom to the active editor. Subclasses supply
 * the zoom kind and the mnemonic key. init registers the action in the fit/zoom group, disables it
 * and listens for editor changes. On each change the listener records the current editor and
 * enables the action only if the new editor can perform this zoom; execute then asks the recorded
 * editor to zoom.
 */
package com.zalvevio.plugins.actions.tools;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorListenerAdapter;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Base class for actions performing a zoom of a given type in the current editor.
 *
 */
abstract class PAbstractZoomAction extends ClcAction {


    private static final long serialVersionUID = -8692077784938271191L;
    private WorkbenchManager manager;
    /**
     * Assigned only by the editor listener, and null until the first editor notification arrives.
     */
    private Editor editor;

    public boolean appliesTo(Class<?>[] classes) {
        // Applicability follows the enabled flag, so it is true only after an editor that supports
        // this zoom has become current.
        return isEnabled();
    }

    protected abstract ZoomType getZoomType();

    protected abstract int getMnemonicKey();

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        putValue(Action.MNEMONIC_KEY, new Integer(getMnemonicKey()));
        this.manager = manager;
        StaticActionGroupDefinitions.VIEW_FIT_ZOOM_GROUP.addAction(this);
        // Starts disabled because no editor has been reported yet.
        this.setEnabled(false);
        manager.getEditorManager().addEditorListener(new EditorListenerAdapter() {
            public void currentEditor(Editor e) {
                // The stored editor is read from the editor manager, while enablement below is
                // decided from the argument e.
                editor = PAbstractZoomAction.this.manager.getEditorManager().getCurrentEditor();
                if (e != null) {
                    setEnabled(e.canZoom(getZoomType()));
                } else {
                    setEnabled(false);
                }
            }

        });
    }


    protected void execute(ActionEvent e) {
        editor.doZoom(getZoomType());
    }

    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;
    }
}
