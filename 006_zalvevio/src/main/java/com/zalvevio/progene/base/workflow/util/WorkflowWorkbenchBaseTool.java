package com.zalvevio.progene.base.workflow.util;

import com.zalvevio.api.base.algorithm.Channel;
import com.zalvevio.api.base.algorithm.NonWorkflowChannel;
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
import com.zalvevio.api.progene.base.workflow.control.PassThroughConnectionUtils;
import com.zalvevio.plugins.workflow.AlgoWorkflowElement;
import com.zalvevio.plugins.workflow.WorkflowFactory;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;
import com.zalvevio.progene.base.workflow.passthrough.PassThroughAlgoHandlerUtil;

import java.util.Collection;
import java.util.List;

/**
 * Some base tools that can be reused.
 *
 */
public final class WorkflowWorkbenchBaseTool {
    
    private WorkflowWorkbenchBaseTool() {}
    
    /**
     * Return the key in list that has
     * a unique key equals to compare
     */
    public static Key<?> filterUniqueKey(Collection<Key<?>> keys, final String compare) {
        return IterableTools.filter(keys, new Filter<Key<?>>() {

            @Override
            public boolean doesInclude(Key<?> object) {
                // A key whose unique key is null throws NullPointerException here. A null compare
                // never matches.
                return object.getUniqueKey().equals(compare);
            }
        });
    }

    /**
     * Checks if this group is a public non
     * hidden group.
     */
    public static boolean isPublicGroup(ParameterGroup group) {
        // A missing group counts as public.
        if (group == null) {
            return true;
        }
        // Groups are compared by identity. Exactly these four groups are hidden, and every other
        // group is public.
        if (group == ParameterGroup.HIDDEN) {
            return false;
        } else if (group == ParameterGroup.HIDDEN_IN_WIZARD) {
            return false;
        } else if (group == ParameterGroup.OUTPUT_OPTIONS) {
            return false;
        } else if (group == ParameterGroup.RESULT_HANDLING) {
            return false;
        }
        return true;
    }

    /** Check if tryAssignFrom can be assigned
     *  to the type tryAssignTo.
     *
     * @param tryAssignTo               The Type we try to assign to.
     * @param tryAssignFrom             The Type we try to assign from.
     * @return                          True if tryAssignFrom is assignable to tryAssignTo.
     */
    public static boolean isAssignable(String tryAssignTo, String tryAssignFrom) {
        try {
            Class<?> tryAssignToT = WorkflowBaseTool.asType(tryAssignTo);
            Class<?> tryAssignFromT = WorkflowBaseTool.asType(tryAssignFrom);
            // An unresolvable type name, whether null or ClassNotFoundException, is never
            // assignable, so such types never connect.
            if (tryAssignToT == null || tryAssignFromT == null) {
                return false;
            } 
            // Direction: to.isAssignableFrom(from). For example, to Object and from String gives
            // true, and the reverse gives false.
            return tryAssignToT.isAssignableFrom(tryAssignFromT);
        } catch (ClassNotFoundException ex) {
            ClcLogger.Workflow.error("", ex);
            return false;
        }
    }

    /** In case lhs is a pass-through element and rhs is one of its
     *  pass-through output channels, this method returns the found handler
     *  for use in the validation of this connection.
     */
    public static EditableWorkflowHandler findOutputHandlerForValidation(EditableWorkflowElement lhs, EditableWorkflowHandler rhs, EditableWorkflow wf) {
        // rhs is replaced only when the element is pass-through and this output channel is a
        // pass-through channel. Otherwise it is returned unchanged.
        if (isPassThroughElement(lhs)) {
            if (isPassThroughOutputChannel(lhs, rhs.getClassKey())) {
                return PassThroughAlgoHandlerUtil.getOutputHandler(lhs, rhs, wf);
            }
        }
        return rhs;
    }

    /**
     * In case lhs is a pass-through element and rhs is a pass-through input channel,
     * this method returns the found handler for use in
     * the validation of this connection.
     */
    public static EditableWorkflowHandler findInputHandlerForValidation(EditableWorkflowElement lhs, EditableWorkflowHandler rhs, EditableWorkflow wf) {
        // Same rule for inputs: the handler is replaced only for a pass-through element combined
        // with a pass-through input channel.
        if (isPassThroughElement(lhs) && PassThroughConnectionUtils.isPassThroughInputChannel(rhs)) {
            return PassThroughAlgoHandlerUtil.getInputHandler(lhs, rhs, wf);
        }
        return rhs;
    }
    
    /** Checks whether a handler can accept input from another handler.
     * Returns true if the type check is skipped for tryConnectFrom, or if every type
     * in tryConnectFrom is assignable to one or more of the types in tryConnectTo
     *
     * @param tryConnectTo          Handler to connect to
     * @param tryConnectFrom        Handler to connect from
     * @return                      True if the connection is possible
     */
    public static boolean isConnectable(EditableWorkflowHandler tryConnectTo, EditableWorkflowHandler tryConnectFrom) {
        // The null test comes before the skip rule. So a null source is not connectable here, even
        // though isSkipTypeCheckBySource treats null as "skip".
        if (tryConnectTo == null || tryConnectFrom == null) {
            return false;
        }
        if (isSkipTypeCheckBySource(tryConnectFrom)) {
            return true;
        }
        List<String> connectToTypes = tryConnectTo.getTypes();
        List<String> connectFromTypes = tryConnectFrom.getTypes();
        return isAllFromAssignableToAnyTo(connectToTypes, connectFromTypes);
    }
    
    /**
     * Skip type checking based on the source handler.
     */
    public static boolean isSkipTypeCheckBySource(EditableWorkflowHandler sourceHandler) {
        if(sourceHandler == null) {
            return true;
        }
        // An unconnected pass-through source has no concrete type yet, so any target accepts it.
        if (PassThroughAlgoHandlerUtil.isUnconnectedPassThroughHandler(sourceHandler)) {
            return true;
        }
        return false;
    }

