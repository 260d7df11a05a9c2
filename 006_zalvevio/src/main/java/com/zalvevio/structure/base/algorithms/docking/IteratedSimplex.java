package com.zalvevio.structure.base.algorithms.docking;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BindingSiteSetup;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Pose;
import com.zalvevio.api.structure.base.forcefields.ForceField;
import com.zalvevio.api.structure.base.forcefields.ForceFieldCachedInfo;
import com.zalvevio.api.structure.base.grids.BindingPocketGrid;
import com.zalvevio.api.structure.base.math.MutableVector3;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.LigandUtils;
import com.zalvevio.api.structure.base.utils.RandomUtils;
import com.zalvevio.api.structure.base.utils.RmsdUtils;
import com.zalvevio.structure.base.algorithms.localsearch.NelderMead;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Iterated downhill simplex (Nelder-Mead) docking search.
 *
 * Each candidate is a vector with elements (x, y, z) for translation, (nu,
 * nv, nw) for rotation axis, theta for rotation angle, and then one angle for
 * each rotatable bond. The angles are in radians, between -pi and +pi.
 *
 * In each iteration a number of random candidates are locally optimized, and
 * the best of them is refined further with a tighter simplex tolerance. The
 * refined result is kept if it improves on the best score found so far.
 */
public class IteratedSimplex {
	private final ForceField forceField;
	private final DockingAlgoResult result;
	private final BindingSiteSetup dockingSetup;
	private final Activity activity;
	private ForceFieldCachedInfo ligandInfo;
	private Ligand originalLigand;
	private Ligand randomizedLigand;
	/**
	 * Set when the activity requests a stop. A stopped run saves no pose.
	 */
	private boolean terminated;

	private List<Individual> population;
	/**
	 * Not initialized. Iteration 1 always stores its best score here, so the starting value is
	 * never compared.
	 */
	private double globalBestScore;

	// Number of candidate individuals per iteration
	private int populationSize;

	//	Maximum number of function evaluations per local search
	private final int maxLocalSearchEvaluations;

	// Maximum iterations
	private int maxIterations;

	//	Simplex tolerance for the local search of each candidate
	private final double simplexTolerance;
	//	Simplex tolerance for refining the best candidate of an iteration
	private final double simplexToleranceBest;

	//  Whether to treat the ligand as a rigid entity while docking, as opposed to allowing it to flex and
    // search the space of conformations that are accessible by torsional motions. This can have a significant speedup
    // for the docking since the dimensionality of the docking problem is reduced from 6+nTorsions to 6 dimensions.
    // the flexible version is of course better, but the speedup can be worthwhile in an initial rough screening.
    private boolean dockRigidly;

    private boolean calculateRmsd;

	// Current iteration number
	private int currentIteration;

	//  Number of evaluations used so far
	private int evaluationsUsed;

	//  Dimensions for current search, varies with flexible torsion count (from rotatable bonds)
	private int searchDimensions;

	//  Which run in an iterated run series is this docking run
	private final int runSeries;

	private BindingPocketGrid bindingPocketGrid;

    /**
     * With this empty default, turning on calculateRmsd stores no RMSD at all, since saving
     * requires a non-empty list.
     */
    private List<List<Integer>> symmetriesForRmsd = Collections.emptyList();

    private RandomUtils randomGenerator;


	/**
	 * Initializes the Iterated Simplex algorithm, which optimizes the pose of
	 * a ligand docked into the given binding site.
	 *
	 * @param activity activity monitoring the docking
	 */
	public IteratedSimplex(DockingAlgoResult result,
						   ForceField forceField,
						   ForceFieldCachedInfo ligandInfo,
						   BindingSiteSetup dockingSetup,
						   Activity activity,
						   int runSeries,
						   RandomUtils randomGenerator) {

		this.result = result;
		this.forceField = forceField;
		this.ligandInfo = ligandInfo;
		this.dockingSetup = dockingSetup;
		this.activity = activity;
		this.runSeries = runSeries;
		this.randomGenerator = randomGenerator;

		// Set default values.
		populationSize = 20;
		maxIterations = 50;
		dockRigidly = false;
		calculateRmsd = false;
		maxLocalSearchEvaluations = 2000;

		simplexTolerance = 0.01;
		// The refinement tolerance is 100 times tighter than the per-candidate one, e.g. 0.0001 vs
		// 0.01.
		simplexToleranceBest = 0.0001;
	}

