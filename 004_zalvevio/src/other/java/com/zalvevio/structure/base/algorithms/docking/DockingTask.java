/*
 * Runs one ligand docking as a Callable. call creates a fresh DockingResult and random generator,
 * configures a LigandDocker from the parameters and the docking mode, runs it on the ligand and
 * returns the filled result. Rigid docking is applied only in ADVANCED and SCREENING modes, and
 * the RMSD options are ignored in SCREENING.
 */
package com.zalvevio.structure.base.algorithms.docking;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.algorithms.docking.DockingAlgoFacade;
import com.zalvevio.api.structure.base.algorithms.docking.DockingParameters;
import com.zalvevio.api.structure.base.datatypes.BindingSiteSetup;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.forcefields.ForceField;
import com.zalvevio.api.structure.base.forcefields.ForceFieldCachedInfo;
import com.zalvevio.api.structure.base.utils.RandomUtils;

import java.util.List;
import java.util.concurrent.Callable;

public class DockingTask implements Callable<DockingResult> {

    private String name;
    private ForceField forceField;
    private ForceFieldCachedInfo cachedInfo;
    private BindingSiteSetup bindingSite;
    private Ligand ligand;
    private Activity activity;
    private int resultIndex;
    private DockingParameters parameters;
    private List<List<Integer>> symmetryGroups;
    private DockingAlgoFacade.DockingMode mode;

    public DockingTask(String name, ForceField forceField, BindingSiteSetup bindingSite, ForceFieldCachedInfo cachedInfo, Ligand ligand, Activity activity, int resultIndex, DockingParameters parameters, DockingAlgoFacade.DockingMode mode) {
        this.name = name;
        this.forceField = forceField;
        this.cachedInfo = cachedInfo;
        this.bindingSite = bindingSite;
        this.ligand = ligand;
        this.activity = activity;
        this.resultIndex = resultIndex;
        this.parameters = parameters;
        this.mode = mode;
    }

    /**
     * The groups are used only when RMSD is requested outside SCREENING mode, and they must be set
     * before call.
     */
    public void setSymmetryGroups(List<List<Integer>> groups) {
        this.symmetryGroups = groups;
    }

    @Override
    public DockingResult call() throws Exception {
        DockingResult taskResult = new DockingResult();
        taskResult.setName(this.name);
        // Each call gets a new generator; with useRandomSeed on, every call is seeded with the
        // same value.
        final RandomUtils rnd = new RandomUtils();
        if (this.parameters.useRandomSeed.get()) {
            rnd.getRandomGenerator().setSeed(this.parameters.randomSeed.get());
        }
        final LigandDocker docker;
        docker = new LigandDocker(taskResult, this.forceField, this.cachedInfo, this.bindingSite, this.activity, this.resultIndex, rnd);
        docker.setMaxCycles(this.parameters.runIterations.get());
        if (this.mode == DockingAlgoFacade.DockingMode.ADVANCED || this.mode == DockingAlgoFacade.DockingMode.SCREENING) {
            docker.setRigidDocking(this.parameters.rigidDocking.get());
        }
        if (this.mode != DockingAlgoFacade.DockingMode.SCREENING) {
            docker.setCalculateRmsd(this.parameters.calculateRmsd.get());
            if (this.parameters.calculateRmsd.get()) {
                // The groups are passed only when RMSD is requested; otherwise the docker keeps
                // its empty default.
                docker.setSymmetryGroups(this.symmetryGroups);
            }
        }
        docker.run(this.ligand);
        // The result is returned even when the activity stopped the run, and then it holds the
        // name but no pose.
        return taskResult;
    }
}
