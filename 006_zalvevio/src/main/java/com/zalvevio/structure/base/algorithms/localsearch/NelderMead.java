/*
 * Minimizes a force-field score over a pose's internal coordinate vector using the Nelder-Mead
 * simplex method. Each public optimize entry point sets the shared scratch pose and calls
 * initialize to build n+1 vertices. It then calls doIteration until the evaluation budget is spent
 * or termination is flagged. Every score goes through evaluate, which writes the candidate into
 * that one scratch pose, asks the force field for the score and counts the call. Each candidate
 * vector is passed through fixBoundaries, which rescales elements 3 to 5 to unit length, so
 * vectors need at least six elements.
 */
package com.zalvevio.structure.base.algorithms.localsearch;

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

public class NelderMead extends LocalSearchAlgorithm
{
	/**
	 * Coefficients of the simplex moves: expansion and outside contraction multiply the reflection
	 * coefficient, inside contraction uses contraction alone, and shrinkage scales each vertex's
	 * distance to the best vertex.
	 */
	private double reflection = 1, expansion = 2, contraction = 0.5, shrinkage = 0.5;
	
	/**
	 * Simplex of n+1 vertices; after the sort in doIteration, index 0 has the lowest energy and
	 * index n the highest.
	 */
	private List<Vertex> vertices;
	private int n;
	/**
	 * Scratch pose reused by every evaluate call; after a run it holds the last evaluated vector,
	 * not necessarily the best one.
	 */
	private Pose evaluationPose;
	
	private double bestEnergy;
	private int evaluations;
	
	/**
	 * With restart on, convergence rebuilds the simplex around the best vertex instead of setting
	 * terminated, so a run then ends only at the evaluation cap or an external stop.
	 */
	private boolean restartEnabled = true;  
	private double restartThreshold = 0.01;
	
	private boolean terminated;
	/**
	 * When set, the energy spread is divided by the absolute best energy before it is compared
	 * with restartThreshold.
	 */
	private boolean fractionalTerminationCriteria;

	private boolean verbose = false;

	/**
	 * Step added to one coordinate per non-best vertex when reinitialize rebuilds the simplex;
	 * unlike the offsets below, it is the same for every coordinate group.
	 */
	private double startDistance = 1;
	/**
	 * Per-group steps used only by initialize: indices 0-2, 3-5, 6, and 7 onward each get their
	 * own offset.
	 */
	private double translationOffset = 1, rotationVectorOffset = 1, rotationAngleOffset = 1, torsionAngleOffset = 1;
	
	/**
	 * Checked only before each iteration, so one iteration can overshoot it; a shrink alone
	 * evaluates n vertices.
	 */
	private int maxEvaluations = 2000;
	
	/**
	 * Read by evaluate for progress reports; only the ligand overload of optimize assigns it.
	 */
	private Activity activity;
	
	public NelderMead(MoleculeTable results, ForceField forceField, ForceFieldCachedInfo forceFieldInfo)
	{
		super(results, forceField, forceFieldInfo);
	}
	
	public NelderMead(ForceField forceField, ForceFieldCachedInfo forceFieldInfo)
	{
		super(null, forceField, forceFieldInfo);
	}
	
	/**
	 * The caller's pose becomes the scratch pose, so it is left holding the last evaluated vector;
	 * read the result through getBestRepresentation.
	 */
	public void optimize(Pose p)
	{
		terminated = false;
		evaluationPose = p;
		
		initialize();
		
		while (evaluations < maxEvaluations && !terminated)
		{
			doIteration();
		}
	}
	
	/**
	 * The activity parameter is not stored, so evaluate still reports to whatever the field holds.
	 * An iteration can use several evaluations, so the status text is refreshed only when the
	 * count lands on a multiple of ten. bestEnergy is the value from the start of the last
	 * iteration. Until it beats initialEnergy, the status shows initialEnergy.
	 */
	public void optimizeForBindingSite(Pose p, Activity activity, double initialEnergy)
	{
		terminated = false;
		evaluationPose = p;
		
		initialize();
		
		while (evaluations < maxEvaluations && !terminated && !activity.shouldStop())
		{
			doIteration();
			activity.setProgress(evaluations, maxEvaluations);
			
			if (evaluations % 10 == 0)
			{
				if (bestEnergy < initialEnergy)
				{
					activity.setCurrentActivity(String.format("Score: %.4f (Difference: %.3f)", bestEnergy, bestEnergy - initialEnergy));
				}
				else
				{
					activity.setCurrentActivity(String.format("Score: %.4f", initialEnergy));
				}
			}
		}
	}
	
