/*
 * Decides whether an object may join a BLAST multi-selection. The superclass limits the accepted
 * classes to sequences, sequence lists and clusters. This class also keeps every item the same
 * protein-or-not kind as the first one, rejects empty sequences and clusters without a main
 * sequence, and warns when the total length passes a limit. All messages go to the warning
 * receptor given at construction.
 */
package com.zalvevio.api.clc.algorithms.blast;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;

import java.util.Iterator;

public class BlastDefaultMultiSelectClassRestrictor extends com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor {

    /**
     * Length limit used by the one-argument constructor. Objects longer than this still pass, but
     * they trigger a warning.
     */
    private static final int DEFAULT_UPPER_LIMIT = 5000000;
    private final int upperLimit;

    private final AlgoAction.WarningReceptor addingWarningReceptor;

    public BlastDefaultMultiSelectClassRestrictor(AlgoAction.WarningReceptor addingWarningReceptor) {
        this(addingWarningReceptor, DEFAULT_UPPER_LIMIT);
    }

    public BlastDefaultMultiSelectClassRestrictor(AlgoAction.WarningReceptor addingWarningReceptor, int limit) {
        // The three classes become the superclass's allowed types. The text is its selection
        // message.
        super(new Class[] { Sequence.class, com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList.class, SequenceCluster.class }, "Select sequences of same type");
        this.addingWarningReceptor = addingWarningReceptor;
        upperLimit = limit;
    }

    @Override
    public boolean canAddObject(ClcObject[] argothersSoFar, ClcObject argtoBeAdded) {
        // Only the first chosen object is compared, because every earlier addition already passed
        // this same check. A mismatch in either direction is rejected silently, without a warning.
        if(argothersSoFar != null && argothersSoFar.length > 0)
        {
            if(isProtein(argothersSoFar[0]) && !isProtein(argtoBeAdded))
                return false;
            if(!isProtein(argothersSoFar[0]) && isProtein(argtoBeAdded))
                return false;
        }
        // Holds a non-blocking warning. It is shown only if the object is finally accepted.
        String msg = null;
        if(argtoBeAdded instanceof Sequence)
        {
            Sequence seq = (Sequence)argtoBeAdded;
            if(seq.getLength() == 0)
            {
                addingWarningReceptor.showAddingWarning("This sequence is empty and cannot be added.");
                return false;
            }
            // For example, with the default limit a sequence of length 5,000,001 is still allowed
            // but sets the warning.
            if(seq.getLength() > upperLimit)
                msg = "BLASTing the selected sequences may take a long time.";
        } else
        if(argtoBeAdded instanceof BasicSequenceAccessible)
        {
            // Sums the lengths of all contained sequences and stops as soon as the running total
            // exceeds the limit. For example, three sequences of 2,000,000 reach 6,000,000 on the
            // third, so the warning is set.
            int len = 0;
            BasicSequenceAccessible bsa = (BasicSequenceAccessible)argtoBeAdded;
            for(Iterator it = bsa.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.ALL); it.hasNext();)
            {
                BasicSequence seq = (BasicSequence)it.next();
                len += seq.getLength();
                if(len > upperLimit)
                {
                    msg = "BLASTing the selected sequences may take a long time.";
                    break;
                }
            }

        }
        // Checked after the length logic, so a cluster with no main sequence is rejected even when
        // a length warning was prepared.
        if((argtoBeAdded instanceof SequenceCluster) && ((SequenceCluster)argtoBeAdded).getMainSequence() == null)
        {
            addingWarningReceptor.showAddingWarning("The contig does not have a consensus sequence!");
            return false;
        }
        // The superclass has the final say. The length warning is shown only when it accepts.
        boolean ret = super.canAddObject(argothersSoFar, argtoBeAdded);
        if(ret && msg != null)
            addingWarningReceptor.showAddingWarning(msg);
        return ret;
    }

    /**
     * Clusters are classified by their main sequence, and all other objects are classified
     * directly.
     */
    private static boolean isProtein(ClcObject arg) {
        if(arg instanceof SequenceCluster)
            return SequenceTools.isProtein(((SequenceCluster)arg).getMainSequence());
        else
            return SequenceTools.isProtein(arg);
    }
}
