/*
 * Restricts a multi-object selection to match tracks, and vets each candidate with the methylation
 * caller's input checks. Problems are reported through the given warning receptor. Some candidates
 * are rejected with a warning, and others are accepted with one.
 */
package com.zalvevio.api.genomics.epigenomics;

import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationCallerInputChecker;

/**
 * Allows the user to select Bisulfite Reads Tracks as input to the
 * Call Differential Methylation algorithm.
 */
public class CallDifferentialMethylationInputRestrictor extends MultiSelectClassRestrictor {

    private final AlgoAction.WarningReceptor warningReceptor;


    public CallDifferentialMethylationInputRestrictor(AlgoAction.WarningReceptor warningReceptor) {
        super(new Class[]{MatchTrack.class}, "Select bisulfite Reads Tracks");
        this.warningReceptor = warningReceptor;
    }


    @Override
    public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
        // The class check runs first. A candidate that is not a match track is refused silently,
        // before any methylation check or warning.
        if(!super.canAddObject(currentSelectedObjects, candidateObject)) {
            return false;
        }
        // A non-null message means the candidate does not fit with the objects already selected.
        // The user is shown the message and the add is refused.
        String errMsg = MethylationCallerInputChecker.checkAlgoInput(currentSelectedObjects, candidateObject);
        if(errMsg!=null) {
            warningReceptor.showAddingWarning(errMsg);
            return false;
        }

        // non-bisulfite mappings are accepted, but with a warning
        if(!MethylationCallerInputChecker.isMappingBisulfite(candidateObject)) {
            warningReceptor.showAddingWarning("Selected mapping may not be bisulfite data-specific. Treat results with caution.");
        }

        return true;
    }


    @Override
    public boolean verifySelection(ClcObject[] objs) {
        // This only requires a non-null, non-empty selection, because each object was already
        // checked when it was added.
        return objs != null && objs.length > 0;
    }

}
