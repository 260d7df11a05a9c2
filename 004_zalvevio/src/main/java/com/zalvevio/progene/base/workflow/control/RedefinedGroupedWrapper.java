/*
 * Regroups an existing wrapper under a new definition binding and grouping, keeping the wrapped
 * value. It carries over the wrapped wrapper's own definition rather than one resolved from
 * injected infos. Identity, index and class key come from the new binding as in
 * GroupedInputWrapper, while the original wrapper stays reachable through getWrapped.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitGroupingDefinition;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;

import java.util.Set;

class RedefinedGroupedWrapper<T> extends GroupedInputWrapper<T> {
	private final IterateUnitWrapper<T> wrapped;

	public RedefinedGroupedWrapper(IterateUnitWrapper<T> wrapped, DefinitionBinding source, WorkflowControlNode grouping, Set<IterateUnitGroupingDefinition> groups) {
		this(wrapped, wrapped.getOwnDefinition(), source, grouping, groups);
	}

	private RedefinedGroupedWrapper(IterateUnitWrapper<T> wrapped, PredeterminedIterateUnitDefinition definition, DefinitionBinding source, WorkflowControlNode grouping, Set<IterateUnitGroupingDefinition> groups) {
		super(wrapped.getValue(), definition, source, grouping, groups);
		this.wrapped = wrapped;
	}

	public IterateUnitWrapper<T> getWrapped() {
		return wrapped;
	}

	@Override
	public RedefinedGroupedWrapper<T> withDefinition(PredeterminedIterateUnitDefinition definition) {
		return new RedefinedGroupedWrapper<>(wrapped, definition, getSource(), getGrouping(), getGroups());
	}
}