	/**
	 * Optimizes a fresh pose built from the ligand, then appends vertex 0 as a new molecule. Its
	 * data row is the ligand name followed by the energy, laid out against the results header.
	 */
	@Override
	public void optimize(Ligand originalLigand, Activity activity)
	{
		this.activity = activity;
		terminated = false;
		evaluationPose = new Pose(originalLigand);		
		
		initialize();
		
		while (evaluations < maxEvaluations && !terminated)
		{
			doIteration();
		}
		
		if (hasResults())
		{
			Pose result = new Pose(originalLigand, new Pose.Representation(vertices.get(0).representation));
			List<Object> data = new ArrayList<Object>();
			data.add(originalLigand.getName());
			data.add(vertices.get(0).energy);
			result.setMoleculeData(new MoleculeData(data, results.getHeader()));
			results.addMolecule(result);
		}
		
		// With assertions on, this re-scores vertex 0, which also increments evaluations and
		// rewrites the scratch pose; equality needs a deterministic score.
		assert vertices.get(0).energy == evaluate(vertices.get(0).representation) : "Mismatch: " + vertices.get(0).energy + " and " + evaluate(vertices.get(0).representation);
		
		if (verbose)
		{
			Logger.dev("Found pose with energy: " + vertices.get(0).energy + " (#evaluations: " + evaluations + ")");
		}
		
		if (activity != null)
		{
			activity.setProgress(1.0);
		}
	}
	
	/**
	 * Vertex 0 is the pose's own vector, and vertex i+1 copies it with coordinate i raised by its
	 * group's offset. For example, with 10 coordinates, index 2 gets translationOffset and index 8
	 * gets torsionAngleOffset.
	 */
	private void initialize()
	{
		evaluations = 0;
		
		vertices = new ArrayList<>();
		
		double[] representation = evaluationPose.getRepresentation().getInternal();
		// Normalized before cloning, so vertex 0 and every perturbed copy start from a unit
		// rotation vector.
		fixBoundaries(representation);
		
		// Add first vertex
		Vertex vx = new Vertex();
		vx.representation = representation.clone();
		vx.energy = evaluate(vx.representation);
		vertices.add(vx);
				
		n = vx.representation.length;
		
		for (int i = 0; i < n; i++)
		{
			Vertex v = new Vertex();
			double[] r = representation.clone();
			
			if (i < 3)
			{
				// move a little along x, y, or z
				r[i] += translationOffset;
			}
			else if (i < 6)
			{
				// rotate vector around x, y, or z
				r[i] += rotationVectorOffset;
			}
			else if (i < 7)
			{
				// rotate angle
				r[i] += rotationAngleOffset;
			}
			else
			{
				// rotate torsions
				r[i] += torsionAngleOffset;
			}
	
			v.representation = r;
			// Raising one of elements 3 to 5 changes both the length and the direction of the
			// rotation vector; renormalizing keeps only the direction change, e.g. (0,0,1) raised
			// at index 3 becomes (1,0,1) and then about (0.707,0,0.707).
			fixBoundaries(v.representation);
			v.energy = evaluate(v.representation);
			
			// Tracks the lowest energy among the perturbed vertices only; doIteration overwrites
			// it from the sorted list before using it.
			if (i == 0 || v.energy < bestEnergy)
			{
				bestEnergy = v.energy;
			}
			
			vertices.add(v);
		}
	}
	
