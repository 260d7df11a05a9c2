package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.data.framework.algorithm.LongParameterValueDefinitionBeanValue;

import java.io.ObjectStreamException;

/**
 * Closed range of Long values. A null bound means that side is unbounded.
 */
public class LongParameterValueDefinitionBean implements ParameterValueDefinition<Long>, ClcBean {

	private Long min;
	private Long max;

	/**
	 * Leaves both sides unbounded until restoreState fills the bounds.
	 */
	public LongParameterValueDefinitionBean() {
	}

	public LongParameterValueDefinitionBean(Long min, Long max) {
		this.min = min;
		this.max = max;
	}

	public Long getMin() {
		return min;
	}

	public Long getMax() {
		return max;
	}

	/**
	 * The range in interval notation, e.g. "[1, 10]"; an unbounded side is left empty, as in "[0, ]".
	 */
	@Override
	public String getDefinition() {
		return "[" + Null.asString(min, "") + ", " + Null.asString(max, "") + "]";
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		LongParameterValueDefinitionBeanValue val = new LongParameterValueDefinitionBeanValue();
		val.min = min;
		val.max = max;
		return val;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		LongParameterValueDefinitionBeanValue val = (LongParameterValueDefinitionBeanValue) value;
		this.min = val.min;
		this.max = val.max;
	}

}
