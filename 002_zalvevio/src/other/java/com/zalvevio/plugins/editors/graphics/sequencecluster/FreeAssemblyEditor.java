/*
 * Default editor, titled "Contig", for a single sequence cluster class that is not BLAST output.
 * It narrows the inherited cluster, indexer and side panel to their assembly types. It caps
 * horizontal zoom at 4.0 and opens at maximum zoom. It maps certain typed keys to inconsistency
 * search, and it merges assembly canvas and selection action groups, looked up by name, with the
 * inherited ones.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AssemblyEditor;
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
import com.zalvevio.plugins.editors.graphics.newsequence.SequenceEditorGuiProvider;

import java.awt.event.KeyEvent;

public class FreeAssemblyEditor extends FreeSequenceClusterEditor implements AssemblyEditor {
	public static final int UNOBFUSCATED = 0;

	public AssemblySidePanelModel getAssemblySidePanelModel() {
		return sidePanelModel;
	}

	public AssemblySequenceCluster getCluster() {
		return (AssemblySequenceCluster) super.getCluster();
	}

	public ConsensusIndexer getMultiIndexer() {
		return (ConsensusIndexer) super.getMultiIndexer();
	}

	protected void initGraphicsEditorInstance(WorkbenchManager manager, ClcObject[] elements, Workspace workspace) {
		super.initGraphicsEditorInstance(manager, elements, workspace);
		// The horizontal zoom-in cap of 4.0 is applied only after the base initialisation has run.
		canvas.setMaxScaleX(4.0);
	}

	public void dispatchKeyEvent(final KeyEvent keyEvent) {
		// Only KEY_TYPED events are intercepted. A '.' or space searches forward for the next
		// inconsistency, a ',' searches backward, and in those cases the event goes no further.
		// Any other key, and every pressed or released event, falls through to the base editor.
		if (keyEvent.getID() == KeyEvent.KEY_TYPED) {
			final char keyChar = keyEvent.getKeyChar();
			if (keyChar == '.' || keyChar == ' ') {
				getAssemblyModel().fireInconsistencySearchForward();
				return;
			} else if (keyChar == ',') {
				getAssemblyModel().fireInconsistencySearchBackward();
				return;
			}
		}
		super.dispatchKeyEvent(keyEvent);
	}

	@Override
	protected AssemblySidePanelModel createSidePanelModel() {
		return new AssemblySidePanelModel("Read layout");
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
		return 1.0;
	}

	public String getClassKey() {
		return "com.zalvevio.plugins.editors.graphics.sequencecluster.AssemblyEditor";
	}

	protected ActionGroup getCanvasActionGroup() {
		// The group found under "AssemblyCanvasActionGroup" is passed first to getCombinedGroup,
		// ahead of the inherited canvas group. The selection group below follows the same pattern.
		return getCombinedGroup(manager.getActionManager().findActionGroup("AssemblyCanvasActionGroup"), super.getCanvasActionGroup());
	}

	protected ActionGroup getSelectionActionGroup() {
		return getCombinedGroup(manager.getActionManager().findActionGroup("AssemblySelectionActionGroup"), super.getSelectionActionGroup());
	}

	public boolean canEdit(Class<?>[] classes) {
		// Null input, an empty array or more than one class is rejected. A single class must be a
		// SequenceCluster subtype that is not also a BlastOutput subtype.
		return classes != null && classes.length == 1 && SequenceCluster.class.isAssignableFrom(classes[0]) && !BlastOutput.class.isAssignableFrom(classes[0]);
	}

	protected EditorGuiProvider createEditorGuiProvider() {
		return new ContigEditorViewSetup(new SequenceEditorGuiProvider(this));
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
