/*
 * Makes a linear nucleotide sequence circular. The action is registered in the sequence and
 * sequence-list name action groups. setContext shows it only for nucleotide sequences and enables
 * it only when the sequence is linear and checkStickyEnds accepts its single-stranded ends.
 * execute then double-strands the 5' overhang, deletes the 3' overhang, clears the linear flag and
 * adds a history entry, all in one undo block. Both methods find the two ends with the same scan
 * over single-stranded features.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.StrandTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Iterator;

public class MakeSequenceCircularAction extends AbstractSequenceTypeNameAction {

    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 1217909830120223664L;

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        manager.getActionManager().findActionGroup("SequenceTypeNameActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("SequenceListNameActionGroup").addAction(this);
    }

    @Override
    public void setContext(SequenceTypeEditor editor, Sequence data) {
        super.setContext(editor, data);
        setVisible(data instanceof NucleotideSequence);
        setEnabled(data.isLinear());
        if (!isEnabled()) {
            putValue(SHORT_DESCRIPTION, "Sequence is already circular");
            return;
        }
        // When the sticky-end check fails, it has already set its own tooltip and disabled the
        // action.
        if (!checkStickyEnds()) {
            return;
        }
        // Clears any tooltip left over from an earlier context once every check has passed.
        putValue(SHORT_DESCRIPTION, "");
    }

    /**
     * Returns true when there are no overhangs at either end, or when the two are compatible. A
     * single-stranded feature whose first interval starts at 0 counts as the 5' end, and one whose
     * first interval ends at the sequence length counts as the 3' end; if several match, the last
     * one seen wins. It fails when only one end has an overhang, when both lie on the same strand,
     * or when the 5' symbols differ from the reverse complement of the 3' symbols.
     */
    protected boolean checkStickyEnds() {
        Iterator<Feature> i = sequence.getFeatureIterator(FeatureTypes.SINGLE_STRANDED, 0, sequence.getLength());
        Region s5Prime = null;
        Region s3Prime = null;
        while (i.hasNext()) {
            Feature f = i.next();
            if (f.getRegion().getIntervalAt(0).getFirstPos().getMin() == 0) s5Prime = f.getRegion();
            if (f.getRegion().getIntervalAt(0).getLastPos().getMax() == sequence.getLength()) s3Prime = f.getRegion();
        }
        if (s5Prime == null & s3Prime == null) return true; // No sticky ends
        if (s5Prime != null & s3Prime == null || s5Prime == null & s3Prime != null) {
            putValue(SHORT_DESCRIPTION, "Sequence has only one sticky end which is incompatible with circularization");
            setEnabled(false);
            return false;
        } else if (s5Prime != null & s3Prime != null) {
            if (s5Prime.getStrand().equals(s3Prime.getStrand())) {
                putValue(SHORT_DESCRIPTION, "Sequence has both sticky ends on the same strand which is incompatible with circularization");
                setEnabled(false);
                return false;
            }
            byte[] s5 = sequence.getSymbols(s5Prime);
            // The returned value is ignored, so synonyms are resolved in the arrays themselves
            // before comparing.
            AlphabetTools.getDnaAlphabet().resolveSynonyms(s5);
            byte[] s3 = sequence.getSymbols(s3Prime);
            AlphabetTools.getDnaAlphabet().resolveSynonyms(s3);
            // For example, a 5' end of AATT and a 3' end of AATT match, since the reverse
            // complement of AATT is AATT.
            AlphabetTools.reverseComplement(s3, AlphabetTools.getDnaAlphabet());
            if (!Arrays.equals(s5, s3)) {
                putValue(SHORT_DESCRIPTION, "Sticky ends are incompatible");
                setEnabled(false);
                return false;
            }
        }
        return true;
    }

    @Override
    public int getPreferredMenuLocation() {
        // Orders the menu entries, placing this before Make Sequence Linear (50) and Move Starting
        // Point (52).
        return 48;
    }

    /**
     * The sticky-end checks are not repeated here; they only decide whether the action is enabled.
     */
    protected void execute(ActionEvent actionEvent) throws PersistenceException {
        if (!PermissionToolsUi.seekPermission(sequence, Permissions.SEQUENCE_CHANGE_CIRCULARITY, sequence,
                manager.getCurrentMainFrame()))
            return;

        // Overhang edits, the circular flag and the history entry are undone together as one step.
        sequence.startUndoAndEventBlock("make sequence circular");
        Iterator<Feature> i = sequence.getFeatureIterator(FeatureTypes.SINGLE_STRANDED, 0, sequence.getLength());
        Region s5Prime = null;
        Region s3Prime = null;
        while (i.hasNext()) {
            Feature f = i.next();
            if (f.getRegion().getIntervalAt(0).getFirstPos().getMin() == 0) s5Prime = f.getRegion();
            if (f.getRegion().getIntervalAt(0).getLastPos().getMax() == sequence.getLength()) s3Prime = f.getRegion();
        }
        // If there were any, remove them, getting rid of the 3' overhang,
        // and double-stranding the 5'
        try {
            if (s5Prime != null) StrandTools.makeDoubleStranded(sequence, s5Prime);
        } catch (PersistenceException e) {
            throw e;
        }
        try {
            // Removes the 3' overhang from its first position up to the sequence end, for example
            // residues 96 to 100 of a 100-residue sequence.
            if (s3Prime != null) sequence.deleteSymbols(s3Prime.getIntervalAt(0).getFirstPos().getMin(), s3Prime.getIntervalAt(0).getLastPos().getMax());
        } catch (PersistenceException e) {
            throw e;
        }

        // The flag is cleared only after both ends have been trimmed.
        sequence.setLinear(false);
        HistoryEntry entry = new HistoryEntry("Sequence made circular", manager);
        sequence.addHistory(entry);

        sequence.endUndoAndEventBlock();
    }

    @Override
    public String getName() {
        return "Make Sequence Circular";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "MakeSequenceCircularAction";
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("editoractions/make_sequence_circular");
    }
}
