package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.clc.base.workflow.control.inject.ConnectionBasedIterateUnitInfo;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Union of an input and where that input came from.
 * 
 * Depending on the subclass this information is used to determine whether the item can be combined into one iterate
 * unit together with the other items.
 * 
 * @param <T>
 *            the type of the input kept in this instance
 */
abstract class InputAndOrigin<T> {

	/**
	 * Null means no explicit definition, so getPredeterminedIterateUnitDefinition falls back to
	 * the injected control infos.
	 */
	protected static final PredeterminedIterateUnitDefinition NO_EXPLICIT_ITERATE_UNIT_DEFINITION = null;

	private final T input;
	private final PredeterminedIterateUnitDefinition explicitIterateUnitDefinition;

	protected InputAndOrigin(T input, PredeterminedIterateUnitDefinition explicitIterateUnitDefinition) {
		this.input = input;
		this.explicitIterateUnitDefinition = explicitIterateUnitDefinition;
	}

	public T getInput() {
		return input;
	}

	public abstract Integer getPriority();

	/**
	 * The key of the original-to-input channel.
	 * 
	 * @return a key
	 */
	public abstract String getOriginalToInputChannelClassKey();

	public abstract OriginKey getOriginKey();

	public abstract String getOriginDescription();

	public abstract Collection<InjectedBeginControlInfo> getInjectedBeginControlInfos()
			throws ControlWorkflowUnexpectedExecutionException;

	/**
	 * Matching uses isInstance, so subclasses of the given class also count. Returns null when
	 * nothing matches and throws when two or more match, instead of picking one.
	 */
	public <I extends InjectedBeginControlInfo> I getInjectedBeginControlInfo(final Class<I> clazz)
			throws ControlWorkflowExecutionException, ControlWorkflowUnexpectedExecutionException {

		final Collection<I> candidates = new ArrayList<I>();

		final Collection<InjectedBeginControlInfo> all = getInjectedBeginControlInfos();
		for (final InjectedBeginControlInfo each : all) {
			if (clazz.isInstance(each)) {
				candidates.add(clazz.cast(each));
			}
		}

		if (candidates.size() == 1) {
			return candidates.iterator().next();
		} else if (candidates.size() > 1) {
			throw new ControlWorkflowExecutionException("Got multiple (" + candidates.size() + ") instances of "
					+ clazz.getSimpleName());
		} else {
			return null;
		}
	}

	/**
	 * An explicit definition always wins over one from an injected ConnectionBasedIterateUnitInfo.
	 * Returns null when neither is present.
	 */
	public PredeterminedIterateUnitDefinition getPredeterminedIterateUnitDefinition() {
		if (explicitIterateUnitDefinition != null) { // If given explicitly, use that one
			return explicitIterateUnitDefinition;
		} else { // Check for a definition in the injection info

			final ConnectionBasedIterateUnitInfo connectionBased = getInjectedBeginControlInfo(ConnectionBasedIterateUnitInfo.class);

			if (connectionBased != null) {
				return connectionBased.getPredeterminedDefinition();
			} else {
				return null;
			}

		}
	}

	protected PredeterminedIterateUnitDefinition getExplicitIterateUnitDefinition() {
		return explicitIterateUnitDefinition;
	}

	/**
	 * Fields are final, so this never changes the receiver; the caller gets a new instance with
	 * the given definition.
	 */
	public abstract InputAndOrigin<T> withExplicitIterateUnitDefinition(
			PredeterminedIterateUnitDefinition newIterateUnitDefinition);

	@Override
	public String toString() {
		return input.toString();
	}

	/**
	 * Origin keys are compared through equals and hashCode, so implementations must override both
	 * consistently.
	 */
	public interface OriginKey {

		/**
		 * Overrides {@link Object#hashCode()}.
		 * 
		 * @return the hash-code
		 */
		@Override
		public int hashCode();

		/**
		 * Overrides {@link Object#equals(Object)}.
		 * 
		 * @param obj
		 *                a reference object with which to compare
		 * 
		 * @return {@code true} if this object is the same as the obj argument; {@code false} otherwise
		 */
		@Override
		public boolean equals(Object obj);

	}

	/**
	 * Keeps the order of the given list, one input per element; an empty list gives an empty
	 * result.
	 */
	public static <V> List<V> toInputs(final List<InputAndOrigin<V>> withOrigins) {
		final List<V> result = new ArrayList<V>(withOrigins.size());
		for (final InputAndOrigin<V> each : withOrigins) {
			result.add(each.getInput());
		}
		return result;
	}
}
