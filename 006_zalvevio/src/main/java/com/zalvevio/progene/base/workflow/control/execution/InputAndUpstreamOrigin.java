/*
 * Pairs an input with the DependencyPair, the upstream sub-workflow execution and the iterate-unit
 * groupings it arrived with. Priority and channel key come from the pair's upstream side, while
 * injected begin-control infos come from its downstream side. As a result, the inherited fallback
 * for the predetermined iterate-unit definition looks at the downstream's injections. Origin keys
 * compare by upstream dependency alone. withExplicitIterateUnitDefinition passes the same
 * references into a new instance with only the explicit definition replaced.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitGroupingDefinition;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;

import java.util.Collection;
import java.util.Set;

/**
 * Keeps an input and where this input originated. In addition it keeps a reference to the upstream sub-workflow execution,
 * from which the input is originating.
 * 
 * @param <T>
 *            the class of the contained input
 */
class InputAndUpstreamOrigin<T> extends InputAndOrigin<T> {

	private final DependencyPair dependencyPair;
	private final SubWorkflowExecution upstreamExecution;
	private final Set<IterateUnitGroupingDefinition> allIterateUnitGroupings;

	public InputAndUpstreamOrigin(final T input, final DependencyPair dependencyPair,
			final SubWorkflowExecution upstreamExecution,
			final Set<IterateUnitGroupingDefinition> allIterateUnitGroupings) {
		this(input, InputAndOrigin.NO_EXPLICIT_ITERATE_UNIT_DEFINITION, dependencyPair, upstreamExecution,
				allIterateUnitGroupings);
	}

	/**
	 * Protected so subclasses can pass an explicit definition; the public constructor passes
	 * NO_EXPLICIT_ITERATE_UNIT_DEFINITION instead.
	 */
	protected InputAndUpstreamOrigin(final T input,
			final PredeterminedIterateUnitDefinition explicitIterateUnitDefinition,
			final DependencyPair dependencyPair, final SubWorkflowExecution upstreamExecution,
			final Set<IterateUnitGroupingDefinition> allIterateUnitGroupings) {
		super(input, explicitIterateUnitDefinition);
		this.dependencyPair = dependencyPair;
		this.upstreamExecution = upstreamExecution;
		this.allIterateUnitGroupings = allIterateUnitGroupings;
	}

	@Override
	public Integer getPriority() {
		// Taken from the upstream side, so two pairs sharing one upstream report the same priority
		// whatever their downstreams.
		return dependencyPair.getUpstream().getPriority();
	}

	@Override
	public String getOriginalToInputChannelClassKey() {
		return dependencyPair.getUpstream().getOriginalToInputChannelClassKey();
	}

	// Note: The origin-key only depends on the upstream, and not on the dependency pair.
	@Override
	public OriginKey getOriginKey() {
		return new InputAndUpstreamOriginKey();
	}

	@Override
	public String getOriginDescription() {
		// Describes the whole pair, unlike the origin key, which ignores the downstream side.
		return dependencyPair.toString();
	}

	@Override
	public Collection<InjectedBeginControlInfo> getInjectedBeginControlInfos()
			throws ControlWorkflowUnexpectedExecutionException {
		// The downstream side supplies the injections, so one upstream feeding two downstreams can
		// yield different infos and different predetermined definitions.
		final DownstreamDependency downstream = dependencyPair.getDownstream();
		return downstream.getInjectedBeginControlInfos();
	}

	public SubWorkflowExecution getUpstreamExecution() {
		return upstreamExecution;
	}

	public Set<IterateUnitGroupingDefinition> getAllIterateUnitGroupings() {
		// Returns the stored set itself; toString calls size() on it, so it must not be null.
		return allIterateUnitGroupings;
	}

	protected DependencyPair getDependencyPair() {
		return dependencyPair;
	}

	@Override
	public InputAndUpstreamOrigin<T> withExplicitIterateUnitDefinition(
			final PredeterminedIterateUnitDefinition newIterateUnitDefinition) {
		// The new instance shares the dependency pair, execution and grouping set with this one.
		return new InputAndUpstreamOrigin<T>(getInput(), newIterateUnitDefinition, dependencyPair, upstreamExecution,
				allIterateUnitGroupings);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(" (by " + dependencyPair + ")");
		// The groups suffix appears only for a non-empty set, e.g. "x (by pair)" versus "x (by
		// pair) (in groups [g])".
		if (allIterateUnitGroupings.size() > 0) {
			sb.append(" (in groups ").append(allIterateUnitGroupings).append(")");
		}
		return sb.toString();
	}

	/**
	 * Two inputs arriving from different downstreams of one upstream get equal keys, so they land
	 * in the same origin group.
	 */
	private class InputAndUpstreamOriginKey implements OriginKey {

		@Override
		public int hashCode() {
			final UpstreamDependency thisUpstream = getUpstream();
			return thisUpstream.hashCode();
		}

		@Override
		public boolean equals(final Object obj) {
			// Keys of any other OriginKey type, such as those from InputAndOriginalInputOrigin,
			// are never equal to this one.
			if (obj instanceof InputAndUpstreamOrigin.InputAndUpstreamOriginKey) {
				final UpstreamDependency thisUpstream = getUpstream();
				final UpstreamDependency thatUpstream = ((InputAndUpstreamOriginKey) obj).getUpstream();
				return (thisUpstream.equals(thatUpstream));
			} else {
				return false;
			}
		}

		private UpstreamDependency getUpstream() {
			return dependencyPair.getUpstream();
		}

	}
}
