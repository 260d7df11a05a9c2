/*
 * Turns the tree editor into a reduced variant without metadata-driven styling. Its factory
 * overrides return layout models in which node, background, label and branch colouring from
 * metadata are switched off, the metadata layout side panel is never added, and the node popup
 * menu drops sequence extraction, node alignment and metadata assignment. A metadata layout state
 * that is loaded is stored as it is and handed back unchanged when saved.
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

public class FreeTreeEditor extends TreeEditor {

	public static final String PLUGIN_GROUP = "free";
	
	@Override
	public String getClcHelpId() {
		return "Tree_Settings";
	}
	
	@Override
	protected TreeMetadataLayoutModel newMetadataLayoutModel() {
		return new TreeMetadataLayoutModel(this) {	
			/**
			 * Contains the loaded model, if anything is loaded
			 */
			private State loadedModel = null;
		
			@Override
			protected void loadModel(State model) {
				// The incoming state is only stored, with no call to the superclass, so its
				// settings are not applied to the view.
				loadedModel = model;
			}
			
			@Override
			protected State saveModel() {
				// With nothing loaded, the superclass builds the state; otherwise the stored state
				// is returned unchanged, so saving gives back exactly what was loaded.
				if (loadedModel == null) {
					return super.saveModel();
				} else {
					return loadedModel;
				}
			}
		};
	}

	@Override
	protected NodeLayoutModel newNodeLayoutModel(TreeEditorIF treeEditor, PhyloTree tree) {
		return new NodeLayoutModel(treeEditor, tree) {
			@Override
			public boolean getNodeFixedColor() {
				// Nodes always use a fixed colour, take no colour, background or label from
				// metadata, and are annotated by name.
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
	protected BranchLayoutModel newBranchLayoutModel(TreeEditorIF treeEditor) {
		return new BranchLayoutModel(treeEditor) {
			@Override
			public boolean getColorFromMeta() {
				// Branch colours never come from metadata, so no metadata category is reported for
				// them either.
				return false;
			}
			
			@Override
			public String getColorMetaCat() {
				return null;
			}
		};
	}
	
	@Override
	protected void maybeAddSidePanelView(SidePanelView sidePanelView) {
		// Every side panel except the metadata layout view goes through the normal adding logic.
		if (!(sidePanelView instanceof MetadataLayoutView)) {
			super.maybeAddSidePanelView(sidePanelView);
		}
	}
	
	@Override
	protected NodeListener newNodeListener() {
	    return new FreeTreeEditorNodeListener();
	}
	
	private class FreeTreeEditorNodeListener extends TreeEditorNodeListener {

        @Override
        protected void addToMenu(JPopupMenu menu, Action action) {
            // Extraction and alignment actions are dropped by their type, while metadata
            // assignment is recognised only by the exact name "Assign Metadata"; every other
            // action reaches the menu through the superclass.
            if (action instanceof ExtractSequenceListAction || action instanceof AlignNodesAction) {
                // Nothing
            } else {
                if (action instanceof ClcAction) {
                    ClcAction ca = (ClcAction) action;
                    if (ca.getName().equals("Assign Metadata")) {
                        // Nothing
                    } else {
                        super.addToMenu(menu, action);
                    }
                } else { 
                    super.addToMenu(menu, action);
                }
            }
        }
	};
}