    /** Checks whether all types in the second collection is assignable
     * to one of the types in the first collection.
     *
     * @param tryAssignToTypes          Types to assign to
     * @param tryAssignFromTypes        Types to assign from
     * @return                          True if all types in tryAssignFromTypes is assignable to one of the types in tryAssignToTypes
     */
    private static boolean isAllFromAssignableToAnyTo(Collection<String> tryAssignToTypes, Collection<String> tryAssignFromTypes) {
        // An empty from-list gives true. A non-empty from-list with an empty to-list gives false.
        // For example, to [A] and from [B, C] needs both B and C assignable to A.
        for (String tryAssignFrom : tryAssignFromTypes) {
            boolean assignableToAny = false;
            for (String tryAssignTo : tryAssignToTypes) {
                if (isAssignable(tryAssignTo, tryAssignFrom)) {
                    assignableToAny = true;
                    break;
                }
            }
            if (!assignableToAny) {
                return false;
            }
        }
        return true;
    }

    public static <T extends WorkflowIdentifiable> Filter<T> workflowIdFilter(final String id) {
        return new Filter<T>() {

            @Override
            public boolean doesInclude(T object) {
                // A null id never matches. An object whose unique id is null throws
                // NullPointerException.
                return object.getUniqueId().equals(id);
            }
        };
    }

    /**
     * Filters out key that
     * should not be included as a handler.
     */
    public static boolean isIncludeHandler(Key<?> key) {
        // Included only if the key is a ClcObjectKey, is not excluded from workflow input, and is
        // in a public group.
        if (!(key instanceof ClcObjectKey)) {
            return false;
        }
        ClcObjectKey objectKey = (ClcObjectKey) key;
        if (objectKey.excludeFromWorkflowInput()) {
            return false;
        }
        if (!isPublicGroup(key.getGroup())) {
            return false;
        }
        return true;
    }

    /** Checks if a channel should be included as a
     * {@link WorkflowHandler}.
     * @param channel   The WorkflowChannel to check.
     * @return  True if the WorkflowHandler should be accepted.
     */
    public static boolean isIncludeChannel(Channel<?> channel){
        return !(channel instanceof NonWorkflowChannel);
    }
    
    public static <T extends WorkflowHandler> List<T> channelsAsHandler(Collection<? extends Channel<?>> channels) {
        // Excluded channels map to null and are dropped, so the result can be shorter than the
        // input.
        return (List<T>) IterableTools.getMappedAndNullFilteredList(channels, TO_HANDLER);
    }

    private static final Mapper<Channel<?>, WorkflowHandler> TO_HANDLER = new Mapper<Channel<?>, WorkflowHandler>() {

        @Override
        public WorkflowHandler getMappingOf(Channel<?> source) {
            return createChannelHandler(source);
        }
    };
    
    public static <T extends WorkflowHandler> List<T> keysAsHandler(Collection<? extends Key<?>> keys) {
        // Excluded keys map to null and are dropped, so the result can be shorter than the input.
        return (List<T>) IterableTools.getMappedAndNullFilteredList(keys, KEY_TO_HANDLER);
    }

    public static <T extends WorkflowHandler> T keyAsHandler(Key<?> key) {
        // Unchecked cast. Returns null for an excluded key, and a mismatched T fails only where
        // the result is used.
        return (T) KEY_TO_HANDLER.getMappingOf(key);
    }

    private static final Mapper<Key<?>, WorkflowHandler> KEY_TO_HANDLER = new Mapper<Key<?>, WorkflowHandler>() {

        @Override
        public WorkflowHandler getMappingOf(Key<?> source) {
            return createKeyHandler(source);
        }
    };

    /** Check if a WorkflowElement is a pass-through element.
     *
     * @param element   The WorkflowElement to check.
     * @return  True if this is an {@link AlgoWorkflowElement} and it is pass-through.
     */
    
    public static boolean isPassThroughElement(EditableWorkflowElement element){
        // A null element is not an instance, so it gives false.
        if(element instanceof AlgoWorkflowElement){
            AlgoWorkflowElement algoWorkflowElement = (AlgoWorkflowElement) element;
            return algoWorkflowElement.isPassThrough();
        } else {
            return false;
        }
    }

    /** Check if element is an {@link AlgoWorkflowElement} and whether
     * a particular output channel is pass-through enabled.
     *
     * @param element               The {@link EditableWorkflowElement} to check.
     * @param outputChannelClassKey The output channel classKey to check as pass-through.
     * @return  True if the WorkflowElement is a pass-through element and particular channel is
     *          pass-enabled.
     */
    public static boolean isPassThroughOutputChannel(EditableWorkflowElement element, String outputChannelClassKey){
        if(element instanceof AlgoWorkflowElement){
            AlgoWorkflowElement algoWorkflowElement = (AlgoWorkflowElement) element;
            return algoWorkflowElement.isPassThroughOutputChannel(outputChannelClassKey);
        } else {
            return false;
        }
    }

    /** Creates a {@link WorkflowHandler} from a key, or null if the key is not included.
     */
    private static WorkflowHandler createKeyHandler(Key<?> key) {
        if (isIncludeHandler(key)) {
            return WorkflowFactory.getInstance().createWorkflowHandler(key);
        }
        return null;
    }

    /** Creates a {@link WorkflowHandler} from a channel, or null if the channel is not included.
     */
    private static WorkflowHandler createChannelHandler(Channel channel) {
        if (isIncludeChannel(channel)) {
            return WorkflowFactory.getInstance().createWorkflowHandler(channel);
        }
        return null;
    }
}
