/*
 * Pairs a value with the original input entry it arrived through, taking index, class key,
 * injected infos and display name from that entry. Instances start without a definition, and
 * withDefinition builds a copy holding the same value and entry with the new definition. Identity
 * keys compare the entry's original workflow element, so values arriving through the same element
 * share an identity.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;

import java.util.Collection;

/**
 * Wraps a value in the input channel that corresponds to the specified original input.
 */
class OriginalInputWrapper<T> extends IterateUnitWrapper<T> {
	private final OriginalInputEntry original;

	public OriginalInputWrapper(T value, OriginalInputEntry original) {
		this(value, nullDefinition, original);
	}

	private OriginalInputWrapper(T value, PredeterminedIterateUnitDefinition definition, OriginalInputEntry original) {
		super(value, definition);
		this.original = original;
	}

	public Integer getIndex() {
		return original.getIndex();
	}

	public String getClassKey() {
		return original.getClassKey();
	}

	public IdentityKey identityKey() {
		return new ElementIdentity();
	}

	public Collection<InjectedBeginControlInfo> getInjectedInfos() throws WorkflowControlException {
		return original.getInjectedInfos();
	}

	public String getElementName() {
		return original.getElement().getName();
	}

	public String getDisplayName() {
		return getElementName();
	}

	@Override
	public OriginalInputWrapper<T> withDefinition(PredeterminedIterateUnitDefinition definition) {
		return new OriginalInputWrapper<>(getValue(), definition, original);
	}

	@Override
	public String toString() {
		return super.toString() + " (by original input " + original + ")";
	}

	private class ElementIdentity implements IdentityKey {
		public int hashCode() {
			return getElement().hashCode();
		}

		public boolean equals(Object q) {
			// Keys only match other ElementIdentity keys, and only the workflow elements are
			// compared, so two entries with the same element but different indexes still match.
			if (q instanceof OriginalInputWrapper.ElementIdentity)
				return getElement().equals(((ElementIdentity) q).getElement());
			else
				return false;
		}

		private WorkflowElement getElement() {
			return original.getElement();
		}
	}
}
