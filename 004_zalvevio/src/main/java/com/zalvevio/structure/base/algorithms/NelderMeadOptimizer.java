/*
 * Minimizes a force-field score over a pose's internal coordinates with a Nelder-Mead simplex.
 * minimize and optimize set the pose, use initSimplex to build one vertex per coordinate plus the
 * start point, and call iterate until maxEvaluations scores have been computed or the run
 * converges. Every score goes through evaluate, which writes the coordinates into the shared pose,
 * calls the force field and counts the evaluation. iterate sorts the vertices by energy and either
 * replaces the worst with a reflected, expanded or contracted point or shrinks the simplex; on a
 * stall it restarts around the best vertex or stops.
 */
package com.zalvevio.structure.base.algorithms;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.algorithms.localsearch.LocalSearchAlgorithm;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;
import com.zalvevio.api.structure.base.datatypes.MoleculeTable;
import com.zalvevio.api.structure.base.datatypes.Pose;
import com.zalvevio.api.structure.base.forcefields.ForceField;
import com.zalvevio.api.structure.base.forcefields.ForceFieldCachedInfo;
import com.zalvevio.api.structure.base.math.MutableVector3;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NelderMeadOptimizer extends LocalSearchAlgorithm {
    /**
     * Coefficient of the reflection step: reflected = centroid + reflection × (centroid − worst).
     */
    private double reflection = 1.0;
    /**
     * Multiplied by reflection to give the expansion coefficient, 1 × 2 = 2 with the defaults.
     */
    private double contraction = 2.0;
    /**
     * Multiplied by reflection for the outside contraction, and used alone for the inside
     * contraction, which with 0.5 lands midway between the centroid and the worst vertex.
     */
    private double expansion = 0.5;
    /**
     * Fraction of its distance to the best vertex that each other vertex keeps when the simplex
     * shrinks.
     */
    private double shrinkage = 0.5;
    /**
     * Holds dimensions + 1 vertices. After each sort, index 0 is the best and index dimensions the
     * worst.
     */
    private List<Vertex> vertices;
    private int dimensions;
    private Pose pose;
    private double bestScore;
    private int evaluations;
    /**
     * While true, a stall calls restartSimplex instead of setting converged. The loops then run
     * until maxEvaluations or, in the Activity variant of minimize, until shouldStop.
     */
    private boolean restartOnStall = true;
    /**
     * Stall threshold on |best − worst|, divided by |best| when relativeTolerance is set.
     */
    private double tolerance = 0.01;
    private boolean converged;
    private boolean relativeTolerance;
    private boolean verbose = false;
    private double restartStep = 1.0;
    private double stepTranslation = 1.0;
    private double stepOrientation = 1.0;
    private double stepTorsion = 1.0;
    private double stepOther = 1.0;
    private int maxEvaluations = 2000;
    /**
     * Assigned only by optimize; evaluate uses it to report progress every 100 evaluations.
     */
    private Activity progressActivity;

    public NelderMeadOptimizer(MoleculeTable input, ForceField forceField, ForceFieldCachedInfo forceFieldInfo) {
        super(input, forceField, forceFieldInfo);
    }

    public NelderMeadOptimizer(ForceField forceField, ForceFieldCachedInfo forceFieldInfo) {
        super(null, forceField, forceFieldInfo);
    }

    /**
     * Every evaluate call rewrites the given pose's representation, so afterwards the pose holds
     * the last evaluated point; getBestRepresentation gives vertex 0.
     */
    public void minimize(Pose pose) {
        this.converged = false;
        this.pose = pose;
        this.initSimplex();

        while(this.evaluations < this.maxEvaluations && !this.converged) {
            this.iterate();
        }

    }

    public void minimize(Pose pose, Activity activity, double targetScore) {
        this.converged = false;
        this.pose = pose;
        this.initSimplex();

        // Progress is reported after each iterate call. The score text changes whenever the
        // evaluation count after an iteration is a multiple of 10, and since one iteration can use
        // several evaluations, this does not happen every 10 evaluations.
        while(this.evaluations < this.maxEvaluations && !this.converged && !activity.shouldStop()) {
            this.iterate();
            activity.setProgress(this.evaluations, this.maxEvaluations);
            if (this.evaluations % 10 == 0) {
                if (this.bestScore < targetScore) {
                    // For example, a best score of −12.5 against a target of −10 shows "Score:
                    // -12.5000 (Difference: -2.500)".
                    activity.setCurrentActivity(String.format("Score: %.4f (Difference: %.3f)", this.bestScore, this.bestScore - targetScore));
                } else {
                    activity.setCurrentActivity(String.format("Score: %.4f", targetScore));
                }
            }
        }

    }

    @Override
    public void optimize(Ligand ligand, Activity activity) {
        this.progressActivity = activity;
        this.converged = false;
        this.pose = new Pose(ligand);
        this.initSimplex();

        while(this.evaluations < this.maxEvaluations && !this.converged) {
            this.iterate();
        }

        if (this.hasResults()) {
            Pose optimizedPose = new Pose(ligand, new Pose.Representation(this.vertices.get(0).coordinates));
            List<Object> moleculeData = new ArrayList();
            moleculeData.add(ligand.getName());
            moleculeData.add(this.vertices.get(0).energy);
            optimizedPose.setMoleculeData(new MoleculeData(moleculeData, this.results.getHeader()));
            this.results.addMolecule(optimizedPose);
        }

        // With assertions enabled, this check calls evaluate twice, which also moves the pose and
        // raises the evaluation count.
        assert this.vertices.get(0).energy == this.evaluate(this.vertices.get(0).coordinates) : "Mismatch: " + this.vertices.get(0).energy + " and " + this.evaluate(this.vertices.get(0).coordinates);

        if (this.verbose) {
            Logger.dev("Found pose with energy: " + this.vertices.get(0).energy + " (#evaluations: " + this.evaluations + ")");
        }

        if (activity != null) {
            activity.setProgress(1.0);
        }

    }

    /**
     * Resets the evaluation count, so maxEvaluations applies per run, and builds the starting
     * simplex. Vertex 0 is the start point, and vertex i+1 adds a step to coordinate i chosen by
     * position: 0–2 translation, 3–5 orientation, 6 torsion, 7 onward other. With nine
     * coordinates, indices 7 and 8 get stepOther.
     */
    private void initSimplex() {
        this.evaluations = 0;
        this.vertices = new ArrayList();
        double[] representation = this.pose.getRepresentation().getInternal();
        this.normalizeOrientation(representation);
        Vertex currentVertex = new Vertex();
        currentVertex.coordinates = (double[])representation.clone();
        currentVertex.energy = this.evaluate(currentVertex.coordinates);
        this.vertices.add(currentVertex);
        this.dimensions = currentVertex.coordinates.length;

        // one extra vertex per dimension, offset by the step size of that coordinate group
        for(int i = 0; i < this.dimensions; ++i) {
            currentVertex = new Vertex();
            double[] newCoor = (double[])representation.clone();
            if (i < 3) {
                newCoor[i] += this.stepTranslation;
            } else if (i < 6) {
                newCoor[i] += this.stepOrientation;
            } else if (i < 7) {
                newCoor[i] += this.stepTorsion;
            } else {
                newCoor[i] += this.stepOther;
            }

            currentVertex.coordinates = newCoor;
            // An orientation step changes the axis direction only after renormalizing: axis (0, 0,
            // 1) plus 1.0 on x becomes (1, 0, 1), normalized to about (0.707, 0, 0.707).
            this.normalizeOrientation(currentVertex.coordinates);
            currentVertex.energy = this.evaluate(currentVertex.coordinates);
            // bestScore is seeded from the first offset vertex and lowered by later ones; the
            // first iterate call resets it from the sorted list.
            if (i == 0 || currentVertex.energy < this.bestScore) {
                this.bestScore = currentVertex.energy;
            }

            this.vertices.add(currentVertex);
        }

    }

    /**
     * Performs one simplex step. After sorting, the spread between best and worst decides between
     * a stall action and a move of the worst vertex. Each move path evaluates one or two trial
     * points and returns once the worst vertex is replaced; a shrink runs only when no trial point
     * is accepted.
     */
    private void iterate() {
        Collections.sort(this.vertices);
        if (this.verbose && this.bestScore != this.vertices.get(0).energy) {
            Logger.dev("New best energy: " + this.vertices.get(0).energy + " (#evaluations: " + this.evaluations + ")");
        }

        // Read after sorting, so these are the lowest, second-highest and highest energies.
        this.bestScore = this.vertices.get(0).energy;
        double secondWorst = this.vertices.get(this.dimensions - 1).energy;
        double worst = this.vertices.get(this.dimensions).energy;
        if (this.verbose) {
            double mean = 0.0;

            for(int i = 0; i < this.vertices.size(); ++i) {
                mean += this.vertices.get(i).energy;
            }

            mean /= (double)this.vertices.size();
            Logger.dev("best: " + this.bestScore + " sec-worst: " + secondWorst + " worst: " + worst + " mean: " + mean);
        }

        // For example, best −10 and worst −9.995 give 0.005, below the default 0.01; relative mode
        // gives 0.0005.
        double check = Math.abs(this.bestScore - worst);
        if (this.relativeTolerance) {
            check /= Math.abs(this.bestScore);
        }

        if (check < this.tolerance) {
            if (this.restartOnStall) {
                this.restartSimplex();
            } else {
                this.converged = true;
            }

        } else {
            // centroid of all vertices except the worst
            double[] centroid = (double[])this.vertices.get(0).coordinates.clone();

            for(int i = 1; i < this.vertices.size() - 1; ++i) {
                for(int j = 0; j < this.vertices.get(i).coordinates.length; ++j) {
                    centroid[j] += this.vertices.get(i).coordinates[j];
                }
            }

            // The loop above sums the first dimensions vertices, so dividing by dimensions gives
            // their mean.
            for(int i = 0; i < centroid.length; ++i) {
                centroid[i] /= (double)this.dimensions;
            }

            this.normalizeOrientation(centroid);
            double[] reflected = (double[])centroid.clone();

            for(int i = 0; i < reflected.length; ++i) {
                // Computes centroid × (1 + reflection) − reflection × worst. In one dimension,
                // with centroid 2 and worst 4, this gives 0.
                reflected[i] *= 1.0 + this.reflection;
                reflected[i] -= this.reflection * this.vertices.get(this.dimensions).coordinates[i];
            }

            this.normalizeOrientation(reflected);
            double reflectedScore = this.evaluate(reflected);
            // A reflected point scoring between the best and the second-worst replaces the worst
            // vertex directly.
            if (reflectedScore < secondWorst && reflectedScore >= this.bestScore) {
                this.vertices.get(this.dimensions).energy = reflectedScore;
                this.vertices.get(this.dimensions).coordinates = reflected;

            } else {
                double contractionScore;
                if (reflectedScore < this.bestScore) {
                    // Expansion: with the default coefficients, the trial point is 3 × centroid −
                    // 2 × worst, which is 3·2 − 2·4 = −2 in the example. The better of the
                    // expanded and reflected points replaces the worst vertex.
                    double acceleration = this.reflection * this.contraction;
                    double[] expanded = (double[])centroid.clone();

                    for(int i = 0; i < expanded.length; ++i) {
                        expanded[i] *= 1.0 + acceleration;
                        expanded[i] -= acceleration * this.vertices.get(this.dimensions).coordinates[i];
                    }

                    this.normalizeOrientation(expanded);
                    contractionScore = this.evaluate(expanded);
                    if (contractionScore < reflectedScore) {
                        this.vertices.get(this.dimensions).energy = contractionScore;
                        this.vertices.get(this.dimensions).coordinates = expanded;
                    } else {
                        this.vertices.get(this.dimensions).energy = reflectedScore;
                        this.vertices.get(this.dimensions).coordinates = reflected;
                    }
                    return;

                } else if (reflectedScore >= secondWorst) {
                    if (reflectedScore < worst) {
                        // contractionScore here holds the coefficient reflection × expansion =
                        // 0.5, giving centroid + 0.5 × (centroid − worst), which is 1 in the
                        // example. The point is kept if it scores no worse than the reflected one.
                        contractionScore = this.reflection * this.expansion;
                        double[] contracted = (double[])centroid.clone();

                        for(int i = 0; i < contracted.length; ++i) {
                            contracted[i] *= 1.0 + contractionScore;
                            contracted[i] -= contractionScore * this.vertices.get(this.dimensions).coordinates[i];
                        }

                        this.normalizeOrientation(contracted);
                        double contractionScore2 = this.evaluate(contracted);
                        if (contractionScore2 <= reflectedScore) {
                            this.vertices.get(this.dimensions).energy = contractionScore2;
                            this.vertices.get(this.dimensions).coordinates = contracted;
                            return;
                        }
                    } else {
                        // Inside contraction: centroid × (1 − expansion) + expansion × worst,
                        // which is the midpoint 3 in the example. The point is kept if it scores
                        // no worse than the worst vertex.
                        double[] inverse = (double[])centroid.clone();

                        for(int i = 0; i < inverse.length; ++i) {
                            inverse[i] *= 1.0 - this.expansion;
                            inverse[i] += this.expansion * this.vertices.get(this.dimensions).coordinates[i];
                        }

                        this.normalizeOrientation(inverse);
                        double inverseScore = this.evaluate(inverse);
                        if (inverseScore <= worst) {
                            this.vertices.get(this.dimensions).energy = inverseScore;
                            this.vertices.get(this.dimensions).coordinates = inverse;
                            return;
                        }
                    }
                }

                if (this.verbose) {
                    Logger.dev("Reduction, best energy: " + this.bestScore);
                }

                // shrink all vertices towards the best one
                for(int i = 1; i < this.vertices.size(); ++i) {
                    for(int j = 0; j < this.vertices.get(i).coordinates.length; ++j) {
                        // Each coordinate keeps shrinkage of its distance to vertex 0, so with 0.5
                        // a coordinate of 4 against a best of 2 becomes 3. A shrink costs
                        // dimensions evaluations.
                        this.vertices.get(i).coordinates[j] = this.vertices.get(0).coordinates[j] + this.shrinkage * (this.vertices.get(i).coordinates[j] - this.vertices.get(0).coordinates[j]);
                    }

                    this.normalizeOrientation(this.vertices.get(i).coordinates);
                    this.vertices.get(i).energy = this.evaluate(this.vertices.get(i).coordinates);
                    if (this.verbose && this.vertices.get(i).energy < this.bestScore) {
                        Logger.dev("Improvement observed: Vertex " + i + ": " + this.vertices.get(i).energy);
                    }
                }

            }
        }
    }

    double evaluate(double[] coordinate) {
        // Writes the trial point into the shared pose before scoring so the force field sees it.
        // Every call counts toward maxEvaluations.
        this.pose.setRepresentation(new Pose.Representation(coordinate));
        double energy = this.forceField.calcScore(this.forceFieldInfo, this.pose);
        ++this.evaluations;
        if (this.progressActivity != null && this.evaluations % 100 == 0) {
            this.progressActivity.setProgress(this.evaluations, this.maxEvaluations);
        }

        return energy;
    }

    /**
     * Rebuilds vertices 1 to dimensions around vertex 0, which iterate has just sorted to be the
     * best: vertex i is vertex 0 plus restartStep on coordinate i − 1. The restart costs
     * dimensions evaluations.
     */
    private void restartSimplex() {
        if (this.verbose) {
            Logger.dev("NelderMead: reinitialize");
        }

        for(int i = 1; i < this.vertices.size(); ++i) {
            this.vertices.get(i).coordinates = (double[])this.vertices.get(0).coordinates.clone();
            this.vertices.get(i).coordinates[i - 1] += this.restartStep;
            this.normalizeOrientation(this.vertices.get(i).coordinates);
            this.vertices.get(i).energy = this.evaluate(this.vertices.get(i).coordinates);
        }

    }

    // coordinates 3..5 hold the orientation axis, which is kept at unit length
    private void normalizeOrientation(double[] coor) {
        // Needs at least six entries; a shorter array throws ArrayIndexOutOfBoundsException.
        MutableVector3 v = new MutableVector3(coor[3], coor[4], coor[5]);
        v.normalize();
        coor[3] = v.getX();
        coor[4] = v.getY();
        coor[5] = v.getZ();
    }

    /**
     * Sets the initSimplex offsets for the four coordinate groups; they take effect when the next
     * run builds its simplex.
     */
    public void setSteps(double translation, double orientation, double torsion, double other) {
        this.stepTranslation = translation;
        this.stepOrientation = orientation;
        this.stepTorsion = torsion;
        this.stepOther = other;
    }

    public int getEvaluations() {
        return this.evaluations;
    }

    public String getName() {
        return "Nelder-Mead";
    }

    /**
     * Set during initSimplex and refreshed from the sorted vertices at the start of each iterate
     * call.
     */
    public double getBestScore() {
        return this.bestScore;
    }

    /**
     * Null before any run; otherwise wraps vertex 0's coordinates.
     */
    public Pose.Representation getBestRepresentation() {
        return this.vertices != null ? new Pose.Representation(this.vertices.get(0).coordinates) : null;
    }

    public double getReflection() {
        return this.reflection;
    }

    public void setReflection(double reflection) {
        this.reflection = reflection;
    }

    public double getContraction() {
        return this.contraction;
    }

    public void setContraction(double contraction) {
        this.contraction = contraction;
    }

    public double getExpansion() {
        return this.expansion;
    }

    public void setExpansion(double expansion) {
        this.expansion = expansion;
    }

    public double getShrinkage() {
        return this.shrinkage;
    }

    public void setShrinkage(double shrinkage) {
        this.shrinkage = shrinkage;
    }

    public void setRelativeTolerance(boolean relativeTolerance) {
        this.relativeTolerance = relativeTolerance;
    }

    public boolean isRelativeTolerance() {
        return this.relativeTolerance;
    }

    public boolean isRestartOnStall() {
        return this.restartOnStall;
    }

    public void setRestartOnStall(boolean restartOnStall) {
        this.restartOnStall = restartOnStall;
    }

    public double getTolerance() {
        return this.tolerance;
    }

    public void setTolerance(double tolerance) {
        this.tolerance = tolerance;
    }

    public double getRestartStep() {
        return this.restartStep;
    }

    public void setRestartStep(double restartStep) {
        this.restartStep = restartStep;
    }

    public double getStepTranslation() {
        return this.stepTranslation;
    }

    public void setStepTranslation(double stepTranslation) {
        this.stepTranslation = stepTranslation;
    }

    public double getStepOrientation() {
        return this.stepOrientation;
    }

    public void setStepOrientation(double stepOrientation) {
        this.stepOrientation = stepOrientation;
    }

    public double getStepTorsion() {
        return this.stepTorsion;
    }

    public void setStepTorsion(double stepTorsion) {
        this.stepTorsion = stepTorsion;
    }

    public double getStepOther() {
        return this.stepOther;
    }

    public void setStepOther(double stepOther) {
        this.stepOther = stepOther;
    }

    public int getMaxEvaluations() {
        return this.maxEvaluations;
    }

    public void setMaxEvaluations(int maxEvaluations) {
        this.maxEvaluations = maxEvaluations;
    }

    /**
     * A simplex point. Ordering is by energy alone, ascending, while equals and hashCode also
     * compare coordinates, so two vertices can compare as 0 without being equal.
     */
    private static class Vertex implements Comparable<Vertex> {
        public double[] coordinates;
        public double energy;

        @Override
        public int compareTo(Vertex arg0) {
            return this.energy > arg0.energy ? 1 : (this.energy == arg0.energy ? 0 : -1);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj == null) {
                return false;
            } else if (this.getClass() != obj.getClass()) {
                return false;
            } else {
                Vertex other = (Vertex)obj;
                if (!Arrays.equals(this.coordinates, other.coordinates)) {
                    return false;
                } else {
                    return this.energy == other.energy;
                }
            }
        }

        @Override
        public int hashCode() {
            int result = 1;
            result = 31 * result + Double.hashCode(this.energy);
            result = 31 * result + Arrays.hashCode(this.coordinates);
            return result;
        }
    }
}
