/*
 * Editor for a single assembly sequence cluster, built on the generic sequence cluster editor.
 * createEditorModel wraps the first given object in a model backed by a cached thread pool, and
 * the editor repaints whenever the match color model fires. Assembly-specific parts are layered on
 * top of the superclass: side panels come through a wrapping GUI provider, and the canvas and
 * selection action groups are combined with the base groups. Typed keys step forward and backward
 * through inconsistencies, and all other key events go to the superclass.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AssemblyEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AssemblyEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblyMatchColorSidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ConsensusIndexer;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.newsequence.FreeBasicEditorGuiProvider;

import java.awt.event.KeyEvent;
import java.util.concurrent.Executors;

public class FreeAssemblyEditor
extends FreeSequenceClusterEditor<AssemblyEditorModel>
implements AssemblyEditor {

    @Override
    public AssemblySidePanelModel getAssemblySidePanelModel() {
        return editorModel.getAssemblyModel();
    }

    @Override
    public AssemblySequenceCluster getCluster() {
        // The cast holds only when the model's cluster is an AssemblySequenceCluster, and canEdit
        // requires that type of the opened object.
        return (AssemblySequenceCluster) editorModel.getCluster();
    }

    @Override
    public ConsensusIndexer getMultiIndexer() {
        return (ConsensusIndexer) super.getMultiIndexer();
    }

    protected AssemblyEditorModel createEditorModel(ClcObject[] models) {
        // Only models[0] is used. canEdit accepts exactly one type, so one object is expected.
        DefaultAssemblyEditorModel assemblyEditorModel = new DefaultAssemblyEditorModel((SequenceCluster)models[0], Executors.newCachedThreadPool());
        AssemblyMatchColorSidePanelModel assemblyColorModel = assemblyEditorModel.getAssemblyColorModel();
        // Any change in the match color model triggers a repaint of the whole editor.
        assemblyColorModel.addListener(() -> FreeAssemblyEditor.this.repaint());
        return assemblyEditorModel;
    }

    protected void initGraphicsEditorInstance(WorkbenchManager manager, ClcObject[] models, Workspace editorWorkspace) {
        super.initGraphicsEditorInstance(manager, models, editorWorkspace);
        // Applied after the superclass initialisation; it caps horizontal zoom at a scale of 4.
        rootNode.setMaxScaleX(4d);
    }

    public void dispatchKeyEvent(KeyEvent event) {
        // Only typed characters are handled here. '.' or space searches forward for the next
        // inconsistency and ',' searches backward, and these keys are consumed without reaching
        // the superclass. Every other event, including presses and releases of the same keys, goes
        // to super.
        if (event.getID() == KeyEvent.KEY_TYPED) {
            char c = event.getKeyChar();
            if (c == '.' || c == ' ') {
                editorModel.getAssemblyModel().fireInconsistencySearchForward();
                return;
            } else if (c == ',') {
                editorModel.getAssemblyModel().fireInconsistencySearchBackward();
                return;
            }
        }
        super.dispatchKeyEvent(event);
    }

    protected AssemblySidePanelModel createAssemblyModel() {
        return new AssemblySidePanelModel();
    }

    public boolean isDefaultEditor() {
        return true;
    }

    public String getSideTitle() {
        return getName();
    }

    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/assembly_editor");
    }

    public String getName() {
        return "Contig";
    }

    public double getVersion() {
        return 1;
    }

    public String getClassKey() {
        return "com.zalvevio.plugins.editors.graphics.sequencecluster.AssemblyEditor";
    }

    protected ActionGroup getCanvasActionGroup() {
        // Combines the named assembly canvas group with the base canvas group. The selection group
        // below is built the same way from its own named group.
        return getCombinedGroup(manager.getActionManager().findActionGroup("AssemblyCanvasActionGroup"), super.getCanvasActionGroup());
    }

    protected ActionGroup getSelectionActionGroup() {
        return getCombinedGroup(manager.getActionManager().findActionGroup("AssemblySelectionActionGroup"), super.getSelectionActionGroup());
    }

    public boolean canEdit(Class<?>[] types) {
        // Accepts only a non-null array holding exactly one type, and that type must be
        // AssemblySequenceCluster or a subtype. A null array, an empty array or more than one type
        // returns false.
        return types != null && types.length == 1 && AssemblySequenceCluster.class.isAssignableFrom(types[0]);
    }

    protected EditorGuiProvider createEditorGuiProvider() {
        // Wraps the basic provider so that the assembly side panels and factory settings are
        // layered over the generic editor GUI.
        return new FreeAssemblyEditorGuiProvider(new FreeBasicEditorGuiProvider(this));
    }

    protected ZoomType getInitialZoom() {
        return ZoomType.ZOOM_MAX;
    }

    public String getClcHelpId() {
        return "assembly_editor";
    }

    public int getPreferredLocation() {
        return 7;
    }
}
