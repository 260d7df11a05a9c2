package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.math.misc.Aggregate;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Abstract class helping to implement PositionalEvaluators, mainly used when
 * an evaluator class never needs to implement getAggregateValues.
 * 
 *
 * @param <T> the generic type
 */
public abstract class AbstractPositionalEvaluator<T> implements PositionalEvaluator<T> {

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.PositionalEvaluator#getSupportedAggregates()
	 */
	@Override
	public Set<Aggregate> getSupportedAggregates() {
		// An empty set tells callers that no aggregates are available, so getAggregateValuesNoNan
		// must not be called.
		return EnumSet.noneOf(Aggregate.class);
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.PositionalEvaluator#getAggregateValuesNoNan(java.lang.Object, int, int, java.util.Map)
	 */
	@Override
	public void getAggregateValuesNoNan(final T object, final int start, final int end, final Map<Aggregate, Float> aggregates) {
		// Only reached if a subclass advertises aggregates without overriding this method.
		throw new UnsupportedOperationException();
	}

}
