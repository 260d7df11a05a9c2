/*
 * Declares what a motif search algorithm must offer. It combines the workbench algorithm abilities
 * (GUI handling, creating and modifying objects, sequence evaluation, logging, permission control,
 * saved user settings, cleanup and progress reporting) with access to the motif list the search
 * works on. ProgeneAlgorithmFactory.createMotifSearchAlgorithm returns this type.
 */
package com.zalvevio.api.progene.algorithms;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.ProgressMeasurable;
import com.zalvevio.api.clc.datatypes.bioinformatics.motif.MotifList;
import com.zalvevio.api.free.algorithms.framework.Algorithm;
import com.zalvevio.api.free.algorithms.framework.CreateObjectsAlgorithm;
import com.zalvevio.api.free.algorithms.framework.GuiAlgorithm;
import com.zalvevio.api.free.algorithms.framework.MakeLogAlgorithm;
import com.zalvevio.api.free.algorithms.framework.MayCreateObjectsGuiAlgorithm;
import com.zalvevio.api.free.algorithms.framework.MayModifyObjectsGuiAlgorithm;
import com.zalvevio.api.free.algorithms.framework.ModifyObjectsAlgorithm;
import com.zalvevio.api.free.algorithms.framework.SequenceEvaluatorAlgorithm;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;

public interface MotifSearchAlgorithmIF extends
        UserSettingsStateable,
        GuiAlgorithm,
        CreateObjectsAlgorithm,
        MayCreateObjectsGuiAlgorithm,
        MayModifyObjectsGuiAlgorithm,
        PermissionController,
        SequenceEvaluatorAlgorithm,
        ModifyObjectsAlgorithm,
        MakeLogAlgorithm,
        Algorithm,
        Cleanupable,
        ProgressMeasurable {
    /**
     * Setter and getter for the list of motifs the search uses; these two are the only members
     * added beyond the inherited contracts.
     */
    void setMotifList(MotifList motifList);
    MotifList getMotifList();
}
