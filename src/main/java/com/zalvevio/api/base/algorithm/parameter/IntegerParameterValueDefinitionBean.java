package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.data.framework.algorithm.IntegerParameterValueDefinitionBeanValue;

import java.io.ObjectStreamException;

/**
 * Closed range of Integer values. A null bound means that side is unbounded. The type is left raw
 * because the factory also uses it for Byte parameters, whose bounds are read as unsigned
 * integers.
 */
@SuppressWarnings("rawtypes")
public class IntegerParameterValueDefinitionBean implements ParameterValueDefinition, ClcBean {

	private Integer min;
	private Integer max;

	/**
	 * Leaves both sides unbounded until restoreState fills the bounds.
	 */
	public IntegerParameterValueDefinitionBean() {
	}

	public IntegerParameterValueDefinitionBean(Integer min, Integer max) {
		this.min = min;
		this.max = max;
	}

	public Integer getMin() {
		return min;
	}

	public Integer getMax() {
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
		IntegerParameterValueDefinitionBeanValue val = new IntegerParameterValueDefinitionBeanValue();
		val.min = min;
		val.max = max;
		return val;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		IntegerParameterValueDefinitionBeanValue val = (IntegerParameterValueDefinitionBeanValue) value;
		this.min = val.min;
		this.max = val.max;
	}

}
