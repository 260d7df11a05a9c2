/*
 * Adapts a Parameter<?> to the AlgoParameterBean type: option, descriptions, mandatory flag and
 * role are read from the wrapped parameter, while each setter here and the value-definition,
 * value-type, group and multiplicity getters throw UnsupportedOperationException. Values are
 * exposed through a separate list built once in the constructor, in which each ClcUrlBean becomes
 * a ClcUrlParameter with the same name and URL and other values are copied as they are. That list
 * stays position-aligned with the parameter's own value list, because clearing it or removing
 * through its iterator also changes the internal list.
 */
package com.zalvevio.api.clientserver.clt.model.algo;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;
import com.zalvevio.client.thin.model.command.algo.parameter.DefaultBeanParameterValueDefinition;
import com.zalvevio.client.thin.model.command.algo.parameter.ParameterGroupBean;
import com.zalvevio.client.thin.model.command.algo.parameter.type.DoubleInt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LimitedAlgoParameterBean extends AlgoParameterBean<Object> {

	private static final long serialVersionUID = 5179793615623704850L;

	private Parameter<?> internalAlgoParameter;
	private List<Object> externalAlgoValues;

	public LimitedAlgoParameterBean(final Parameter<?> internalAlgoParameter) {
		this.internalAlgoParameter = internalAlgoParameter;
		// getValues() is read once here, and that same list object is captured by the anonymous
		// list, so later clear() or iterator removal on the exposed values reaches it.
		externalAlgoValues = createExternalAlgoValueHolder(internalAlgoParameter.getValues());
	}

	private List<Object> createExternalAlgoValueHolder(final List<?> internalAlgoValues) {
		// Only clear() and iterator() are overridden to mirror changes into internalAlgoValues;
		// the other ArrayList methods act on the external copy alone.
		final List<Object> list = new ArrayList<Object>() {

			private static final long serialVersionUID = -3694872941856254075L;

			@Override
			public void clear() {
				super.clear();
				internalAlgoValues.clear();
			}

			@Override
			public Iterator<Object> iterator() {
				return createCoupledIterator(super.iterator(), internalAlgoValues.iterator());
			}

			// Walks the external values while moving the internal iterator in step, so remove() affects both lists
			private Iterator<Object> createCoupledIterator(final Iterator<Object> externalIterator, final Iterator<?> internalIterator) {
				// next() advances the internal iterator before returning the external element, so
				// both cursors sit on the same index; after two next() calls, remove() drops index
				// 1 from both lists.
				return new Iterator<Object>() {
					@Override
					public Object next() {
						internalIterator.next();
						return externalIterator.next();
					}
					@Override
					public boolean hasNext() {
						// The internal result is ignored; only the external list decides whether
						// iteration continues.
						internalIterator.hasNext();
						return externalIterator.hasNext();
					}
					@Override
					public void remove() {
						// The internal element is removed first, so if that call throws, the
						// external element is left in place.
						internalIterator.remove();
						externalIterator.remove();
					}
				};
			}
		};

		// Filling uses add(), which is not overridden, so the internal list is untouched while
		// copying and positions match one to one: [ClcUrlBean, "x"] becomes [ClcUrlParameter,
		// "x"].
		for (final Object object : internalAlgoValues) {
			if (object instanceof ClcUrlBean) {
				final ClcUrlParameter localClcUrl = new ClcUrlParameter(((ClcUrlBean) object).getName(), ((ClcUrlBean) object).getUrl());
				list.add(localClcUrl);
			} else {
				list.add(object);
			}
		}
		return list;
	}

	@Override
	public List<Object> getValues() {
		// Returns the live coupled list rather than a copy, so a caller's clear() or iterator
		// removal also edits the wrapped parameter's values.
		return externalAlgoValues;
	}

	@Override
	public String getOption() {
		return internalAlgoParameter.getOption();
	}

	@Override
	public String getShortDescription() {
		return internalAlgoParameter.getShortDescription();
	}

	@Override
	public String getLongDescription() {
		return internalAlgoParameter.getLongDescription();
	}

	@Override
	public boolean isMandatory() {
		return internalAlgoParameter.isMandatory();
	}

	@Override
	public String getRole() {
		return internalAlgoParameter.getRole();
	}

	@Override
	public void setOption(final String option) throws UnsupportedOperationException {
		// Descriptive fields come from the wrapped parameter and cannot be changed through this
		// bean; the same holds for mandatory, role and values below.
		throw new UnsupportedOperationException("not available for internal Algo Parameter");
	}

	@Override
	public void setShortDescription(final String shortDescription) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("not available for internal Algo Parameter");
	}

	@Override
	public void setLongDescription(final String longDescription) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("not available for internal Algo Parameter");
	}

	@Override
	public DefaultBeanParameterValueDefinition getValueDefinition() throws UnsupportedOperationException {
		// Value definition, value type, parameter group and multiplicity have no source in the
		// wrapped parameter here, so both reading and writing them throw.
		throw new UnsupportedOperationException("not available for internal Algo Parameter");
	}

	@Override
	public void setValueDefinition(final DefaultBeanParameterValueDefinition valueDefinition) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("not available for internal Algo Parameter");
	}

	@Override
	public void setMandatory(final boolean mandatory) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("not available for internal Algo Parameter");
	}

	@Override
	public void setValues(final List<? extends Object> values) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("not available for internal Algo Parameter");
	}

	@Override
	public AlgoParameterValueType getValueType() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("not available for internal Algo Parameter");
	}

	@Override
	public void setValueType(final AlgoParameterValueType valueType) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("not available for internal Algo Parameter");
	}

	@Override
	public void setRole(final String role) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("not available for internal Algo Parameter");
	}

	@Override
	public ParameterGroupBean getParameterGroup() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("not available for internal Algo Parameter");
	}

	@Override
	public void setParameterGroup(final ParameterGroupBean parameterGroup) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("not available for internal Algo Parameter");
	}

	@Override
	public DoubleInt getMultiplicity() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("not available for internal Algo Parameter");
	}

	@Override
	public void setMultiplicity(final DoubleInt multiplicity) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("not available for internal Algo Parameter");
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Mixes super.hashCode() with both fields using 31; the values list hashes by its
		// elements, so editing the exposed values changes the hash.
		int result = super.hashCode();
		result = prime * result + ((externalAlgoValues == null) ? 0 : externalAlgoValues.hashCode());
		result = prime * result + ((internalAlgoParameter == null) ? 0 : internalAlgoParameter.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// The superclass comparison runs before the class check, and getClass() equality rejects
		// subclasses; the fields compared match those hashed above.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final LimitedAlgoParameterBean other = (LimitedAlgoParameterBean) obj;
		if (externalAlgoValues == null) {
			if (other.externalAlgoValues != null) {
				return false;
			}
		} else if (!externalAlgoValues.equals(other.externalAlgoValues)) {
			return false;
		}
		if (internalAlgoParameter == null) {
			if (other.internalAlgoParameter != null) {
				return false;
			}
		} else if (!internalAlgoParameter.equals(other.internalAlgoParameter)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Only delegating getters are called here, so building the string avoids the accessors
		// that throw.
		return "LimitedAlgoParameterBean [internalAlgoParameter=" + internalAlgoParameter + ", externalAlgoValues=" + externalAlgoValues + ", getOption()=" + getOption()
				+ ", getShortDescription()=" + getShortDescription() + ", getLongDescription()=" + getLongDescription() + ", isMandatory()=" + isMandatory() + ", getRole()=" + getRole()
				+ "]";
	}

}