	/**
	 * Run the docking iterations. The time of computations is proportional to population
	 * size, max iterations and the forcefield applied.
	 *
	 */
	public void optimize(Ligand ligandToOptimize) {
		this.originalLigand = ligandToOptimize;
		terminated = false;

		// Make a duplicate to preserve original.
		randomizedLigand = new Ligand(originalLigand);

		// Setup the binding pocket grid, if used
		if (dockingSetup.getEnabledBindingPocketCount() > 0) {
			// The grid is built only when a pocket is enabled. Otherwise fixBoundaries confines
			// poses to the docking volume.
			bindingPocketGrid = new BindingPocketGrid(dockingSetup.getBindingPocketContainer());
		}

		// This must run before initialize(), which takes searchDimensions from this ligand's
		// representation. A rigid tree leaves no torsion angles to search.
		if (dockRigidly) {
			randomizedLigand.buildRigidTorsionTree();
		}

		// Only the copy is randomized. originalLigand stays as the reference for the result and
		// for RMSD.
		LigandUtils.randomizeLigand(randomGenerator, randomizedLigand);

		initialize();

		while (currentIteration<maxIterations && !terminated) {
			if(activity.shouldStop()) {
				terminated = true;
				break;
			}

			//  generate individuals and
			//  improve each individual using local search
			doIteration();

			activity.setProgress(currentIteration, maxIterations);
		}

		// Stopped runs skip saving, so the result keeps no pose.
		if (!terminated) {
			saveBestFoundSolutions();
		}
		activity.setProgress(1.0);
	}

	/**
	 * Transfer the best found solutions to the overall best data structure. This currently only saves the best (the
	 * one the iterated simplex search happens to leave us with at the end of the run.)
	 */
	private void saveBestFoundSolutions() {
		// Sorting ascending puts the lowest, best score first. Entries are added only on
		// improvement, so the last one added is the best. At least one iteration must have run, or
		// get(0) fails on the empty population.
		Collections.sort(population);
		result.setLigand(originalLigand);
		result.setRunSeries(runSeries);
        // A rigid run reports zero flexible torsions whatever the tree holds.
        result.setFlexibleTorsionsCount(
        		dockRigidly ? 0 : population.get(0).pose.getTorsionTree().getTorsionCount());
		String poseName = originalLigand.getName();
		population.get(0).pose.setName(poseName, false);
		DockingAlgoResult.PoseData poseData = new DockingAlgoResult.PoseData(poseName, population.get(0).pose, population.get(0).score);
		if (calculateRmsd && !symmetriesForRmsd.isEmpty()) {
			// We calculate RMSD from original ligand coordinates
			poseData.setRmsdBySymmetry(RmsdUtils.getRmsd(originalLigand, population.get(0).pose, symmetriesForRmsd));
			// Both RMSD values are measured against the unmodified input ligand.
			poseData.setRmsdById(RmsdUtils.getRmsd(originalLigand, population.get(0).pose));
		}
        result.addData(poseData);
	}

	/**
	 * Creates an empty population and determines the search dimensions
	 */
	private void initialize() {
		population = new ArrayList<Individual>();

		Pose pose = new Pose(randomizedLigand);
		double[] representation = pose.getRepresentation().getInternal();
		// Per the class layout this is 7 plus one entry per torsion.
		searchDimensions = representation.length;
	}

	private void doIteration() {
		currentIteration++;

		double[] iterationBestRepresentation = null;
		double iterationBestScore = Double.MAX_VALUE;

		for (int i = 0; i < populationSize; i++) {

			double[] representation = constructCandidateSolution();
			Pose.Representation r = new Pose.Representation(representation);
			LocalSearchResult result = performLocalSearch(r, simplexTolerance);

			// Testing i == 0 keeps the first candidate even when its score does not beat
			// Double.MAX_VALUE.
			if (i == 0 || result.score < iterationBestScore) {
				iterationBestRepresentation = result.representation;
				iterationBestScore = result.score;
			}
		}

		double startEnergy = iterationBestScore;
		LocalSearchResult localSearchResult =
				performLocalSearch(new Pose.Representation(iterationBestRepresentation), simplexToleranceBest);

		double newEnergy = localSearchResult.score;

		// The refinement replaces the iteration's best only if it lowers the energy.
		if (newEnergy < startEnergy) {
			iterationBestScore = newEnergy;
			iterationBestRepresentation = localSearchResult.representation;
		}

		// Repeat the refinement until the energy changes by less than 0.2
		while (Math.abs(startEnergy - newEnergy) >= 0.2) {
        	startEnergy = newEnergy;
			localSearchResult =
					performLocalSearch(new Pose.Representation(iterationBestRepresentation), simplexToleranceBest);

        	newEnergy = localSearchResult.score;

			if (newEnergy < iterationBestScore) {
				iterationBestScore = newEnergy;
				iterationBestRepresentation = localSearchResult.representation;
			}
        }

        // Only iterations that beat the global best add an entry, so population scores strictly
        // decrease in insertion order.
        if(currentIteration == 1 || iterationBestScore < globalBestScore) {
        	globalBestScore = iterationBestScore;
        	population.add(new Individual(globalBestScore,
					new Pose(randomizedLigand, new Pose.Representation(iterationBestRepresentation))));
        }
    }

