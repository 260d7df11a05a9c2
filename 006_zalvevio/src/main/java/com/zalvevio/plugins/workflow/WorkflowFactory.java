package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.algorithm.Channel;
import com.zalvevio.api.base.algorithm.InputOutputChannel;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowGroup;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Factory for creating core workflow elements.
 */
public final class WorkflowFactory {
    
    /**
     * Created eagerly when the class loads. The factory holds no state, so one shared instance
     * serves every caller.
     */
    private static final WorkflowFactory INSTANCE = new WorkflowFactory();
    
    /**
     * Private constructor to ensure singleton.
     */
    private WorkflowFactory() {
        // Nothing to do!
    }
    
    /**
     * Get the single instance of this class.
     * @return the single instance of this class
     */
    public static WorkflowFactory getInstance() {
        return INSTANCE;
    }
    
    /**
     * Create a workflow with default implementation.
     * @return a workflow instance
     */
    public EditableWorkflow createWorkflow() {
        // This is the same class the resolver registrant builds for both WorkflowValue and
        // WorkflowInputOutputValue, so new and loaded workflows share one implementation.
        return new EditableWorkflowInputOutputImpl();
    }
    
     /**
     * Create a workflow connection instance.
     * @param child the child workflow element
     * @param parent the parent workflow element
     * @param childHandler the handler of the child element
     * @param parentHandler the handler of the parent element
     *@return an editable workflow connection instance
     */
    public EditableWorkflowConnection createWorkflowConnection(EditableWorkflowElement child, EditableWorkflowElement parent,
            EditableWorkflowHandler childHandler, EditableWorkflowHandler parentHandler) {
        return new DefaultWorkflowConnection(child, parent, childHandler, parentHandler);
    }
    
    /**
     * Create workflow group.
     * @param members of group
     * @param connections of group members
     * @param name of group
     * @return an instance of a workflow group
     */
    public EditableWorkflowGroup createWorkflowGroup(List<EditableWorkflowElement> members, 
            List<EditableWorkflowConnection> connections, String name) {
        // Each call draws a fresh random UUID as the group id. Two groups with the same members
        // and name still get distinct ids.
        return new DefaultWorkflowGroup(UUID.randomUUID().toString(), members, connections, name);
    }
    
    /**
     * Creates a single CLC element.
     * @param classKey the class key of the element
     * @param name the element name
     * @return an instance of a workflow element
     */
    public EditableWorkflowElement createWorkflowElement(String classKey, String name) {        
        EditableWorkflowElement e = null; 
        // Input is tested before output, so a class key matching both gets an input element. Any
        // key that is neither, including an unknown one, becomes an algorithm element.
        if (WorkflowBaseTool.isInputAction(classKey)) {            
            e = new InputWorkflowElement();
        } else if (WorkflowBaseTool.isOutputAction(classKey)) {
            e = new OutputWorkflowElement();
        } else {
            e = new AlgoWorkflowElement();
        }
        e.setClassKey(classKey);
        e.setName(name);
        return e;
    }
    
    
    /**
     * Creates a constant value element for a given type. Not supported yet.
     * @param adapter the given type
     * @param value the value that should be added to the added element
     * @return an element adapter that wraps a constant value element given an input.
     * @throws UnsupportedOperationException always
     */
    public EditableWorkflowElement createConstantValueElement(WorkflowElementAdapter<?,?> adapter, List<? extends ClcObject> value) {
        throw new UnsupportedOperationException("will be changed");
    }
    
    /**
     * Creates a parameter handler for common handlers.
     * @param handler from which new handler instance should be created
     * @return a parameter handler, or null if handler is null
     */
    public EditableWorkflowHandler createWorkflowHandler(Channel<?> handler) {
        // A null channel yields null rather than an exception, so callers must check the result.
        if (handler == null) {
            return null;
        }
        DefaultWorkflowHandler dwh = new DefaultWorkflowHandler();
        dwh.setClassKey(handler.getClassKey());
        dwh.setName(handler.getName());
        // The handler gets exactly one type, the channel type's name, and no subtypes.
        dwh.setTypes(CreateList.of(handler.getType().getName()));
        dwh.setDescription(handler.getDescription());
        // The handler is modifying only when the channel is an InputOutputChannel or a subclass of
        // it. A plain channel is non-modifying.
        dwh.setModifying(InputOutputChannel.class.isAssignableFrom(handler.getClass()));
        dwh.setMultiplicity(handler.getMultiplicity());
        // Channel-based handlers are always INPUT. Key-based handlers below are always PARAMETER.
        dwh.setConnectedType(WorkflowHandler.ConnectedType.INPUT);
        return dwh;
    }    

