package com.zalvevio.api.base.process;

import com.zalvevio.api.base.util.Indexer;
import com.zalvevio.api.base.util.primitive.bools.BooleanCollections;
import com.zalvevio.api.base.util.primitive.bools.BooleanList;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;

/**
 * Helper class for calculation fractions for the {@link Activity#getChildActivity(double)} method.      
 */
public final class FractionCalculator {

	/**
	 * Name-to-index map; weights and present are parallel lists indexed by the same positions.
	 */
	private final Indexer<String> indexer;
	private final IntegerList weights;
	private final BooleanList present;
	/**
	 * Sum of weights of present activities only; the denominator in getFraction.
	 */
	private int totalPresentWeight = 0;
	
	/**
	 * Creates an empty instance.
	 */
	public FractionCalculator() {
		this.indexer = new Indexer<>();
		this.weights = IntegerCollections.mutableListOf();
		this.present = BooleanCollections.mutableListOf();
	}

	/**
	 * Defines the weight and whether the specified activity is present.
	 * An activity with weight zero is considered to have no influence, which can then be achieved by setting the value present to false. 
	 */
	public FractionCalculator set(String activity, int weight, boolean isPresent) {
		// Weight is applied first, then presence, so the total is adjusted with the new weight.
		return setWeight(activity, weight).setIsPresent(activity, isPresent);
	}
	
	/**
	 * Defines the weight of the specified activity.
	 * No weight is considered equivalent to 1.
	 * @param activity an arbitrary string identifying the activity
	 * @param weight specifies the number of "virtual" fractions which this activity should occupy.
	 */
	public FractionCalculator setWeight(String activity, int weight) {
		int index = indexer.indexOf(activity);
		// An index equal to the current list size means the name was just added.
		if (index==weights.size()) {
			// was not found, so we add it to the list and treat it equally with the rest
			weights.add(weight);
			present.add(true);
			// New activities start present, so their weight enters the total at once.
			totalPresentWeight += weight;
		} else {
			boolean isPresent = present.get(index);
			// Only present activities contribute, so an absent one can change weight without
			// touching the total.
			if (isPresent) totalPresentWeight -= weights.get(index);
			weights.set(index, weight);
			if (isPresent) totalPresentWeight += weight;
		}
		return this;
	}
	
	/**
	 * Defines the activity as existing or not existing. 
	 * A value of false will cause this activity to be ignored when calculating fractions.
	 */
	public FractionCalculator setIsPresent(String activity, boolean isPresent) {
		int index = indexer.indexOf(activity);
		// A name first seen here gets the default weight 1, counted in the total even when marked
		// absent.
		if (index==present.size()) {
			// was not found, so we add it to the list and treat it equally with the rest
			weights.add(1); // the default weight
			present.add(isPresent);
			totalPresentWeight += 1;
		} else {
			boolean wasPresent = present.get(index);
			// The total changes only when presence actually flips, so repeated calls do not count
			// a weight twice.
			if (wasPresent && !isPresent) totalPresentWeight -= weights.get(index);
			else if (isPresent && !wasPresent) totalPresentWeight += weights.get(index);
			present.set(index, isPresent);
		}
		return this;
	}

	/**
	 * Gets the weighted fraction for this activity.
	 * @return a number between 0 (not present) and 1 (all weight).
	 */
	public double getFraction(String activity) {
		int index = indexer.indexOf(activity);
		// Names never passed to set, setWeight or setIsPresent are rejected.
		if (index==present.size()) throw new IllegalArgumentException("Unknown activity: "+activity);
		// Weights a=2, b=1, c=1 with c absent give a 2/3, b 1/3 and c 0.
		return present.get(index)?
				(double)weights.get(index)/(double)totalPresentWeight
				: 0;
	}

}