	/**
	 * A fresh NelderMead is created per call, with restarts disabled. The tolerance is passed as
	 * its restart threshold. Evaluations are added to evaluationsUsed.
	 */
	private LocalSearchResult performLocalSearch(Pose.Representation representation, double simplexTolerance) {

		Pose tempPose = new Pose(randomizedLigand, representation);

		NelderMead nm = new NelderMead(forceField, ligandInfo);
		nm.setOffsets(2.0, 0.1, Math.PI / 2.0, Math.PI / 2.0);
		nm.setRestartEnabled(false);
		nm.setMaxEvaluations(maxLocalSearchEvaluations);
		nm.setFractionalTerminationCriteria(true);
		nm.setRestartThreshold(simplexTolerance);

		nm.optimize(tempPose);
		evaluationsUsed += nm.getEvaluations();

		return new LocalSearchResult(nm.getBestEnergy(), nm.getBestRepresentation().getInternal());
	}

    /**
     * Modifies the representation in place, changing only the translation entries 0-2 and the
     * angle entries 6 and up.
     */
    private void fixBoundaries(double[] representation) {
    	Vector3 dockingVolumeCenter, poseCenter;
    	Vector3 diff;
    	double radius;
    	double tx, ty, tz;
    	Vector3 v;

		// If no binding pockets have been defined, use docking volume to limit pose location
		if (dockingSetup.getEnabledBindingPocketCount() == 0) {
    		// If translation has escaped docking volume in any direction, replace it with a random
    		// position within volume.
    		Pose tempPose = new Pose(randomizedLigand, new Pose.Representation(representation));
    		dockingVolumeCenter = dockingSetup.getDockingVolume().getCenter();
    		poseCenter = tempPose.getCenter(true);
    		diff = poseCenter.subtractBy(dockingVolumeCenter);
    		radius = dockingSetup.getDockingVolume().getRadius();
    		// Each axis is tested separately, so the allowed region is a cube of side 2 * radius
    		// around the center, not a sphere.
    		if (Math.abs(diff.getX()) > radius || Math.abs(diff.getY()) > radius || Math.abs(diff.getZ()) > radius) {
    			tx = dockingVolumeCenter.getX() + randomGenerator.getUniformDistributed(-radius, radius);
    			ty = dockingVolumeCenter.getY() + randomGenerator.getUniformDistributed(-radius, radius);
    			tz = dockingVolumeCenter.getZ() + randomGenerator.getUniformDistributed(-radius, radius);
    			v = new Vector3(tx, ty, tz);
        		diff = v.subtractBy(poseCenter);
    			// Adding the offset from the current pose center moves that center onto the random
    			// point v.
    			representation[0] += diff.getX();
    			representation[1] += diff.getY();
    			representation[2] += diff.getZ();
    		}
		}

		// To make sure all angles are in the interval [-pi, pi], do a direct bound check/fix
		// Angles are listed right after the six position/orientation DOF for the pose.
        for (int i = 6; i < representation.length; i++) {
        	if (Double.compare(representation[i], -Math.PI) < 0) {
        		representation[i] += 2*Math.PI;
        	}
        	if (Double.compare(representation[i], Math.PI) > 0) {
        		representation[i] -= 2*Math.PI;
        	}
        }

        // This check runs after the volume step and sees the already adjusted translation.
        if (bindingPocketGrid != null) {
        	// If no atom in the ligand is in the binding pocket, move the ligand center to a random
        	// position in the binding pocket
        	boolean foundAtomInBindingPocket = false;
    		Pose tempPose = new Pose(randomizedLigand, new Pose.Representation(representation));
    		for (Atom atom : tempPose.getAtoms()) {
    			if (bindingPocketGrid.isAtomInBindingPocket(atom)) {
    				foundAtomInBindingPocket = true;
    				break;
    			}
    		}
        	if (!foundAtomInBindingPocket) {
        		Vector3 bindingPocketPoint = bindingPocketGrid.getRandomBindingPocketPosition(randomGenerator);
        		diff = bindingPocketPoint.subtractBy(tempPose.getCenter(true));
        		representation[0] += diff.getX();
        		representation[1] += diff.getY();
        		representation[2] += diff.getZ();
        	}
        }

    }