    /**
     * Creates a parameter handler for a given key.
     * @param key from which new handler instance should be created
     * @return a parameter handler
     */
    public EditableWorkflowHandler createWorkflowHandler(Key<?> key) {
        DefaultWorkflowHandler dwh = new DefaultWorkflowHandler();
        dwh.setClassKey(key.getUniqueKey());
        dwh.setName(key.getShortDescription());        
        dwh.setDescription(key.getLongDescription());
        dwh.setModifying(false); // parameters are always non-modifying!
        dwh.setMultiplicity(initMultiplicity(key.getMultiplicity()));
        dwh.setConnectedType(WorkflowHandler.ConnectedType.PARAMETER);
        // Types and subtypes are set only for ClcObjectKey. Other keys leave the handler's own
        // defaults untouched.
        if (key instanceof ClcObjectKey) {
            ClcObjectKey cok = (ClcObjectKey) key;
            dwh.setTypes(WorkflowBaseTool.getHandlerTypes(cok));
            dwh.setSubtypes(WorkflowBaseTool.getHandlerSubtypes(cok));
        }
        return dwh;
    }    
    
    /**
     * Creates a parameter handler based on input elements.
     * @param classKey the class key for the input
     * @param name the name for the input
     * @param description to the input
     * @param isModifying whether the handler is modifying
     * @param multiplicity the multiplicity of the handler
     * @param connectedType the connected type of the handler
     * @param types the handler types, ignored if null
     * @param subtypes the handler subtypes, ignored if null
     * @return a parameter handler with configured with given input
     */
    public EditableWorkflowHandler createWorkflowHandler(String classKey, String name, String description, boolean isModifying, 
            Multiplicity multiplicity, WorkflowHandler.ConnectedType connectedType, List<String> types, 
            Map<String, List<String>> subtypes) {
        DefaultWorkflowHandler dwh = new DefaultWorkflowHandler();
        dwh.setClassKey(classKey);
        dwh.setName(name);
        dwh.setDescription(description);
        dwh.setModifying(isModifying);
        dwh.setMultiplicity(multiplicity);
        dwh.setConnectedType(connectedType);
        // A null argument keeps the handler's default instead of overwriting it with null.
        if (types != null) {
            dwh.setTypes(types);
        }
        if (subtypes != null) {
            dwh.setSubtypes(subtypes);
        }
        return dwh;
    }
    
    /**
     * @param m the minimum (n1) and maximum (n2) count of a key
     * @return the multiplicity for a given multiplicity of fixed type
     */
    private Multiplicity initMultiplicity(DoubleInt m) {
        // Maps (min, max) to a multiplicity. For example, (0,1) gives ZERO_OR_ONE, (0,5) gives
        // ZERO_OR_MORE, (2,2) gives AT_LEAST_TWO, (1,1) gives ONE and (1,4) gives AT_LEAST_ONE.
        // Any upper bound other than 1 counts as unbounded. A negative minimum falls through to
        // the last line.
        if (m.n1 == 0) {
            return (m.n2 == 1) ? Multiplicity.ZERO_OR_ONE : Multiplicity.ZERO_OR_MORE;
        } else if (m.n1 > 1) {
            // Every minimum above one collapses to AT_LEAST_TWO, whatever n2 is. For example,
            // (3,3) gives AT_LEAST_TWO.
            return Multiplicity.AT_LEAST_TWO;
        }
        return (m.n2 == 1) ? Multiplicity.ONE : Multiplicity.AT_LEAST_ONE;
    }

    

}
