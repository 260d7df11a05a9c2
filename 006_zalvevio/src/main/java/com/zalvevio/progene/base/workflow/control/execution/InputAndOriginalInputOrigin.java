/*
 * Pairs an input with the OriginalInputDependency it came from, and answers priority, channel key,
 * injected begin-control infos and description by delegating to that dependency. Its origin key
 * compares by the dependency's original element. withExplicitIterateUnitDefinition builds a fresh
 * instance with the same input and dependency, leaving the receiver unchanged.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;

import java.util.Collection;

/**
 * Keeps an input and where this input originated.
 * 
 * @param <T>
 *            the class of the contained input
 */
class InputAndOriginalInputOrigin<T> extends InputAndOrigin<T> {

	private final OriginalInputDependency dependency;

	/**
	 * With no explicit definition, getPredeterminedIterateUnitDefinition falls back to a
	 * ConnectionBasedIterateUnitInfo among the dependency's injected begin-control infos.
	 */
	public InputAndOriginalInputOrigin(final T input, final OriginalInputDependency dependency) {
		this(input, InputAndOrigin.NO_EXPLICIT_ITERATE_UNIT_DEFINITION, dependency);
	}

	/**
	 * Private, so only the public constructor and withExplicitIterateUnitDefinition can set an
	 * explicit definition.
	 */
	private InputAndOriginalInputOrigin(final T input,
			final PredeterminedIterateUnitDefinition explicitIterateUnitDefinition,
			final OriginalInputDependency dependency) {
		super(input, explicitIterateUnitDefinition);
		this.dependency = dependency;
	}

	@Override
	public Integer getPriority() {
		return dependency.getPriority();
	}

	@Override
	public String getOriginalToInputChannelClassKey() {
		return dependency.getOriginalToInputChannelClassKey();
	}

	// Note: All inputs from the same original input element share the same origin-key.
	@Override
	public OriginKey getOriginKey() {
		// A new key object is made on each call, so callers must compare keys with equals and
		// hashCode, as in a map or set, never by identity.
		return new InputAndOriginalInputOriginKey();
	}

	@Override
	public Collection<InjectedBeginControlInfo> getInjectedBeginControlInfos()
			throws ControlWorkflowUnexpectedExecutionException {
		return dependency.getInjectedBeginControlInfos();
	}

	public String getOriginalInputElementName() {
		return dependency.getOriginalElement().getName();
	}

	@Override
	public String getOriginDescription() {
		return getOriginalInputElementName();
	}

	@Override
	public InputAndOriginalInputOrigin<T> withExplicitIterateUnitDefinition(
			final PredeterminedIterateUnitDefinition newIterateUnitDefinition) {
		// Only the explicit definition is replaced; passing null brings back the fallback to the
		// injected infos.
		return new InputAndOriginalInputOrigin<T>(getInput(), newIterateUnitDefinition, dependency);
	}

	@Override
	public String toString() {
		return super.toString() + " (by original input " + dependency + ")";
	}

	/**
	 * Non-static inner class: it reads the enclosing instance's dependency whenever equals or
	 * hashCode runs.
	 */
	private class InputAndOriginalInputOriginKey implements OriginKey {

		@Override
		public int hashCode() {
			// Hashes the same element that equals compares, so equal keys always share a hash
			// code.
			return getOriginalInputElement().hashCode();
		}

		@Override
		public boolean equals(final Object obj) {
			// Keys of any other OriginKey type, such as those from InputAndUpstreamOrigin, are
			// never equal to this one.
			if (obj instanceof InputAndOriginalInputOrigin.InputAndOriginalInputOriginKey) {
				final WorkflowElement thisInputElement = getOriginalInputElement();
				final WorkflowElement thatInputElement = ((InputAndOriginalInputOriginKey) obj)
						.getOriginalInputElement();
				return (thisInputElement.equals(thatInputElement));
			} else {
				return false;
			}
		}

		private WorkflowElement getOriginalInputElement() {
			return dependency.getOriginalElement();
		}

	}
}