    /**
	 * Creates a random torsional solution inside the docking volume By using
	 * the pose representation this will make sure that the ligand starts at a
	 * reasonable location.
	 *
	 * @return representation of ligand.
	 */
    private double[] constructCandidateSolution() {
        double[] representation = new double[searchDimensions];

        Vector3 ligandCenter = randomizedLigand.getCenter(true);
        Vector3 dockingVolumeCenter = dockingSetup.getDockingVolume().getCenter();
        double radius = dockingSetup.getDockingVolume().getRadius();
        double tx = dockingVolumeCenter.getX() + randomGenerator.getUniformDistributed(-radius, radius);
        double ty = dockingVolumeCenter.getY() + randomGenerator.getUniformDistributed(-radius, radius);
        double tz = dockingVolumeCenter.getZ() + randomGenerator.getUniformDistributed(-radius, radius);
        Vector3 t = new Vector3(tx, ty, tz);
        // The translation is relative to the ligand center, so applying it places that center at
        // t.
        Vector3 translation = t.subtractBy(ligandCenter);

        // Translation vector is relative to ligand center
        representation[0] = translation.getX();
        representation[1] = translation.getY();
        representation[2] = translation.getZ();

        // Random normalized rotation axis
		MutableVector3 rotationAxis = new MutableVector3(randomGenerator.getUniformDistributed(-1.0, 1.0),
				randomGenerator.getUniformDistributed(-1.0, 1.0),
				randomGenerator.getUniformDistributed(-1.0, 1.0));
		rotationAxis.normalize();

		representation[3] = rotationAxis.getX();
        representation[4] = rotationAxis.getY();
        representation[5] = rotationAxis.getZ();

		// Angles are -pi <= theta <= pi
        representation[6] = randomGenerator.getUniformDistributed(-Math.PI, Math.PI);
        // Torsion angles fill indexes 7 to searchDimensions - 1. With 7 dimensions this loop does
        // not run.
        for (int i = 0; i < searchDimensions - 7; i++) {
        	representation[i + 7] = randomGenerator.getUniformDistributed(-Math.PI, Math.PI);
        }

        // If we are going outside of the docking volume, modify the translation components of the pose so
        // that it is inside the volume.
        fixBoundaries(representation);

        return representation;
	}

	/**
	 * Returns the number of force field evaluations used by the local searches so far.
	 *
	 * @return number of evaluations used
	 */
	public int getEvaluationsUsed() {
		return evaluationsUsed;
	}

    public boolean isDockRigidly() {
		return dockRigidly;
	}

	public void setDockRigidly(boolean dockRigidly) {
		this.dockRigidly = dockRigidly;
	}

	public boolean isCalculateRmsd() {
		return calculateRmsd;
	}

	public void setCalculateRmsd(boolean calculateRmsd) {
		this.calculateRmsd = calculateRmsd;
	}


	// TODO allow other termination criteria
	public void setMaxIterations(int maxIterations) {
		this.maxIterations = maxIterations;
	}

	public void setPopulationSize(int populationSize) {
		this.populationSize = populationSize;
	}


    public void setSymmetriesForRmsd(List<List<Integer>> symmetriesForRmsd)
    {
        this.symmetriesForRmsd = symmetriesForRmsd;
    }

	private static class Individual implements Comparable<Individual> {
		double score;
		Pose pose;

		public Individual(double score, Pose pose) {
			super();

			this.score = score;
			this.pose = pose;
		}

		/**
		 * The sort is so that the most favorable score is the least element of an array.
		 */
		@Override
		public int compareTo(final Individual other) {
			// Lower scores compare as smaller, so ascending sorts put the best score first.
			return this.score > other.score ? 1 :
					(this.score == other.score ? 0 : -1);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Individual other = (Individual) obj;
			// Poses are compared by reference, not by content.
			return pose == other.pose && score == other.score;
		}

		@Override
		public int hashCode() {
			int h = 1;
			h = h * 31 + Double.hashCode(score);
			h = h * 31 + pose.hashCode();

			return h;
		}
	}

	/**
	 * The representation array is held as given, not copied.
	 */
	private static class LocalSearchResult {
		public final double score;
		public final double[] representation;

		public LocalSearchResult(final double score, final double[] representation) {
			this.score = score;
			this.representation = representation;
		}
	}
}
