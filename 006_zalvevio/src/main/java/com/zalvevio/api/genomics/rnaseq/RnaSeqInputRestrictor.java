/*
 * Restricts a multi-select input chooser to nucleotide sequence sources and refuses anything the
 * parent restrictor rejects. Accepted sequence lists whose read group reports the Nanopore
 * platform are still added, but each time one is offered a warning goes to the supplied receptor.
 */
package com.zalvevio.api.genomics.rnaseq;

import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;

public class RnaSeqInputRestrictor extends MultiSelectClassRestrictor {

    /**
     * Receives the Nanopore warning; it is called without a null check, so it must be non-null
     * whenever such lists can be offered.
     */
    protected final AlgoAction.WarningReceptor warningReceptor;

    public RnaSeqInputRestrictor(AlgoAction.WarningReceptor warningReceptor, String description) {
        super(new Class[]{NucleotideSequenceSource.class}, description);
        this.warningReceptor = warningReceptor;
    }

    public RnaSeqInputRestrictor(AlgoAction.WarningReceptor warningReceptor) {
        this(warningReceptor, "Select sequencing reads");
    }

    @Override
    public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
        // The parent's type check runs first, so a rejected candidate returns false before any
        // warning is raised.
        if (!super.canAddObject(currentSelectedObjects, candidateObject)) {
            return false;
        }

        // Nanopore reads are still accepted, but the user is warned about them
        if (candidateObject instanceof SequenceList) {
            // A list with no read group, or a source that is not a list, skips the platform check
            // and is accepted without a warning.
            ReadGroup rg = ((SequenceList) candidateObject).getReadGroup();
            if (rg != null && rg.getPlatform() == ReadGroupPlatform.NANOPORE) {
                warningReceptor.showAddingWarning(
                        String.format("Oxford Nanopore reads are not recommended for this tool"));
            }
        }
        return true;
    }
}
