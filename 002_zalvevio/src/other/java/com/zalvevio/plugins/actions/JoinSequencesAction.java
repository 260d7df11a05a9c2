/*
 * Adds a "Join Sequences" action to the sequence-analysis group that starts the join-sequences
 * algorithm from the free algorithm factory. Its restrictor accepts sequences and sequence lists,
 * with additions limited to a unique type by the UNIQUE_TYPE constraint. A candidate is rejected
 * with a warning when the selection would hold more than 1000 sequences or more than
 * Integer.MAX_VALUE residues in total. The selection is only accepted as complete once it holds at
 * least two sequences. userState is only stored and returned through its getter and setter in this
 * class.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithms.framework.AlgorithmAction;
import com.zalvevio.api.free.algorithms.framework.GuiAlgorithm;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.AlgorithmFactory;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.text.NumberFormat;

import javax.swing.JComponent;

public class JoinSequencesAction extends AlgorithmAction
{
    private static final long serialVersionUID = -5961025376398067782L;
    private Serializable userState;
    public static final String CLASS_KEY = "free.JoinSequencesAction";
    public static final String PLUGIN_GROUP = "free";

    public JoinSequencesAction()
    {
        super();
    }

    // <editor-fold defaultstate="collapsed" desc="init(...)">
    public void init(WorkbenchManager workbenchManager)
    {
        super.init(workbenchManager);
        // The manager field is assigned again after the superclass init, before createAlgorithm
        // reads it.
        this.manager = workbenchManager;
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_J));
        // The group lookup may return null, and the action is then left out of any menu group.
        ActionGroup group = workbenchManager.getActionManager().findActionGroup(PublicActionGroupKeys.SEQUENCE_ANALYSIS_ACTIONGROUP_KEY);
        if (group != null)
        {
            group.addAction(this);
        }
    }

    // </editor-fold>
    @Override
    public boolean appliesTo(Class<?>[] classes)
    {
        return true;
    }

    public String getName()
    {
        return "Join Sequences";
    }

    public String getToolTip()
    {
        return "Join multiple sequences into one new sequence";
    }

    protected MultiSelectRestrictor createRestrictor(final AlgorithmState warningReceptor)
    {
        // allowAddWhen is applied to the restrictor built here, adding the unique-type constraint
        // on top of the class list and the checks below.
        return (new MultiSelectClassRestrictor(new Class[]{Sequence.class, SequenceList.class}, "Select sequences of same type")
        {
            public boolean canAddObject(ClcObject[] all, ClcObject o)
            {

                // Only objects that pass the superclass class check are counted; everything else
                // drops to the final return false.
                if (super.canAddObject(all, o))
                {
                    // The count covers the candidate plus all selected objects, with lists
                    // contributing their sequences.
                    long seqCount = SequenceTools.getSequenceCount(SequenceType.ALL, o, all);
                    // Exactly 1000 sequences are allowed, and 1001 is rejected.
                    if (1000 < seqCount)
                    {
                        showAddingWarning(warningReceptor, "The total number of sequence is too large: " + seqCount);
                        return false;
                    }
                    // The total length is a long, so sums beyond int range can still be compared
                    // below.
                    long seqLength = SequenceTools.getSequenceLength(SequenceType.ALL, o, all);

                    // Totals above Integer.MAX_VALUE, which is 2147483647, are refused. For
                    // example, two sequences of 1500000000 residues give 3000000000 and are
                    // rejected.
                    if (Integer.MAX_VALUE < seqLength)
                    {
                        // The length is formatted with the default locale's integer format, so
                        // large totals show with digit grouping.
                        showAddingWarning(warningReceptor, "The total length of the sequences is too large: " + NumberFormat.getIntegerInstance().format(seqLength));
                        return false;
                    }
                    else
                    {
                        return true;
                    }

                }
                return false;
            }

            public boolean verifySelection(ClcObject[] list)
            {
                // At least two sequences are needed in total. A single list holding three
                // sequences passes, but one lone sequence does not.
                return 2 <= SequenceTools.getSequenceCount(SequenceType.ALL, (Object[]) list);
            }
        }).allowAddWhen(SelectionAddConstraint.UNIQUE_TYPE);


    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return CLASS_KEY;
    }

    public int getPreferredMenuLocation()
    {
        return 30;
    }

    public boolean isInToolBar()
    {
        return false;
    }

    public boolean isInMenu()
    {
        return true;
    }

    public JComponent getToolbarComponent()
    {
        return null;
    }

    public ClcIcon createIcon()
    {
        return new DefaultClcIcon("actions/joinsequences");
    }

    public Serializable getUserState()
    {
        return userState;
    }

    public void setUserState(Serializable userState)
    {
        this.userState = userState;
    }

    @Override
    protected GuiAlgorithm createAlgorithm()
    {
        // Uses the manager field set in init, so init must run before this is called.
        return AlgorithmFactory.getInstance().getFreeAlgorithmFactory().createJoinSequencesAlgorithm(manager);
    }

    @Override
    protected String getHelpPropertyID()
    {
        return "JoinSequencesAction";
    }

    @Override
    protected void setupEditor(Editor editor)
    {
    }

    @Override
    protected String getNotModifiedMessage(ClcObject clcObject)
    {
        // Returns null rather than a message whatever object is passed.
        return null;
    }
}
