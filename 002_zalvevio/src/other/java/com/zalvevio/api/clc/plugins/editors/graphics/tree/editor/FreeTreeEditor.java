/*
 * Tree editor variant that removes metadata-driven features. The node and branch layout models
 * return fixed answers instead of metadata settings, the metadata side panel view is never added,
 * and some node popup actions are filtered out. The metadata layout model keeps whatever state it
 * is loaded with and returns that state on save.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.AlignNodesAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.ExtractSequenceListAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.BranchLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.MetadataLayoutView;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.NodeLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.TreeMetadataLayoutModel;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import javax.swing.Action;
import javax.swing.JPopupMenu;

/**
 * Tree editor for the free version. It removes functionality related to meta data and
 * presentation.  
 */
public class FreeTreeEditor extends TreeEditor {
	
	public static final String PLUGIN_GROUP = "free";
	
	@Override
	public String getClcHelpId() {
		return "Tree_Settings";
	}
	
	@Override
	protected TreeMetadataLayoutModel newMetadataLayoutModel() {
		// Loading only stores the state and does not apply it. Saving returns that stored state,
		// or the superclass result when nothing was loaded, so a document's metadata layout
		// settings are kept rather than reset.
		return new TreeMetadataLayoutModel(this) {
			private State loadedModel = null;

			@Override
			protected void loadModel(State newModel) {
				loadedModel = newModel;
			}

			@Override
			protected State saveModel() {
				if(loadedModel == null)
					return super.saveModel();
				else
					return loadedModel;
			}
		};
	};
	
	@Override
	protected NodeLayoutModel newNodeLayoutModel(TreeEditorIF teif, PhyloTree tree) {
		// Forces a fixed node colour, takes no colour, background or label from metadata, and
		// annotates nodes by "name".
		return new NodeLayoutModel(teif, tree) {
			@Override
			public boolean getNodeFixedColor() {
				return true;
			}
			@Override
			public String getNodeMetaColor() {
				return null;
			}
			@Override
			public String getBackgroundFromMeta() {
				return null;
			}
			@Override
			public String getLabelFromMeta() {
				return null;
			}
			@Override
			public String getNodeAnnotation() {
				return "name";
			}
		};
	}
	
	@Override
	protected BranchLayoutModel newBranchLayoutModel(TreeEditorIF teif) {
		// Branch colour never comes from metadata, and no metadata category is selected for it.
		return new BranchLayoutModel(teif) {
			@Override
			public boolean getColorFromMeta() {
				return false;
			}
			@Override
			public String getColorMetaCat() {
				return null;
			}
		};
	}

	@Override
	protected void maybeAddSidePanelView(SidePanelView view) {
		// Only MetadataLayoutView instances are dropped; every other view goes through the
		// superclass's normal handling.
		if(!(view instanceof MetadataLayoutView))
			super.maybeAddSidePanelView(view);
	}
	
	@Override
	protected NodeListener newNodeListener() {
		return new FreeTreeEditorNodeListener();
	}
	
	private class FreeTreeEditorNodeListener extends TreeEditorNodeListener {
		@Override
		protected void addToMenu(JPopupMenu menuToUse, Action newAction) {
			// Leaves out sequence-list extraction, node alignment and any ClcAction named exactly
			// "Assign Metadata" (a case-sensitive match). Every other action is added as usual.
			if(!(newAction instanceof ExtractSequenceListAction
					|| newAction instanceof AlignNodesAction
					|| (newAction instanceof ClcAction && ((ClcAction)newAction).getName().equals("Assign Metadata"))))
				super.addToMenu(menuToUse, newAction);
		}
	}
}
