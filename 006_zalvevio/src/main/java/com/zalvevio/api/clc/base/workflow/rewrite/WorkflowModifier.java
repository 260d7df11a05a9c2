/*
 * Fluent editing interface that rewrite contributors use to change a workflow. Each begin method
 * returns an adder whose setters return that same adder for chaining. The chain ends with a finish
 * call that returns the new element or connection. Modify and remove calls instead take an element
 * or connection that already exists. A connection adder collects its source side and its target
 * side separately, either value by value or by copying them from an existing connection.
 */
package com.zalvevio.api.clc.base.workflow.rewrite;

import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.control.AlgoParametersMutator;

import java.util.List;

/**
 * Provided to {@link WorkflowRewriteContributor}s through the {@link WorkflowRewriteContext} to support modification
 * of a {@link BaseWorkflow}.
 */
public interface WorkflowModifier {

    /**
     * Starts an algorithm element; it can be flagged as input or output through markAsInput or
     * markAsOutput before finishElement.
     */
    AlgoElementAdder beginElement();

    InputElementAdder beginInput();

    OutputElementAdder beginOutput();

    /**
     * Changes an existing element's parameters through AlgoParametersMutator and does not create a
     * new element.
     */
    AlgoElementModifier modifyElement( final WorkflowElement workflowElement );

    /**
     * Separate from removeElement, so contributors must pick the call that matches the element's
     * kind.
     */
    void removeInputElement( final WorkflowElement workflowElement );

    void removeElement( final WorkflowElement workflowElement );

    ConnectionAdder beginConnection();

    void removeConnection( final WorkflowConnection workflowConnection );

    interface AlgoElementAdder {

        AlgoElementAdder classKey( final String classKey );

        AlgoElementAdder commandId( final String commandId );

        AlgoElementAdder classKeyAndCommandId( final String classKeyAndCommandId );

        AlgoElementAdder algoParameters( final AlgoParameters algoParameters );

        AlgoElementAdder name( final String name );

        AlgoElementAdder version( final double version );

        AlgoElementAdder markAsInput();

        AlgoElementAdder markAsOutput();

        /**
         * Ends the chain and returns the created element, which can then serve as a source or
         * target in beginConnection.
         */
        WorkflowElement finishElement();

    }

    interface AlgoElementModifier {

        AlgoElementModifier modifyAlgoParameters( final AlgoParametersMutator algoParametersMutator );

    }

    interface InputElementAdder {

        InputElementAdder name( final String name );

        InputElementAdder algoParameters( final AlgoParameters algoParameters );

        InputElementAdder inputs( final List<ClcUrlBean> inputs );

        InputElementAdder rank( final int rank );

        /**
         * Returns the input element built from the name, parameters, URL inputs and rank set on
         * this adder.
         */
        WorkflowElement finishInput();

    }

    interface OutputElementAdder {

        OutputElementAdder name( final String name );

        OutputElementAdder algoParameters( final AlgoParameters algoParameters );

        WorkflowElement finishOutput();

    }

    interface ConnectionAdder {

        // source side

        ConnectionAdder source( final WorkflowElement workflowElement );

        /**
         * Alternative to source for a source given as an input element.
         */
        ConnectionAdder sourceInputElement( final WorkflowElement elementForIndexedInput );

        ConnectionAdder sourceChannelClassKey( final String classKey );

        ConnectionAdder sourceType( final Class<?> type );

        ConnectionAdder sourceChannel( final OutputChannel<?> outputChannel );

        ConnectionAdder sourceConnectedType( final WorkflowHandler.ConnectedType connectedType );

        /**
         * Copies the source side of an existing connection; sameSourceAndPriorityAs copies its
         * priority as well.
         */
        ConnectionAdder sameSourceAs( final WorkflowConnection workflowConnection );

        ConnectionAdder sameSourceAndPriorityAs( final WorkflowConnection workflowConnection );

        // target side

        ConnectionAdder target( final WorkflowElement workflowElement );

        /**
         * Counterpart of sourceInputElement, for a target given as an output element.
         */
        ConnectionAdder targetOutputElement( final WorkflowElement targetOutputElement );

        ConnectionAdder targetChannelClassKey( final String classKey );

        ConnectionAdder targetType( final Class<?> type );

        ConnectionAdder targetChannel( final InputChannel<?> inputChannel );

        ConnectionAdder targetConnectedType( final WorkflowHandler.ConnectedType connectedType );

        ConnectionAdder sameTargetAs( final WorkflowConnection workflowConnection );

        /**
         * Copies only the priority, leaving source and target to the other calls.
         */
        ConnectionAdder samePriorityAs( final WorkflowConnection workflowConnection );

        ConnectionAdder sameTargetAndPriorityAs( final WorkflowConnection workflowConnection );

        // both sides

        ConnectionAdder sameAs( final WorkflowConnection workflowConnection );

        /**
         * Ends the chain and returns the new connection.
         */
        WorkflowConnection finishConnection();

    }

}
