package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.math.misc.Aggregate;

import java.util.Map;
import java.util.Set;

/**
 * Gives a value for each position of an object (a sequence, an alignment, ...), to be plotted or
 * turned into colors between the minimum and maximum limits.
 *
 * @param <T> the kind of object evaluated
 */
public interface PositionalEvaluator<T> {

	/**
	 * @param position the position
	 * @param representedInterval the number of positions the value stands for
	 * @return the value, or NaN when there is none
	 */
	float getValue(T object, int position, int representedInterval);

	/**
	 * As getValue, with a missing value (NaN) given as the minimum limit.
	 */
	default float getValueNoNan(T object, int position, int representedInterval) {
		float value = getValue(object, position, representedInterval);
		return Float.isNaN(value) ? getMinimumLimit(object) : value;
	}

	float getMinimumLimit(T object);

	float getMaximumLimit(T object);

	/**
	 * The aggregates that getAggregateValuesNoNan can give.
	 */
	Set<Aggregate> getSupportedAggregates();

	/**
	 * Puts the supported aggregates of the values from start to end into the map.
	 */
	void getAggregateValuesNoNan(T object, int start, int end, Map<Aggregate, Float> aggregates);
}
