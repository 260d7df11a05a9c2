/*
 * Runs one docking run as a Callable. It creates an empty result named for the task, configures an
 * IteratedSimplex from the parameters and mode, optimizes the ligand into that result and returns
 * it. Call setRmsdSymmetries before call for the symmetries to reach the search. Each call makes
 * its own RandomUtils, so separate tasks don't share generator state.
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

public class DockingTask implements Callable<DockingAlgoResult> {

	private String name;
	private ForceField forceField;
	private ForceFieldCachedInfo forceFieldInfo;
	private BindingSiteSetup dockingSetup;
	private Ligand ligand;
	private Activity activity;
	private int runSeries;
	private DockingParameters parameters;
    /**
     * Set only through setRmsdSymmetries, and null until then.
     */
    private List<List<Integer>> symmetriesForRmsd;
	private DockingAlgoFacade.DockingMode mode;

	public DockingTask(String name,
                       ForceField forceField,
		               BindingSiteSetup dockingSetup,
		               ForceFieldCachedInfo forceFieldInfo,
		               Ligand ligand,
		               Activity activity,
		               int runSeries,
		               DockingParameters parameters,
		               DockingAlgoFacade.DockingMode mode) {

		this.name = name;
		this.forceField = forceField;
		this.forceFieldInfo = forceFieldInfo;
		this.dockingSetup = dockingSetup;
		this.ligand = ligand;
		this.activity = activity;
		this.runSeries = runSeries;
		this.parameters = parameters;
		this.mode = mode;
	}

	public void setRmsdSymmetries(List<List<Integer>> symmetriesForRmsd) {
        this.symmetriesForRmsd = symmetriesForRmsd;
    }


	@Override
	public DockingAlgoResult call() throws Exception {
		DockingAlgoResult result = new DockingAlgoResult();
		result.setName(name);
	
		RandomUtils random = new RandomUtils();

		// A fixed seed makes the random candidate poses repeatable.
		if (parameters.useRandomSeed.get()) {
			random.getRandomGenerator().setSeed(parameters.randomSeed.get());
		}

		// Docking algorithm starts here!
		IteratedSimplex simplex = new IteratedSimplex(result, forceField, forceFieldInfo, dockingSetup, 
				activity, runSeries, random);
		simplex.setMaxIterations(parameters.runIterations.get());
		// In any mode other than ADVANCED or SCREENING, the search keeps its default of flexible
		// docking.
		if (mode == DockingAlgoFacade.DockingMode.ADVANCED || mode == DockingAlgoFacade.DockingMode.SCREENING) {
	       simplex.setDockRigidly(parameters.rigidDocking.get());
		}
	        // When screening, RMSD calculation is disabled.
		if (mode != DockingAlgoFacade.DockingMode.SCREENING) {
			simplex.setCalculateRmsd(parameters.calculateRmsd.get());
			// The search uses the symmetries only to compute RMSD against the input ligand.
			if (parameters.calculateRmsd.get()) {
				simplex.setSymmetriesForRmsd(symmetriesForRmsd);
			}
		}
		// If the activity asks to stop, no pose is saved and the returned result carries only its
		// name.
		simplex.optimize(ligand);
		
		return result;
	}
}
