/*
 * Docks one ligand by random-restart Nelder-Mead minimization inside a binding site. run copies
 * and randomizes the ligand, then runs up to maxCycles cycles until the activity asks to stop.
 * Each cycle minimizes randomStartCount random poses with a coarse tolerance, then refines the
 * best one with a fine tolerance until its score settles. A cycle's pose becomes a candidate only
 * when it beats every earlier cycle, and after a run that was not stopped the lowest-energy
 * candidate is written into the shared DockingResult. Configuration setters take effect for a run
 * only if called before run.
 */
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
import com.zalvevio.structure.base.algorithms.NelderMeadOptimizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LigandDocker {

    private final ForceField forceField;
    private final DockingResult result;
    private final BindingSiteSetup bindingSite;
    private final Activity activity;
    private ForceFieldCachedInfo cachedInfo;
    private Ligand ligand;
    /**
     * Copy of the input ligand that randomization and pose building act on; the input ligand
     * itself is used only for naming and as the RMSD reference.
     */
    private Ligand workingLigand;
    private boolean stopped;
    /**
     * One entry per cycle that improved on bestEnergy, so energies strictly decrease in insertion
     * order; initialize replaces the list with a new one.
     */
    private List<Candidate> candidates;
    /**
     * Lowest cycle energy so far; cycle 1 always sets it before any comparison uses it.
     */
    private double bestEnergy;
    private int randomStartCount;
    /**
     * Caps evaluations for each single minimization call, not for the whole run.
     */
    private final int maxEvaluations;
    private int maxCycles;
    /**
     * Relative convergence tolerances: the coarse one for random starts, the fine one for
     * refinement.
     */
    private final double coarseStep;
    private final double fineStep;
    private boolean rigidDocking;
    private boolean calculateRmsd;
    private int cycleCount;
    /**
     * Accumulates optimizer evaluations over every minimization of the run.
     */
    private int evaluationCount;
    /**
     * Length of the internal coordinate vector: slots 0-2 translation, 3-5 rotation axis, 6 an
     * angle, then one angle per further slot.
     */
    private int internalCoordinateCount;
    private final int resultIndex;
    /**
     * Null when no pocket is enabled, which disables the pocket check in constrainPose.
     */
    private BindingPocketGrid pocketGrid;
    /**
     * The empty default suppresses RMSD output even when calculateRmsd is true.
     */
    private List<List<Integer>> symmetryGroups;
    private RandomUtils random;

    /**
     * Defaults are 20 random starts and 50 cycles, 2000 evaluations per minimization, flexible
     * docking and no RMSD.
     */
    public LigandDocker(DockingResult result, ForceField forceField, ForceFieldCachedInfo cachedInfo, BindingSiteSetup bindingSite, Activity activity, int resultIndex, RandomUtils random) {
        this.symmetryGroups = Collections.emptyList();
        this.result = result;
        this.forceField = forceField;
        this.cachedInfo = cachedInfo;
        this.bindingSite = bindingSite;
        this.activity = activity;
        this.resultIndex = resultIndex;
        this.random = random;
        this.randomStartCount = 20;
        this.maxCycles = 50;
        this.rigidDocking = false;
        this.calculateRmsd = false;
        this.maxEvaluations = 2000;
        this.coarseStep = 0.01;
        this.fineStep = 1.0E-4;
    }

    public void run(final Ligand ligand) {
        this.ligand = ligand;
        this.stopped = false;
        this.workingLigand = new Ligand(this.ligand);
        if (this.bindingSite.getEnabledBindingPocketCount() > 0) {
            this.pocketGrid = new BindingPocketGrid(this.bindingSite.getBindingPocketContainer());
        }
        // This must run before initialize, which sizes the coordinate vector from this working
        // copy.
        if (this.rigidDocking) {
            this.workingLigand.buildRigidTorsionTree();
        }
        // randomPose measures its translation from the center of this randomized copy.
        LigandUtils.randomizeLigand(this.random, this.workingLigand);
        this.initialize();
        while (this.cycleCount < this.maxCycles && !this.stopped) {
            if (this.activity.shouldStop()) {
                this.stopped = true;
                break;
            }
            this.runCycle();
            // Progress is cycles done over maxCycles, e.g. 10 of 50.
            this.activity.setProgress(this.cycleCount, this.maxCycles);
        }
        // A stopped run saves no pose, yet progress is still set to complete below.
        if (!this.stopped) {
            this.saveBest();
        }
        this.activity.setProgress(1.0);
    }

    /**
     * Sorting ascending by energy puts the lowest first, which is also the last one added; with
     * maxCycles 0 the list is empty and get(0) throws IndexOutOfBoundsException.
     */
    private void saveBest() {
        Collections.sort(this.candidates);
        this.result.setLigand(this.ligand);
        this.result.setTaskNumber(this.resultIndex);
        // The flexible bond count is 0 for rigid docking; otherwise it is the torsion count of the
        // best pose.
        this.result.setFlexibleBonds(this.rigidDocking ? 0 : this.candidates.get(0).pose.getTorsionTree().getTorsionCount());
        final String poseName = this.ligand.getName();
        this.candidates.get(0).pose.setName(poseName, false);
        final DockingResult.PoseResult poseResult = new DockingResult.PoseResult(poseName, this.candidates.get(0).pose, this.candidates.get(0).energy);
        // Both values compare the best pose with the input ligand: the RMSD uses the symmetry
        // groups, and the secondary score is computed without them.
        if (this.calculateRmsd && !this.symmetryGroups.isEmpty()) {
            poseResult.setRmsd(RmsdUtils.getRmsd(this.ligand, this.candidates.get(0).pose, this.symmetryGroups));
            poseResult.setSecondaryScore(RmsdUtils.getRmsd(this.ligand, this.candidates.get(0).pose));
        }
        this.result.addPose(poseResult);
    }

    private void initialize() {
        this.candidates = new ArrayList<>();
        // Sizes every later coordinate vector from a pose of the working copy.
        this.internalCoordinateCount = new Pose(this.workingLigand).getRepresentation().getInternal().length;
    }

    private void runCycle() {
        ++this.cycleCount;
        double[] bestCoordinates = null;
        double bestScore = Double.MAX_VALUE;
        for (int i = 0; i < this.randomStartCount; ++i) {
            final double[] coordinates = this.randomPose();
            final MinimizationResult result = this.minimize(new Pose.Representation(coordinates), this.coarseStep);
            // The i == 0 test keeps the first start even when its energy is not below
            // Double.MAX_VALUE, for example when it is infinite or NaN.
            if (i == 0 || result.energy < bestScore) {
                bestCoordinates = result.coordinates;
                bestScore = result.energy;
            }
        }
        double prevScore = bestScore;
        // The first fine refinement starts from the best coarse result, and its output is kept
        // only if it lowers the score.
        MinimizationResult result2 = this.minimize(new Pose.Representation(bestCoordinates), this.fineStep);
        double score = result2.energy;
        if (score < prevScore) {
            bestScore = score;
            bestCoordinates = result2.coordinates;
        }
        // Refine until successive fine minimizations change the score by less than 0.2
        while (Math.abs(prevScore - score) >= 0.2) {
            // Consecutive fine scores are compared, not bestScore, and each pass restarts from
            // bestCoordinates; e.g. coarse -10.0 then fine -10.5 loops again, then -10.6 stops it.
            prevScore = score;
            result2 = this.minimize(new Pose.Representation(bestCoordinates), this.fineStep);
            score = result2.energy;
            if (score < bestScore) {
                bestScore = score;
                bestCoordinates = result2.coordinates;
            }
        }
        // Cycle 1 always adds a candidate; later cycles add one only on strict improvement.
        if (this.cycleCount == 1 || bestScore < this.bestEnergy) {
            this.bestEnergy = bestScore;
            this.candidates.add(new Candidate(this.bestEnergy, new Pose(this.workingLigand, new Pose.Representation(bestCoordinates))));
        }
    }

    /**
     * Each call builds a fresh optimizer on a new pose, so minimizations share no optimizer state.
     */
    private MinimizationResult minimize(final Pose.Representation representation, final double step) {
        final Pose pose = new Pose(this.workingLigand, representation);
        final NelderMeadOptimizer optimizer = new NelderMeadOptimizer(this.forceField, this.cachedInfo);
        optimizer.setSteps(2.0, 0.1, 1.5707963267948966, 1.5707963267948966);
        optimizer.setRestartOnStall(false);
        optimizer.setMaxEvaluations(this.maxEvaluations);
        optimizer.setRelativeTolerance(true);
        // The tolerance is relative: 0.01 for coarse starts and 1e-4 for refinement.
        optimizer.setTolerance(step);
        optimizer.minimize(pose);
        this.evaluationCount += optimizer.getEvaluations();
        return new MinimizationResult(optimizer.getBestScore(), optimizer.getBestRepresentation().getInternal());
    }

    /**
     * Edits the coordinate vector in place: slots 0-2 may be shifted, and slots from index 6 on
     * are wrapped.
     */
    private void constrainPose(final double[] coordinates) {
        // The docking-volume check applies only when no pocket is enabled; otherwise the pocket
        // check below takes its place.
        if (this.bindingSite.getEnabledBindingPocketCount() == 0) {
            final Pose pose = new Pose(this.workingLigand, new Pose.Representation(coordinates));
            final Vector3 volumeCenter = this.bindingSite.getDockingVolume().getCenter();
            final Vector3 poseCenter = pose.getCenter(true);
            final Vector3 displacement = poseCenter.subtractBy(volumeCenter);
            final double radius = this.bindingSite.getDockingVolume().getRadius();
            // Move a pose that left the docking volume back to a random position inside it
            if (Math.abs(displacement.getX()) > radius || Math.abs(displacement.getY()) > radius || Math.abs(displacement.getZ()) > radius) {
                // The test is per axis, so the region is a cube of half-width radius; with radius
                // 10, an offset of (11, 0, 0) triggers a move and (9, 9, 9) does not. The new spot
                // is drawn from the same cube.
                final double x = volumeCenter.getX() + this.random.getUniformDistributed(-radius, radius);
                final double y = volumeCenter.getY() + this.random.getUniformDistributed(-radius, radius);
                final double z = volumeCenter.getZ() + this.random.getUniformDistributed(-radius, radius);
                final Vector3 newPosition = new Vector3(x, y, z);
                final Vector3 translation = newPosition.subtractBy(poseCenter);
                // Shifting the translation slots by the offset from the current pose center moves
                // the pose to the new position.
                coordinates[0] += translation.getX();
                coordinates[1] += translation.getY();
                coordinates[2] += translation.getZ();
            }
        }
        // Wrap angles back into [-pi, pi]
        for (int i = 6; i < coordinates.length; ++i) {
            // Only one shift of 2*pi is applied, so 7.0 becomes about 0.72, while 10.0 becomes
            // about 3.72 and stays above pi.
            if (coordinates[i] < -3.141592653589793) {
                coordinates[i] += 6.283185307179586;
            }
            if (coordinates[i] > 3.141592653589793) {
                coordinates[i] -= 6.283185307179586;
            }
        }
        // The pose stays put if even one atom lies in a pocket; otherwise its center is moved to a
        // random pocket position.
        if (this.pocketGrid != null) {
            final Pose pose = new Pose(this.workingLigand, new Pose.Representation(coordinates));
            boolean partInPocket = false;
            for (final Atom atom : pose.getAtoms()) {
                if (this.pocketGrid.isAtomInBindingPocket(atom)) {
                    partInPocket = true;
                    break;
                }
            }
            if (!partInPocket) {
                final Vector3 translation2 = this.pocketGrid.getRandomBindingPocketPosition(this.random).subtractBy(pose.getCenter(true));
                coordinates[0] += translation2.getX();
                coordinates[1] += translation2.getY();
                coordinates[2] += translation2.getZ();
            }
        }
    }

    /**
     * Places the ligand center uniformly in the docking-volume cube, draws a random axis and
     * uniform angles in [-pi, pi] for slot 6 and every later slot, then applies constrainPose.
     */
    private double[] randomPose() {
        final double[] representation = new double[this.internalCoordinateCount];
        final Vector3 ligandCenter = this.workingLigand.getCenter(true);
        final Vector3 volumeCenter = this.bindingSite.getDockingVolume().getCenter();
        final double radius = this.bindingSite.getDockingVolume().getRadius();
        final double x = volumeCenter.getX() + this.random.getUniformDistributed(-radius, radius);
        final double y = volumeCenter.getY() + this.random.getUniformDistributed(-radius, radius);
        final double z = volumeCenter.getZ() + this.random.getUniformDistributed(-radius, radius);
        final Vector3 newPosition = new Vector3(x, y, z);
        // The translation is an offset from the working ligand's center, not an absolute position.
        final Vector3 translation = newPosition.subtractBy(ligandCenter);
        representation[0] = translation.getX();
        representation[1] = translation.getY();
        representation[2] = translation.getZ();
        // Each component is uniform in [-1, 1], and normalizing turns the draw into a unit axis.
        final MutableVector3 rotationAxis = new MutableVector3(this.random.getUniformDistributed(-1.0, 1.0), this.random.getUniformDistributed(-1.0, 1.0), this.random.getUniformDistributed(-1.0, 1.0));
        rotationAxis.normalize();
        representation[3] = rotationAxis.getX();
        representation[4] = rotationAxis.getY();
        representation[5] = rotationAxis.getZ();
        representation[6] = this.random.getUniformDistributed(-3.141592653589793, 3.141592653589793);
        // With exactly 7 coordinates there are no extra angle slots and this loop runs zero times.
        for (int i = 0; i < this.internalCoordinateCount - 7; ++i) {
            representation[i + 7] = this.random.getUniformDistributed(-3.141592653589793, 3.141592653589793);
        }
        this.constrainPose(representation);
        return representation;
    }

    public int getEvaluationCount() {
        return this.evaluationCount;
    }

    public boolean isRigidDocking() {
        return this.rigidDocking;
    }

    public void setRigidDocking(final boolean rigidDocking) {
        this.rigidDocking = rigidDocking;
    }

    public boolean isCalculateRmsd() {
        return this.calculateRmsd;
    }

    public void setCalculateRmsd(final boolean calculateRmsd) {
        this.calculateRmsd = calculateRmsd;
    }

    public void setMaxCycles(final int maxCycles) {
        this.maxCycles = maxCycles;
    }

    public void setRandomStartCount(final int randomStartCount) {
        this.randomStartCount = randomStartCount;
    }

    public void setSymmetryGroups(final List<List<Integer>> symmetryGroups) {
        this.symmetryGroups = symmetryGroups;
    }

    /**
     * Pairs an optimizer's best score with its best internal coordinate vector.
     */
    private static class MinimizationResult
    {
        public final double energy;
        public final double[] coordinates;

        public MinimizationResult(final double energy, final double[] coordinates) {
            this.energy = energy;
            this.coordinates = coordinates;
        }
    }

    /**
     * Orders by energy ascending. equals also requires the same pose instance, so it is stricter
     * than compareTo, which returns 0 for any equal energies.
     */
    private static class Candidate implements Comparable<Candidate>
    {
        double energy;
        Pose pose;

        public Candidate(final double energy, final Pose pose) {
            this.energy = energy;
            this.pose = pose;
        }

        @Override
        public int compareTo(final Candidate o) {
            return (this.energy > o.energy) ? 1 : ((this.energy == o.energy) ? 0 : -1);
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (this.getClass() != obj.getClass()) {
                return false;
            }
            final Candidate other = (Candidate)obj;
            return this.pose == other.pose && this.energy == other.energy;
        }

        @Override
        public int hashCode() {
            int result = 1;
            result = 31 * result + ((Double)this.energy).hashCode();
            result = 31 * result + this.pose.hashCode();
            return result;
        }
    }
}
