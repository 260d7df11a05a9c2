/*
 * Wraps a value produced by a grouping control node and ties it to the definition binding whose
 * node supplies its index, class key, display name and injected begin-control infos. The grouping
 * node and its set of groups travel with it unchanged, and withDefinition copies all of them into
 * a new wrapper with only the definition replaced. Identity is based on the binding's node, so
 * wrappers from the same output entry share an identity key whatever their value or definition.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitGroupingDefinition;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;

import java.util.Collection;
import java.util.Set;

class GroupedInputWrapper<T> extends IterateUnitWrapper<T> {
	private final DefinitionBinding source;
	private final WorkflowControlNode grouping;
	private final Set<IterateUnitGroupingDefinition> groups;

	public GroupedInputWrapper(T value, DefinitionBinding source, WorkflowControlNode grouping, Set<IterateUnitGroupingDefinition> groups) {
		// Starts with no definition, so resolveDefinition falls back to the injected
		// connection-based info.
		this(value, nullDefinition, source, grouping, groups);
	}

	protected GroupedInputWrapper(T value, PredeterminedIterateUnitDefinition definition, DefinitionBinding source, WorkflowControlNode grouping, Set<IterateUnitGroupingDefinition> groups) {
		super(value, definition);
		this.source = source;
		this.grouping = grouping;
		this.groups = groups;
	}

	public Integer getIndex() {
		return source.getNode().getIndex();
	}

	public String getClassKey() {
		return source.getNode().getClassKey();
	}

	public IdentityKey identityKey() {
		return new GroupIdentity();
	}

	public String getDisplayName() {
		return source.toString();
	}

	public Collection<InjectedBeginControlInfo> getInjectedInfos() throws WorkflowControlException {
		return source.getInjection().getInjectedInfos();
	}

	public WorkflowControlNode getGrouping() {
		return grouping;
	}

	public Set<IterateUnitGroupingDefinition> getGroups() {
		return groups;
	}

	protected DefinitionBinding getSource() {
		return source;
	}

	@Override
	public GroupedInputWrapper<T> withDefinition(PredeterminedIterateUnitDefinition definition) {
		return new GroupedInputWrapper<>(getValue(), definition, source, grouping, groups);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(super.toString());
		builder.append(" (by " + source + ")");
		if (groups.size() > 0)
			builder.append(" (in groups ").append(groups).append(")");
		return builder.toString();
	}

	private class GroupIdentity implements IdentityKey {
		public int hashCode() {
			return getElement().hashCode();
		}

		public boolean equals(Object q) {
			// Two keys match when their bindings point at equal output entries; a key never equals
			// the key of another wrapper type.
			if (q instanceof GroupedInputWrapper.GroupIdentity)
				return getElement().equals(((GroupIdentity) q).getElement());
			else
				return false;
		}

		private SubWorkflowOutputEntry getElement() {
			return source.getNode();
		}
	}
}
