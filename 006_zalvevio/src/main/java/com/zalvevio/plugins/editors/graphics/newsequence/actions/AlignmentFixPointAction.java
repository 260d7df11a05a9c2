/*
 * Sets an alignment fixpoint on a single-interval selection, either on every selected sequence of
 * an alignment or on one plain sequence. init adds the action to three selection edit action
 * groups. setContext enables the action only for a one-interval selection and shows it in menus
 * only in the default editor. execute asks for permission, adds the fixpoints, and then makes the
 * fixpoint feature type visible.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPointTools;

import javax.swing.Action;
import java.awt.event.ActionEvent;
import java.util.Iterator;

public class AlignmentFixPointAction extends AbstractSequenceTypeFeatureAction {
	private static final long serialVersionUID = -6652976596688181918L;
        public static final String PLUGIN_GROUP = "free";
        
        private boolean shouldShow = true;

        @Override
        public void init(WorkbenchManager manager) {
                super.init(manager);
                manager.getActionManager().findActionGroup("SequenceSelectionEditActionGroup").addAction(this);
                manager.getActionManager().findActionGroup("AlignmentSelectionEditActionGroup").addAction(this);
                manager.getActionManager().findActionGroup("SequenceListSelectionEditActionGroup").addAction(this);
        }
        
        @Override
        public void setContext(SequenceTypeEditor editor, Sequence sequence,
                        FeatureInfo featureInfo) {
                super.setContext(editor, sequence, featureInfo);

                // Decides menu visibility only, through isInMenu; whether the action can run is
                // set separately below.
                shouldShow = editor.isDefaultEditor();

                Region region = featureInfo.region; 
                if (region == null) {
                        putValue(Action.SHORT_DESCRIPTION, "Cannot set fixpoint to empty selection");
                        setEnabled(false);
                        return;
                }
                // The region must have exactly one interval: none gives the empty-selection
                // tooltip and two or more the complex-selection one. execute depends on this when
                // it reads the first and last positions.
                Iterator<Interval> i = region.getIntervalIterator();
                if (!i.hasNext()) {
                        putValue(Action.SHORT_DESCRIPTION, "Cannot set fixpoint to empty selection");
                        setEnabled(false);
                        return;
                }
                i.next();
                if (i.hasNext()) {
                        putValue(Action.SHORT_DESCRIPTION, "Cannot set fixpoint to complex selection");
                        setEnabled(false);
                        return;
                }
                // Clears a tooltip from an earlier disabled context, since the action object is
                // reused.
                putValue(Action.SHORT_DESCRIPTION, null); 

                setEnabled(true); 
        }

        @Override
        public boolean isInMenu() {
                return shouldShow;
        }

        @Override
        public String getName() {
                return "Set Alignment Fixpoint Here";
        }

        @Override
        public int getPreferredMenuLocation() {
                return 80;
        }

        protected void execute(ActionEvent e) throws PersistenceException {
                if(!PermissionToolsUi.seekPermission(sequence, Permissions.SEQUENCE_CHANGE_FEATURES, sequence, manager.getCurrentMainFrame())) {
                        return;
                }
                // When the first editing object is an alignment, fixpoints go on its member
                // sequences. Otherwise they go on the context sequence itself.
                ClcObject[] objects = editor.getEditingObjects(false);
                if (objects.length > 0 && objects[0] instanceof Alignment) {
                        Alignment alignment = (Alignment) objects[0];
                        AlignmentSelection selection = alignment.getSelection(); 

                        // The per-sequence fixpoints form one undo step, and their own histories
                        // are suppressed. A single history entry is then added to the alignment.
                        alignment.startNoChildHistoriesBlock();
                        alignment.startUndoAndEventBlock("add alignment fixpoint"); 
                        for (int i = 0; i < alignment.getSequenceCount(); i++) {
                                if (selection.isSequenceSelected(i)) {
                                        BasicIndexer indexProvider = new AlignmentSequenceIndexer(alignment, i);
                                        // The selection is given in alignment columns. It is
                                        // mapped into each sequence's own positions, so the same
                                        // columns can give different ranges per sequence, for
                                        // example when gaps differ.
                                        Region region = RegionTools.convertFromAlignmentCoordinates(featureInfo.region, indexProvider); 
                                        // The fixpoint spans from the min of the first position to
                                        // the max of the last position of the converted region.
                                        FixPointTools.addFixPoint(alignment.getSequence(i), region.getFirstPos().getMin(), region.getLastPos().getMax(), getManager());
                                }
                        }
                        // The no-history block closes before the alignment's history is added, so
                        // that entry is kept.
                        alignment.endNoChildHistoriesBlock();
                        alignment.addHistory(FixPointTools.getFixPointHistory(featureInfo.region, getManager()));
                        alignment.endUndoAndEventBlock(); 
                } else {
                        Region region = featureInfo.region;
                        FixPointTools.addFixPoint(sequence, region.getFirstPos().getMin(), region.getLastPos().getMax(), getManager());
                }

                SequenceTypeEditorModel editorModel = ((SequenceTypeCanvasRendererContext) editor).getEditorModel();
                // If features were hidden, every type is switched off before features are turned
                // on. Only fixpoints then become visible, not all the other feature types.
                if (!editorModel.getFeatureLayoutModel().showFeatures()) {
                        for (String type : editorModel.getFeatureShowModel().getTypes()) {
                                editorModel.getFeatureShowModel().setShouldShow(type, false);
                        }
                }
                editorModel.getFeatureLayoutModel().setShowFeatures(true);
                editorModel.getFeatureShowModel().setShouldShow(FeatureTypes.ALIGNMENT_FIXPOINT, true);
        }

        @Override
        public double getVersion() {
                return 1.0;
        }

        @Override
        public String getClassKey() {
                return "AlignmentFixPointAction"; //$NON-NLS-1$
        }

        @Override
        public ClcIcon createIcon() {
                // A blank icon is returned instead of null.
                return EmptyIcon.getInstance();
        }
}
