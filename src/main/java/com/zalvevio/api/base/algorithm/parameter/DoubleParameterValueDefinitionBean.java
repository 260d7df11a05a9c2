package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.data.framework.algorithm.DoubleParameterValueDefinitionBeanValue;

import java.io.ObjectStreamException;

/**
 * Range of Double values; each bound is inclusive or exclusive. A null bound means that side is
 * unbounded.
 */
public class DoubleParameterValueDefinitionBean implements ParameterValueDefinition<Double>, ClcBean {

	private Double min;
	private boolean minInclusive;
	private Double max;
	private boolean maxInclusive;

	/**
	 * Leaves both sides unbounded until restoreState fills the bounds.
	 */
	public DoubleParameterValueDefinitionBean() {
	}

	public DoubleParameterValueDefinitionBean(Double min, boolean minInclusive, Double max, boolean maxInclusive) {
		this.min = min;
		this.minInclusive = minInclusive;
		this.max = max;
		this.maxInclusive = maxInclusive;
	}

	public Double getMin() {
		return min;
	}

	public boolean isMinInclusive() {
		return minInclusive;
	}

	public Double getMax() {
		return max;
	}

	public boolean isMaxInclusive() {
		return maxInclusive;
	}

	/**
	 * The range in interval notation, e.g. "(0.0, 1.0]"; an unbounded side is left empty.
	 */
	@Override
	public String getDefinition() {
		return (minInclusive ? "[" : "(") + Null.asString(min, "") + ", " + Null.asString(max, "") + (maxInclusive ? "]" : ")");
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		DoubleParameterValueDefinitionBeanValue val = new DoubleParameterValueDefinitionBeanValue();
		val.min = min;
		val.minInclusive = minInclusive;
		val.max = max;
		val.maxInclusive = maxInclusive;
		return val;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		DoubleParameterValueDefinitionBeanValue val = (DoubleParameterValueDefinitionBeanValue) value;
		this.min = val.min;
		this.minInclusive = val.minInclusive;
		this.max = val.max;
		this.maxInclusive = val.maxInclusive;
	}

}
