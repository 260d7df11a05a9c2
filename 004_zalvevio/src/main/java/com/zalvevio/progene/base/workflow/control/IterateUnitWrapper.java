/*
 * Base for values flowing into a control node, together with the input they came from and an
 * optional predetermined iterate-unit definition. Subclasses supply index, class key, display
 * name, identity key and injected begin-control infos, and this class uses those infos to resolve
 * the definition when none was set explicitly. The fields are final, so changing the definition
 * goes through withDefinition, which returns a new wrapper.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.clc.base.workflow.control.inject.ConnectionBasedIterateUnitInfo;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

abstract class IterateUnitWrapper<T> {
	private final T value;
	private final PredeterminedIterateUnitDefinition definition;

	protected static final PredeterminedIterateUnitDefinition nullDefinition = null;

	protected IterateUnitWrapper(T value, PredeterminedIterateUnitDefinition definition) {
		this.value = value;
		this.definition = definition;
	}

	public T getValue() {
		return value;
	}

	public abstract Integer getIndex();

	public abstract String getClassKey();

	public static interface IdentityKey {
		public int hashCode();

		public boolean equals(Object q);
	}

	public abstract IdentityKey identityKey();

	public abstract String getDisplayName();

	public abstract Collection<InjectedBeginControlInfo> getInjectedInfos() throws WorkflowControlException;

	/**
	 * Collects every injected info of the requested class. Exactly one match is returned and no
	 * match gives null. Two or more raise a WorkflowGraphException with the count, so two matches
	 * yield "Got multiple (2) instances of ...".
	 */
	public <I extends InjectedBeginControlInfo> I findInjectedInfo(Class<I> infoClass) throws WorkflowGraphException, WorkflowControlException {
		Collection<I> infos = new ArrayList<>();
		for (InjectedBeginControlInfo info : getInjectedInfos())
			if (infoClass.isInstance(info))
				infos.add(infoClass.cast(info));
		if (infos.size() == 1)
			return infos.iterator().next();
		if (infos.size() > 1)
			throw new WorkflowGraphException("Got multiple (" + infos.size() + ") instances of " + infoClass.getSimpleName());
		return null;
	}

	public PredeterminedIterateUnitDefinition resolveDefinition() {
		// An explicit definition wins; otherwise the single connection-based iterate-unit info, if
		// present, supplies it, and null means no definition is known.
		if (definition != null)
			return definition;
		ConnectionBasedIterateUnitInfo info = findInjectedInfo(ConnectionBasedIterateUnitInfo.class);
		if (info != null)
			return info.getPredeterminedDefinition();
		return null;
	}

	protected PredeterminedIterateUnitDefinition getOwnDefinition() {
		return definition;
	}

	public abstract IterateUnitWrapper<T> withDefinition(PredeterminedIterateUnitDefinition definition);

	@Override
	public String toString() {
		return value.toString();
	}

	public static <V> List<V> valuesOf(List<IterateUnitWrapper<V>> list) {
		List<V> values = new ArrayList<>(list.size());
		for (IterateUnitWrapper<V> e : list)
			values.add(e.getValue());
		return values;
	}
}
