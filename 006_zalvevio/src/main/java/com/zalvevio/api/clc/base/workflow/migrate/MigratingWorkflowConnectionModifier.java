/*
 * Fluent handle for changing a workflow connection during migration. It narrows the inherited
 * setters to return this type so calls chain, and adds setters for both sides: class key, types,
 * multiplicity, sub types, name and description. Only the input side also has a connected type and
 * a modifying flag.
 */
package com.zalvevio.api.clc.base.workflow.migrate;

import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;
import java.util.Map;

public interface MigratingWorkflowConnectionModifier extends MigratingWorkflowItemModifier
{
	/**
	 * The covariant override keeps a chain typed as this interface.
	 */
	@Override
	MigratingWorkflowConnectionModifier setDescription(String description);
	@Override
	MigratingWorkflowConnectionModifier setMessages(List<String> messages);
	@Override
	MigratingWorkflowConnectionModifier setMessages(String... messages);
	
	MigratingWorkflowConnectionModifier setInputReferenceClassKey(String inputClassKey);
	/**
	 * Each setter returns the modifier so calls chain; setInputTypes takes a list, setInputType a
	 * single type.
	 */
	MigratingWorkflowConnectionModifier setInputTypes(List<? extends Class<? extends ClcObject>> types);
	MigratingWorkflowConnectionModifier setInputType(Class<? extends ClcObject> type);
	MigratingWorkflowConnectionModifier setInputMultiplicity(Multiplicity multiplicity);
	MigratingWorkflowConnectionModifier setInputConnectedType(WorkflowHandler.ConnectedType connectedType);
	MigratingWorkflowConnectionModifier setInputModifying(boolean isInputModifying);
	/**
	 * Keyed by object type, each key mapped to a list of object types.
	 */
	MigratingWorkflowConnectionModifier setInputSubTypes(Map<Class<? extends ClcObject>, List<? extends Class<? extends ClcObject>>> inputSubTypes);
	MigratingWorkflowConnectionModifier setInputName(String inputName);
	MigratingWorkflowConnectionModifier setInputDescription(String inputDescription);
	
	/**
	 * The output side mirrors the input side but has no connected type or modifying flag.
	 */
	MigratingWorkflowConnectionModifier setOutputReferenceClassKey(String outputClassKey);
	MigratingWorkflowConnectionModifier setOutputTypes(List<? extends Class<? extends ClcObject>> types);
	MigratingWorkflowConnectionModifier setOutputType(Class<? extends ClcObject> type);
	MigratingWorkflowConnectionModifier setOutputMultiplicity(Multiplicity multiplicity);
	MigratingWorkflowConnectionModifier setOutputSubTypes(Map<Class<? extends ClcObject>, List<? extends Class<? extends ClcObject>>> outputSubTypes);
	MigratingWorkflowConnectionModifier setOutputName(String outputName);
	MigratingWorkflowConnectionModifier setOutputDescription(String outputDescription);
}
