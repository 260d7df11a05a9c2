/*
 * Static helpers for pass-through elements and handler compatibility in the workflow editor. They
 * turn channels and parameter keys into workflow handlers through WorkflowFactory. They compare
 * handler types by resolving type names to classes. They hand resolution to PassThroughResolver
 * only for elements in pass-through mode. canConnect accepts anything from an unconnected
 * pass-through handler; otherwise every source type must fit some target type.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.base.algorithm.Channel;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.base.workflow.WorkflowIdentifiable;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.progene.base.workflow.WorkflowElementPossiblyPassThrough;
import com.zalvevio.plugins.workflow.WorkflowFactory;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;

import java.util.Collection;
import java.util.List;

public final class PassThroughUtils {

	private PassThroughUtils() { }

	private static final Mapper<Channel<?>, WorkflowHandler> channelMapper = channel -> WorkflowFactory.getInstance().createWorkflowHandler(channel);
	/**
	 * Only ClcObjectKey keys get a handler and every other key maps to null, which
	 * toHandlersNonNull drops and toHandler returns as is.
	 */
	private static final Mapper<Key<?>, WorkflowHandler> keyMapper = key -> {
		if (key instanceof ClcObjectKey) {
			return WorkflowFactory.getInstance().createWorkflowHandler(key);
		}
		else {
			return null;
		}
	};

	public static Key<?> findKeyByUniqueKey(final Collection<Key<?>> keys, final String uniqueKey) {
		Filter<Key<?>> filter = new Filter<Key<?>>() {

			@Override
			public boolean doesInclude(Key<?> key) {
				return key.getUniqueKey().equals(uniqueKey);
			}
		};
		return (Key<?>) IterableTools.filter(keys, filter);
	}

	public static boolean isVisibleGroup(final ParameterGroup group) {
		if (group == null) {
			// no group means visible, do not mess any up by accident
			return true;
		}
		// The hidden, hidden-in-wizard, output-options and result-handling groups are not visible;
		// any other group, or none, is.
		return group != ParameterGroup.HIDDEN &&
				group != ParameterGroup.HIDDEN_IN_WIZARD &&
				group != ParameterGroup.OUTPUT_OPTIONS &&
				group != ParameterGroup.RESULT_HANDLING;
	}

	private static boolean isAssignableType(final String to, final String from) {
		try {
			Class<?> toClazz = WorkflowBaseTool.asType(to);
			Class<?> fromClazz = WorkflowBaseTool.asType(from);
			// A type name that cannot be resolved, shown either as null here or as
			// ClassNotFoundException below, makes the pair unassignable instead of failing the
			// caller.
			if (toClazz == null || fromClazz == null) {
				return false;
			}
			return toClazz.isAssignableFrom(fromClazz);
		}
		catch (ClassNotFoundException e) {
			// just not assigned, log for analysis
			ClcLogger.Workflow.error("", e);
			return false;
		}
	}

	/**
	 * Returns true as soon as any single pair fits, so to [A] with from [B, subclass of A] is
	 * true; an empty collection on either side gives false.
	 */
	public static boolean anyTypeAssignable(Collection<String> to, Collection<String> from) {
		for (String fromT: from) {
			for (String toT: to) {
				if (isAssignableType(toT, fromT)) {
					return true;
				}
			}
		}
		return false;
	}

	public static EditableWorkflowHandler resolveUpstream(EditableWorkflowElement element, EditableWorkflowHandler inputHandlerOfTarget, EditableWorkflow workflow) {
		// A non-pass-through element returns the given handler unchanged. A pass-through element
		// gets a handler combined from what reaches it upstream, which is an unconnected
		// pass-through handler when nothing does.
		if (isPassThroughElement(element)) {
			return PassThroughResolver.resolveUpstreamHandler(element, inputHandlerOfTarget, workflow);
		}
		else {
			return inputHandlerOfTarget;
		}
	}

	public static EditableWorkflowHandler resolveDownstream(EditableWorkflowElement element, EditableWorkflowHandler outputHandlerOfTarget, EditableWorkflow workflow) {
		if (isPassThroughElement(element)) {
			return PassThroughResolver.resolveDownstreamHandler(element, outputHandlerOfTarget, workflow);
		}
		else {
			return outputHandlerOfTarget;
		}
	}

	public static boolean canConnect(EditableWorkflowHandler target, EditableWorkflowHandler currentSource) {
		if (target == null || currentSource == null) {
			// not possible, some data has gone missing
			return false;
		}
		// An unconnected pass-through source has no real types yet, so the check waits until
		// something is connected upstream of it.
		if (PassThroughResolver.isPassThroughHandler(currentSource)) {
			// allow any connections to pass through, will be checked upstream
			return true;
		}
		Collection<String> to = target.getTypes();
		Collection<String> from = currentSource.getTypes();
		return allTypesAssignable(to, from);
	}

	/**
	 * An empty from gives true because no type fails, while an empty to with a non-empty from
	 * gives false. For example, to [A] with from [subclass of A, B] fails on B.
	 */
	private static boolean allTypesAssignable(Collection<String> to, Collection<String> from) {
		for (String fromT: from) {
			boolean match = false;
			for (String toT: to) {
				if (isAssignableType(toT, fromT)) {
					match = true;
					break;
				}
			}
			if (!match) {
				// one cannot be assigned, fail
				return false;
			}
		}
		// all could be assigned
		return true;
	}

	public static <T extends WorkflowIdentifiable> Filter<T> byUniqueId(final String uniqueId) {
		return new Filter<T>() {

			@Override
			public boolean doesInclude(T t) {
				return t.getUniqueId().equals(uniqueId);
			}
		};
	}

	public static <T extends WorkflowHandler> List<T> toHandlers(Collection<? extends Channel<?>> channels) {
		return (List<T>) IterableTools.getMappedList(channels, channelMapper);
	}

	public static <T extends WorkflowHandler> List<T> toHandlersNonNull(Collection<? extends Key<?>> keys) {
		return (List<T>) IterableTools.getMappedAndNullFilteredList(keys, keyMapper);
	}

	public static <T extends WorkflowHandler> T toHandler(Key<?> key) {
		return (T) keyMapper.getMappingOf(key);
	}

	/**
	 * Same test as EditableTraverseContext.isPassThrough, but without the warning for non-editable
	 * elements.
	 */
	public static boolean isPassThroughElement(EditableWorkflowElement element) {
		return element instanceof WorkflowElementPossiblyPassThrough && ((WorkflowElementPossiblyPassThrough) element).isPassThrough();
	}

}