	/**
	 * One simplex step: sort, test convergence, then try reflection, expansion or contraction to
	 * replace the worst vertex, and shrink toward the best vertex if none is accepted.
	 */
	private void doIteration()
	{
		// Sort vertices from lowest to highest energy. 0 is the best and n is the worst.
		Collections.sort(vertices);
		
		if (verbose && bestEnergy != vertices.get(0).energy)
		{
			Logger.dev("New best energy: " + vertices.get(0).energy + " (#evaluations: " + evaluations + ")");
		}
		
		bestEnergy = vertices.get(0).energy;
		// With n+1 vertices, index n-1 is the second worst.
		double secondWorstEnergy = vertices.get(n-1).energy;
		double worstEnergy = vertices.get(n).energy;
		
		if (verbose)
		{
			double meanEnergy = 0;
			
			for (int i = 0; i < vertices.size(); i++)
			{	
				meanEnergy += vertices.get(i).energy;
			}
			
			meanEnergy /= vertices.size();
			
			Logger.dev("best: " + bestEnergy + " sec-worst: " + secondWorstEnergy + " worst: " + worstEnergy + " mean: " + meanEnergy);
		}
		
		// compute termination criteria
		double terminationValue = Math.abs(bestEnergy - worstEnergy);
		
		// If the best energy is zero, the quotient is infinite or NaN, and neither is below the
		// threshold, so no restart or termination follows.
		if (fractionalTerminationCriteria)
		{
			terminationValue /= Math.abs(bestEnergy);
		}
		
		// Either branch spends this iteration without a simplex move; a restart costs n
		// evaluations.
		if (terminationValue < restartThreshold)
		{
			if (restartEnabled)
			{
				// reinitialize
				reinitialize();
			}
			else
			{
				// terminate
				terminated = true;
			}

			return;
		}
		
		// compute vertex mean
		double[] vertexMean = vertices.get(0).representation.clone();
		
		// The loop stops before index n, so the centroid sums the n best vertices and excludes the
		// worst; dividing by n below matches that count.
		for (int i = 1; i < vertices.size() - 1; i++)
		{
			for (int j = 0; j < vertices.get(i).representation.length; j++)
			{
				vertexMean[j] += vertices.get(i).representation[j];
			}
		}
		
		for (int i = 0; i < vertexMean.length; i++)
		{
			vertexMean[i] /= n;
		}
		
		// The averaged rotation vector is shorter than unit length unless all the vectors agree,
		// so it is renormalized here.
		fixBoundaries(vertexMean);
		
		// compute vertex reflection
		double[] vertexReflection = vertexMean.clone();
		
		// Computes c + reflection*(c - worst): with c = 2, worst = 5 and reflection 1, the point
		// is -1.
		for (int i = 0; i < vertexReflection.length; i++)
		{
			vertexReflection[i] *= 1 + reflection;
			vertexReflection[i] -= reflection * vertices.get(n).representation[i];
		}
		
		fixBoundaries(vertexReflection);
		
		double reflectionEnergy = evaluate(vertexReflection);
		
		// The reflection replaces the worst vertex when its energy lies between the best and the
		// second-worst energies.
		if (reflectionEnergy < secondWorstEnergy && reflectionEnergy >= bestEnergy)
		{
			// Use reflection result
			vertices.get(n).energy = reflectionEnergy;
			vertices.get(n).representation = vertexReflection;
			return;
		}
		else if (reflectionEnergy < bestEnergy)
		{
			// Extend in the direction if better than reflection
			double s = reflection * expansion;
			
			double[] vertexExpansion = vertexMean.clone();

			for (int i = 0; i < vertexExpansion.length; i++)
			{
				vertexExpansion[i] *= 1 + s;
				vertexExpansion[i] -= s * vertices.get(n).representation[i];
			}
			
			fixBoundaries(vertexExpansion);
			
			double expansionEnergy = evaluate(vertexExpansion);
			
			if (expansionEnergy < reflectionEnergy)
			{
				// Accept expansion
				vertices.get(n).energy = expansionEnergy;
				vertices.get(n).representation = vertexExpansion;
			}
			else
			{
				// Accept reflection
				vertices.get(n).energy = reflectionEnergy;
				vertices.get(n).representation = vertexReflection;
			}
			return;
		}
		else if (reflectionEnergy >= secondWorstEnergy)
		{
			// Check for contraction
			if (reflectionEnergy < worstEnergy)
			{
				// Outside contraction
				double s = reflection * contraction;
				double[] vertexOutsideContraction = vertexMean.clone();
				
				for (int i = 0; i < vertexOutsideContraction.length; i++)
				{
					vertexOutsideContraction[i] *= 1 + s;
					vertexOutsideContraction[i] -= s * vertices.get(n).representation[i];
				}
				
				fixBoundaries(vertexOutsideContraction);
				
				double outsideContractionEnergy = evaluate(vertexOutsideContraction);
				
				if (outsideContractionEnergy <= reflectionEnergy)
				{
					// Accept outside contraction
					vertices.get(n).energy = outsideContractionEnergy;
					vertices.get(n).representation = vertexOutsideContraction;
					return;
				}
			}
			else
			{
				// Inside contraction
				double[] vertexInsideContraction = vertexMean.clone();
				
				// Computes (1 - contraction)*c + contraction*worst, a point between the centroid
				// and the worst vertex: c = 2 and worst = 5 give 3.5.
				for (int i = 0; i < vertexInsideContraction.length; i++)
				{
					vertexInsideContraction[i] *= 1 - contraction;
					vertexInsideContraction[i] += contraction * vertices.get(n).representation[i];
				}
				
				fixBoundaries(vertexInsideContraction);
				
				double insideContractionEnergy = evaluate(vertexInsideContraction);
				
				if (insideContractionEnergy <= worstEnergy)
				{
					// Accept inside contraction
					vertices.get(n).energy = insideContractionEnergy;
					vertices.get(n).representation = vertexInsideContraction;
					return;
				}
			}
		}
		
		// If we do not return above, then perform reduction
		
		if (verbose)
		{
			Logger.dev("Reduction, best energy: " + bestEnergy);
		}
		
		// Each non-best vertex moves toward vertex 0 in place: with best 1, vertex 4 and shrinkage
		// 0.5, it becomes 2.5. Vertex 0 keeps its energy and the others are re-scored.
		for (int i = 1; i < vertices.size(); i++)
		{
			double d;
			
			for (int j = 0; j < vertices.get(i).representation.length; j++)
			{
				d = vertices.get(i).representation[j] - vertices.get(0).representation[j];
				vertices.get(i).representation[j] = vertices.get(0).representation[j] + shrinkage * d;
			}
						
			fixBoundaries(vertices.get(i).representation);
			vertices.get(i).energy = evaluate(vertices.get(i).representation);
			
			if (verbose && vertices.get(i).energy < bestEnergy)
			{
				Logger.dev("Improvement observed: Vertex " + i + ": " + vertices.get(i).energy);
			}
		}
	}
	
