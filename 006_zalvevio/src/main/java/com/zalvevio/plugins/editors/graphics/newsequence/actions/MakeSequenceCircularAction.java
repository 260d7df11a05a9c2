/*
 * Offers a nucleotide-sequence editor action that turns a linear sequence circular, and only
 * allows it when the sticky ends can join. setContext runs each time the editor context changes:
 * it shows the action only for nucleotide sequences and enables it only for linear ones. It then
 * calls sequenceEndsOkay, which can disable the action again and set the tooltip explaining why.
 * execute later finds the same two single-stranded ends, makes the start overhang double-stranded
 * and deletes the end overhang. It then marks the sequence circular, with all of these edits
 * inside a single undo block.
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
import com.zalvevio.plugins.editors.graphics.sequencelist.actions.SequenceListNameActionGroup;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.Action;

public class MakeSequenceCircularAction extends AbstractSequenceTypeNameAction
{
    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 1217909830120223664L;

    public MakeSequenceCircularAction() {
    }

	@Override
	public void init(WorkbenchManager manager)
    {
        super.init(manager);
        // Registering in both groups lets the action appear in the single-sequence editor menu and
        // in the menu for a sequence selected in a list.
        manager.getActionManager().
                findActionGroup("SequenceTypeNameActionGroup").addAction(this);
        manager.getActionManager().
                findActionGroup(SequenceListNameActionGroup.SELECTED_SEQUENCE).addAction(this);
    }

    @Override
	public void setContext(SequenceTypeEditor editor, Sequence sequence)
    {
        super.setContext(editor, sequence);
        // Visibility depends on the sequence type, but enabling depends on the current
        // circularity, so a circular nucleotide sequence still shows the action greyed out.
        setVisible(sequence instanceof NucleotideSequence);
        setEnabled(sequence.isLinear());
        if (!isEnabled())
        {
            putValue(Action.SHORT_DESCRIPTION, "Sequence is already circular");
            return;
        }

        // When the ends check fails, it has already disabled the action and set its own tooltip,
        // so returning here keeps that tooltip from being cleared below.
        if(!sequenceEndsOkay())
        	return;

        // Reaching here means the sequence is linear and its ends are compatible, so any earlier
        // reason text is cleared.
        putValue(Action.SHORT_DESCRIPTION, "");
    }

    /**
     * Scans the single-stranded features to find an overhang at each end. It returns false, after
     * disabling the action and setting the tooltip, when exactly one end is single-stranded, when
     * both overhangs lie on the same strand, or when their bases do not pair.
     */
    protected boolean sequenceEndsOkay()
    {
    	Iterator<Feature> singleStrandsIter = sequence.getFeatureIterator(FeatureTypes.SINGLE_STRANDED, 0, sequence.getLength());

    	Region startSS = null;
    	Region endSS = null;

    	while(singleStrandsIter.hasNext())
    	{
    		Feature feat = singleStrandsIter.next();

	    	// Only the first interval of each feature is tested; a feature touching position 0
	    	// counts as the start overhang, and one whose last position equals the sequence length
	    	// counts as the end overhang. A feature spanning the whole sequence sets both, and
	    	// later matches overwrite earlier ones.
	    	if (feat.getRegion().getIntervalAt(0).getFirstPos().getMin() == 0)
	    		startSS = feat.getRegion();

	    	if (feat.getRegion().getIntervalAt(0).getLastPos().getMax() == sequence.getLength())
	    		endSS = feat.getRegion();
    	}

    	// The non-short-circuit & binds tighter than |, so this is true exactly when one overhang
    	// was found and the other was not, for example start found and end null.
    	if (startSS == null & endSS != null | startSS != null & endSS == null)
    	{
    		putValue(Action.SHORT_DESCRIPTION, "Sequence has only one sticky end which is incompatible with circularization");
            setEnabled(false);
            return false;
    	}

    	if (startSS != null & endSS != null)
    	{
    		// Two overhangs on the same strand cannot anneal, so this case is rejected before the
    		// bases are compared.
    		if (startSS.getStrand().equals(endSS.getStrand()))
    		{
    			putValue(Action.SHORT_DESCRIPTION, "Sequence has both sticky ends on the same strand which is incompatible with circularization");
                setEnabled(false);
                return false;
    		}

    		// Synonyms are resolved on both symbol arrays so that equivalent codes compare as
    		// equal bytes in Arrays.equals.
    		byte[] startSymbols = sequence.getSymbols(startSS);
    		AlphabetTools.getDnaAlphabet().resolveSynonyms(startSymbols);

    		byte[] endSymbols = sequence.getSymbols(endSS);
    		AlphabetTools.getDnaAlphabet().resolveSynonyms(endSymbols);

    		// Reverse complement endSymbols so they can be compared with startSymbols
    		AlphabetTools.reverseComplement(endSymbols, AlphabetTools.getDnaAlphabet());

        	// The arrays must match in both length and content after the end overhang is
        	// reverse-complemented; overhangs of different lengths therefore always fail.
        	boolean stickyEndsCompatible = Arrays.equals(startSymbols, endSymbols);
            if (!stickyEndsCompatible)
            {
                putValue(Action.SHORT_DESCRIPTION, "Sticky ends are incompatible");
                setEnabled(false);
                return false;
            }
    	}

    	return true;
    }

    @Override
	public int getPreferredMenuLocation()
    {
        // Places this action just before the linearize action, which uses 16.
        return 15;
    }

	protected void execute(ActionEvent e) throws PersistenceException
    {
    	// Nothing is changed if the user is not granted permission to change circularity.
    	if(!PermissionToolsUi.seekPermission(
                sequence, Permissions.SEQUENCE_CHANGE_CIRCULARITY,
                sequence, manager.getCurrentMainFrame()))
            return;

    	// Groups the strand change, the deletion, the circular flag and the history entry into one
    	// undoable step that is closed by endUndoAndEventBlock.
    	sequence.startUndoAndEventBlock("make sequence circular");

    	// Repeats the end search from sequenceEndsOkay and relies on setContext having already
    	// disabled the action for incompatible ends.
    	Iterator<Feature> singleStrandsIter = sequence.getFeatureIterator(FeatureTypes.SINGLE_STRANDED, 0, sequence.getLength());

    	Region startSS = null;
    	Region endSS = null;

    	while(singleStrandsIter.hasNext())
    	{
    		Feature feat = singleStrandsIter.next();

	    	if (feat.getRegion().getIntervalAt(0).getFirstPos().getMin() == 0)
	    		startSS = feat.getRegion();

	    	if (feat.getRegion().getIntervalAt(0).getLastPos().getMax() == sequence.getLength())
	    		endSS = feat.getRegion();
    	}

    	// The start overhang is filled in to become double-stranded, and the matching end overhang
    	// is removed so its bases are not duplicated once the ends join.
    	if (startSS != null)
    	{
    		StrandTools.makeDoubleStranded(sequence, startSS);
    	}

    	if (endSS != null)
    		sequence.deleteSymbols(endSS.getIntervalAt(0).getFirstPos().getMin(), endSS.getIntervalAt(0).getLastPos().getMax());

    	// The circular flag is set only after the ends have been trimmed.
    	sequence.setLinear(false);

        HistoryEntry entry = new HistoryEntry("Sequence made circular", manager);
        sequence.addHistory(entry);

        sequence.endUndoAndEventBlock();
    }

    public String getName()
    {
        return "Make Sequence Circular";
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "MakeSequenceCircularAction";
    }

    public ClcIcon createIcon()
    {
        return new DefaultClcIcon("editoractions/make_sequence_circular");
    }
}
