/*
 * Adds a "Shuffle Sequence" action to the sequence-analysis group and, when run, starts the
 * shuffle algorithm that the free algorithm factory builds. Its restrictor accepts sequences and
 * sequence lists but keeps the selection to one kind. Each browsed persistence structure is
 * compared with the first selected object as nucleotide or protein. canAddObject caps the total
 * number of sequences at 100000 and warns about very long single sequences. Help ID, icon, tooltip
 * text and a fixed failure message complete the framework hooks.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithms.framework.AlgorithmAction;
import com.zalvevio.api.free.algorithms.framework.GuiAlgorithm;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.RestrictorHelper;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.AlgorithmFactory;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.KeyEvent;

public class FreeShuffleSequenceAction extends AlgorithmAction
{
    public static final String PLUGIN_GROUP = "free";
    public static final String SHUFFLE_SEQUENCE_KEY = "shuffle_sequence_algoAction";
    private static final long serialVersionUID = 3203511435930057755L;

    public void init(WorkbenchManager workbenchManager)
    {
        super.init(workbenchManager);

        // The group lookup can return null, and in that case the action is initialised but
        // attached to no menu group.
        ActionGroup group = workbenchManager.getActionManager().findActionGroup(PublicActionGroupKeys.SEQUENCE_ANALYSIS_ACTIONGROUP_KEY);
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
        if (group != null)
        {
            group.addAction(this);
        }

    }

    protected GuiAlgorithm createAlgorithm()
    {
        // Uses the manager field the superclass keeps, so this depends on init having run first.
        return AlgorithmFactory.getInstance().getFreeAlgorithmFactory().createShuffleSequenceAlgorithm(this.manager);
    }

    protected MultiSelectRestrictor createRestrictor(final AlgorithmState warningReceptor)
    {
        return new MultiSelectClassRestrictor(new Class[]{Sequence.class, SequenceList.class}, "Select one or more sequences of same type")
        {
            public boolean persistenceStructureSelected(ClcObject[] selection, PersistenceStructure selected)
            {
                // The superclass class check must pass before the type comparison below is made.
                if (!super.persistenceStructureSelected(selection, selected))
                {
                    return false;
                }
                // With nothing selected yet, any structure that passes the class check is allowed,
                // so the first pick decides the type the rest must match.
                if (selection == null || selection.length == 0)
                {
                    return true;
                }
                else
                {
                    // For example, if the first selected object is a NucleotideSequence and the
                    // user browses a ProteinSequenceList, this branch is skipped. The protein
                    // branch then returns false because selection[0] is not protein.
                    if (NucleotideSequence.class.isAssignableFrom(selected.getType()) || NucleotideSequenceList.class.isAssignableFrom(selected.getType()))
                    {
                        return selection[0] instanceof NucleotideSequence || selection[0] instanceof NucleotideSequenceList;
                    }
                    else if (ProteinSequence.class.isAssignableFrom(selected.getType()) || ProteinSequenceList.class.isAssignableFrom(selected.getType()))
                    {
                        return selection[0] instanceof ProteinSequence || selection[0] instanceof ProteinSequenceList;
                    }
                    else
                    {
                        // Once something is selected, structures of any type other than nucleotide
                        // or protein are refused.
                        return false;
                    }
                }

            }

            public boolean canAddObject(ClcObject[] all, ClcObject o)
            {
                // The count includes the candidate and every already-selected object, with lists
                // contributing their member sequences.
                long seqCount = RestrictorHelper.getTotalNumberOfSequences(all, o);
                // The comparison is strict, so a total of exactly 100000 sequences is still
                // allowed.
                if (seqCount > 100000)
                {
                    showAddingWarning(warningReceptor, "Sequences are too large or too many to be shuffled.");
                    return false;
                }

                // A single Sequence returns from inside this block without reaching
                // super.canAddObject. Only other objects, such as lists, go through the superclass
                // check.
                if (o instanceof Sequence)
                {
                    // Over a million residues is only a warning: the object is still accepted, and
                    // both paths return true.
                    if (((Sequence) o).getLength() > 1000000)
                    {
                        showAddingWarning(warningReceptor, "Shuffling the selected sequences may take a long time.");
                        return true;
                    }
                    return true;
                }

                // Objects that are not single sequences, such as sequence lists, fall back to the
                // superclass class check.
                return super.canAddObject(all, o);
            }
        };
    }

    protected String getHelpPropertyID()
    {
        return "ShuffleSequenceAction";
    }

    /**
     * Left empty, so the editor opened for the result gets no extra setup from this action.
     */
    protected void setupEditor(Editor editor)
    {
    }

    protected String getNotModifiedMessage(ClcObject clcObject)
    {
        // The same text is returned whatever object is passed in.
        return "Failed to shuffle sequence";
    }

    //Implemented members
    public String getName()
    {
        return "Shuffle Sequence";
    }

    public String[] getToolTipHtmlParagraphs()
    {
        return new String[]{"Randomize the characters of a sequence, to create a new sequence"};
    }

    public double getVersion()
    {
        return 1.00;
    }

    public String getClassKey()
    {
        return SHUFFLE_SEQUENCE_KEY;
    }

    public int getPreferredMenuLocation()
    {
        return 10;
    }

    public ClcIcon createIcon()
    {
        return new DefaultClcIcon("actions/shuffle");
    }
}