	/**
	 * Every call overwrites the scratch pose's representation, so callers must not rely on that
	 * pose holding an earlier vector. Progress goes to the activity field on every hundredth
	 * evaluation.
	 */
	double evaluate(double[] representation)
	{
		evaluationPose.setRepresentation(new Pose.Representation(representation));
		double score = forceField.calcScore(forceFieldInfo, evaluationPose);
		evaluations++;
		
		if (activity != null && evaluations % 100 == 0)
		{
			activity.setProgress(evaluations, maxEvaluations);
		}
		
		return score;
	}
	
	/**
	 * Restarts around the current best: vertex i becomes the best vector with coordinate i-1
	 * raised by startDistance, costing n evaluations and leaving vertex 0 untouched.
	 */
	private void reinitialize()
	{
		if (verbose)
		{
			Logger.dev("NelderMead: reinitialize");
		}
		
		Vertex vx;
		
		for (int i = 1; i < vertices.size(); i++)
		{
			vx = vertices.get(i);
			vx.representation = vertices.get(0).representation.clone();
			vx.representation[i-1] += startDistance;
			fixBoundaries(vx.representation);
			vx.energy = evaluate(vx.representation);
		}
	}
	
	/**
	 * Rescales elements 3 to 5 to unit length in place; other elements, including the angle at
	 * index 6, are not clamped.
	 */
	private void fixBoundaries(double[] representation)
	{
		MutableVector3 v = new MutableVector3(representation[3], representation[4], representation[5]);
		v.normalize();
		representation[3] = v.getX();
		representation[4] = v.getY();
		representation[5] = v.getZ();
	}
	
