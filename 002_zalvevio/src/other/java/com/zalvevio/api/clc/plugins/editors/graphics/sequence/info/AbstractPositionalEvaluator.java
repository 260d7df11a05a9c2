package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.math.misc.Aggregate;

import java.util.EnumSet;
import java.util.Map;

/**
 * Partial implementation of PositionalEvaluator that provides support for no aggregates.
 */
public abstract class AbstractPositionalEvaluator<T extends Object> implements PositionalEvaluator<T>
{
	/** By default no aggregates is supported */
	public java.util.Set<Aggregate> getSupportedAggregates()
	{
		// The empty set tells callers not to ask for aggregates. getAggregateValuesNoNan throws if
		// they do.
		return EnumSet.noneOf(Aggregate.class);
	}

	/** This method should never be called when no aggregates are supported. */
	public void getAggregateValuesNoNan(T key, int start, int end,
			Map<Aggregate, Float> aggregateValues)
	{
		throw new UnsupportedOperationException();
	}
}
