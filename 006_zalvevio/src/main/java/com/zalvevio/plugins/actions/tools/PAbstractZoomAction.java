/*
 * Base for menu-only zoom actions in the fit/zoom view group: each subclass supplies a ZoomType
 * and a mnemonic, and this class keeps the enabled state in step with the editor manager. init
 * registers an editor listener that records the current editor and enables the action only when
 * the announced editor reports canZoom for the subclass's type. execute then asks the recorded
 * editor to apply that zoom type. The action starts disabled until a zoom-capable editor is
 * announced.
 */
package com.zalvevio.plugins.actions.tools;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorListenerAdapter;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

abstract class PAbstractZoomAction extends ClcAction {

    // Fields
    private static final long serialVersionUID = -8692077784938271191L;
    private WorkbenchManager manager;
    /**
     * Taken from the editor manager on each current-editor notification, not from the listener
     * argument; execute dereferences it directly.
     */
    private Editor currentEditor;

    // Methods
    public boolean appliesTo(Class<?>[] typeList) {

        // Applicability follows the enabled state kept by the editor listener; the type list is
        // ignored.
        return this.isEnabled();
    }

    protected abstract ZoomType getZoomType();

    /**
     * Mnemonic key used in the menu
     *
     * @return key code of the mnemonic
     */
    protected abstract int getKeyMnemonic();

    public void init(WorkbenchManager manager) {

        super.init(manager);
        this.putValue(AbstractAction.MNEMONIC_KEY, getKeyMnemonic());

        this.manager = manager;
        StaticActionGroupDefinitions.VIEW_FIT_ZOOM_GROUP.addAction(this);

        this.setEnabled(false);
        manager.getEditorManager().addEditorListener(new EditorListenerAdapter() {


            public void currentEditor(Editor editor) {
                currentEditor = manager.getEditorManager().getCurrentEditor();
                if (editor != null) {

                    setEnabled(editor.canZoom(getZoomType()));
                } else {

                    setEnabled(false);
                }
            }
        });
    }

    protected void execute(ActionEvent e) {
        currentEditor.doZoom(getZoomType());
    }

    public boolean isInToolBar() {
        return false;
    }

    public boolean isInMenu() {
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;
    }
 }