	public void setOffsets(double translationOffset, double rotationVectorOffset, double rotationAngleOffset, double torsionAngleOffset)
	{
		this.translationOffset = translationOffset;
		this.rotationVectorOffset = rotationVectorOffset;
		this.rotationAngleOffset = rotationAngleOffset;
		this.torsionAngleOffset = torsionAngleOffset;
	}
	
	public int getEvaluations()
	{
		return evaluations;
	}
	
	public String getDisplayName()
	{
		return "Nelder-Mead";
	}
	
	public double getBestEnergy()
	{
		return bestEnergy;
	}
	
	/**
	 * Null before any optimize call; otherwise it is vertex 0, the lowest energy as of the sort at
	 * the start of the last iteration.
	 */
	public Pose.Representation getBestRepresentation()
	{
		if (vertices != null)
		{
			return new Pose.Representation(vertices.get(0).representation);
		}
		
		return null;
	}

	public double getReflection()
	{
		return reflection;
	}

	public void setReflection(double reflection)
	{
		this.reflection = reflection;
	}

	public double getExpansion()
	{
		return expansion;
	}

	public void setExpansion(double expansion)
	{
		this.expansion = expansion;
	}

	public double getContraction()
	{
		return contraction;
	}

	public void setContraction(double contraction)
	{
		this.contraction = contraction;
	}

	public double getShrinkage()
	{
		return shrinkage;
	}

	public void setShrinkage(double shrinkage)
	{
		this.shrinkage = shrinkage;
	}
	
	public void setFractionalTerminationCriteria(boolean enabled)
	{
		fractionalTerminationCriteria = enabled;
	}
	
	public boolean getFactionalTerminationCriteria()
	{
		return fractionalTerminationCriteria;
	}

	public boolean isRestartEnabled()
	{
		return restartEnabled;
	}

	public void setRestartEnabled(boolean restartEnabled)
	{
		this.restartEnabled = restartEnabled;
	}

	public double getRestartThreshold()
	{
		return restartThreshold;
	}

	public void setRestartThreshold(double restartThreshold)
	{
		this.restartThreshold = restartThreshold;
	}

	public double getStartDistance()
	{
		return startDistance;
	}

	public void setStartDistance(double startDistance)
	{
		this.startDistance = startDistance;
	}

	public double getTranslationOffset()
	{
		return translationOffset;
	}

	public void setTranslationOffset(double translationOffset)
	{
		this.translationOffset = translationOffset;
	}

	public double getRotationVectorOffset()
	{
		return rotationVectorOffset;
	}

	public void setRotationVectorOffset(double rotationVectorOffset)
	{
		this.rotationVectorOffset = rotationVectorOffset;
	}

	public double getRotationAngleOffset()
	{
		return rotationAngleOffset;
	}
	
	public void setRotationAngleOffset(double rotationAngleOffset)
	{
		this.rotationAngleOffset = rotationAngleOffset;
	}

	public double getTorsionAngleOffset()
	{
		return torsionAngleOffset;
	}

	public void setTorsionAngleOffset(double torsionAngleOffset)
	{
		this.torsionAngleOffset = torsionAngleOffset;
	}

	public int getMaxEvaluations()
	{
		return maxEvaluations;
	}

	public void setMaxEvaluations(int maxEvaluations)
	{
		this.maxEvaluations = maxEvaluations;
	}

	/**
	 * A candidate vector with its cached score; ordering is by energy alone, so sorting puts the
	 * lowest energy first.
	 */
	private static class Vertex implements Comparable<Vertex> {
        public double[] representation;

        public double energy;

        @Override
        public int compareTo(Vertex other) {
            // Any comparison where neither > nor == holds returns -1, which includes a NaN on
            // either side.
            return energy > other.energy ? 1 : (energy == other.energy ? 0 : -1);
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
            Vertex other = (Vertex) obj;
            // Equality needs identical array contents and energies; Collections.sort relies on
            // compareTo, not on this.
            return Arrays.equals(representation, other.representation) && energy == other.energy;
        }

        @Override
        public int hashCode() {
            // Combines the energy with the array contents, so vertices that are equal under equals
            // produce the same hash.
            int h = 1;
            h = h * 31 + Double.hashCode(energy);
            h = h * 31 + Arrays.hashCode(representation);
            return h;
        }
    }
}
