/*
 * Sets an alignment fixpoint on the selected range and then makes fixpoint features visible. The
 * fixpoint goes on each selected sequence of an alignment, or on the single sequence being edited.
 * init adds the action to three selection edit groups. setContext enables it only for a selection
 * of exactly one interval, and records whether the editor is the default one, which decides menu
 * visibility. execute asks for permission to change features, writes the fixpoints through
 * FixPointTools and adjusts the editor's feature display models.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPointTools;

import java.awt.event.ActionEvent;
import java.util.Iterator;

public class AlignmentFixPointAction extends AbstractSequenceTypeFeatureAction {



    @Override
    public void init(WorkbenchManager manager) {
        // After the standard setup, the same instance is added to the sequence, alignment and
        // sequence list selection edit groups, each looked up by name.
        super.init(manager);
        manager.getActionManager().findActionGroup("SequenceSelectionEditActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("AlignmentSelectionEditActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("SequenceListSelectionEditActionGroup").addAction(this);
    }

    @Override
    public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo) {
        super.setContext(editor, sequence, featureInfo);
        // Kept for isInMenu, so the action is listed in menus only in the default editor.
        defaultEditor = editor.isDefaultEditor();
        Region region = featureInfo.region;
        if (region == null) {
            putValue(SHORT_DESCRIPTION, "Cannot set fixpoint to empty selection");
            setEnabled(false);
            return;
        }
        // An empty region is rejected, and so is a region of two or more intervals. Only a single
        // interval gives a fixpoint with one start and one end.
        Iterator intervalIterator = region.getIntervalIterator();
        if (!intervalIterator.hasNext()) {
            putValue(SHORT_DESCRIPTION, "Cannot set fixpoint to empty selection");
            setEnabled(false);
        } else {
            intervalIterator.next();
            if (intervalIterator.hasNext()) {
                putValue(SHORT_DESCRIPTION, "Cannot set fixpoint to complex selection");
                setEnabled(false);
                return;
            }
            putValue(SHORT_DESCRIPTION, null);
            setEnabled(true);
        }
    }

    @Override
    public boolean isInMenu() {
        return defaultEditor;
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
        if (PermissionToolsUi.seekPermission(sequence, Permissions.SEQUENCE_CHANGE_FEATURES, sequence, manager.getCurrentMainFrame())) {

            ClcObject[] objects = editor.getEditingObjects(false);
            // Only the first editing object is checked. When it is an alignment, the selected
            // range is in alignment coordinates and has to be converted for each sequence.
            if (objects.length > 0 && objects[0] instanceof Alignment) {
                Alignment alignment = (Alignment) objects[0];
                AlignmentSelection selection = alignment.getSelection();
                // The per-sequence changes run inside a no-child-histories block and an
                // undo-and-event block. The first block is closed before the single history entry
                // is added to the alignment, and the undo block is closed last.
                alignment.startNoChildHistoriesBlock();
                alignment.startUndoAndEventBlock("add alignment fixpoint");
                for (int i = 0; i < alignment.getSequenceCount(); i++) {
                    if (selection.isSequenceSelected(i)) {
                        AlignmentSequenceIndexer indexer = new AlignmentSequenceIndexer(alignment, i);
                        // Each selected row gets its own indexer, because converting alignment
                        // columns to sequence positions depends on that row.
                        Region seqRegion = RegionTools.convertFromAlignmentCoordinates(featureInfo.region, indexer);
                        // The fixpoint runs from the minimum of the first converted position to
                        // the maximum of the last.
                        FixPointTools.addFixPoint(alignment.getSequence(i), seqRegion.getFirstPos().getMin(), seqRegion.getLastPos().getMax(), getManager());
                    }
                }
                alignment.endNoChildHistoriesBlock();

                alignment.addHistory(FixPointTools.createFixPointHistoryEntry(featureInfo.region, getManager()));
                alignment.endUndoAndEventBlock();
            } else {
                // For a plain sequence, the selected region is used unchanged.
                Region region = featureInfo.region;
                FixPointTools.addFixPoint(sequence, region.getFirstPos().getMin(), region.getLastPos().getMax(), getManager());
            }
            // When features are hidden, every type is switched off first. Turning features on
            // below then shows only fixpoints instead of every type at once.
            if (!editor.getFeatureLayoutModel().showFeatures()) {

                String[] types = editor.getFeatureShowModel().getTypes();
                for (int i = 0; i < types.length; i++) {
                    editor.getFeatureShowModel().setShouldShow(types[i], false);
                }
            }
            editor.getFeatureLayoutModel().setShowFeatures(true);
            // Once permission is granted, fixpoint features are made visible whatever the display
            // state was before.
            editor.getFeatureShowModel().setShouldShow(FeatureTypes.ALIGNMENT_FIXPOINT, true);
        }
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "AlignmentFixPointAction";
    }

    @Override
    public ClcIcon createIcon() {
        return EmptyIcon.getInstance();
    }


    /**
     * Starts true, so the action appears in menus until setContext reports a non-default editor.
     */
    private boolean defaultEditor = true;
    public static final String PLUGIN_GROUP = "free";

    private static final long serialVersionUID = -6652976596688181918L;
}
