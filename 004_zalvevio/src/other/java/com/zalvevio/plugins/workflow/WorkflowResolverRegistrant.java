/*
 * Registers how stored workflow value objects are turned back into live workflow objects.
 * getResolvables pairs each value class with a factory for its counterpart. The pairs cover
 * constant, input and output elements, handlers, groups, algorithm elements, connections,
 * workflows, workflow inputs and outputs, and reference data. getReplacers contributes none.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.baseimplementation.Registrant;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.data.referencedata.ReferenceDataValue;
import com.zalvevio.data.workflow.ConstantValueElementValue;
import com.zalvevio.data.workflow.InputWorkflowElementValue;
import com.zalvevio.data.workflow.OutputWorkflowElementValue;
import com.zalvevio.data.workflow.ParameterWorkflowElementValue;
import com.zalvevio.data.workflow.WorkflowConnectionValue;
import com.zalvevio.data.workflow.WorkflowGroupValue;
import com.zalvevio.data.workflow.WorkflowHandlerValue;
import com.zalvevio.data.workflow.WorkflowInputOutputValue;
import com.zalvevio.data.workflow.WorkflowValue;
import com.zalvevio.datatypes.references.DownloadedReferenceData;

import java.util.Collection;
import java.util.Iterator;

public class WorkflowResolverRegistrant implements Registrant
{
    public static final int UNOBFUSCATED = 0;

    /**
     * Builds a fresh list of ten resolvables on each call and returns its iterator. Each
     * getReplaceable creates a new instance, so resolved objects are never shared.
     */
    @Override
    public Iterator<Resolvable> getResolvables()
    {
        Collection<Resolvable> collection = CreateList.of();
        collection.add(new Resolvable()
        {

            @Override
            public Class<?> getValueObjectClass()
            {
                return ConstantValueElementValue.class;
            }


            @Override
            public Replaceable getReplaceable()
            {
                // Constant value elements resolve to ConstantValueWorkflowElement.
                return new ConstantValueWorkflowElement();
            }
        });
        collection.add(new Resolvable()
        {

            @Override
            public Class<?> getValueObjectClass()
            {
                return OutputWorkflowElementValue.class;
            }


            @Override
            public Replaceable getReplaceable()
            {
                // Output element values resolve to OutputWorkflowElement.
                return new OutputWorkflowElement();
            }
        });
        collection.add(new Resolvable()
        {

            @Override
            public Class<?> getValueObjectClass()
            {
                return InputWorkflowElementValue.class;
            }


            @Override
            public Replaceable getReplaceable()
            {
                // Input element values resolve to InputWorkflowElement.
                return new InputWorkflowElement();
            }
        });
        collection.add(new Resolvable()
        {

            @Override
            public Class<?> getValueObjectClass()
            {
                return WorkflowHandlerValue.class;
            }


            @Override
            public Replaceable getReplaceable()
            {
                // Handler values resolve to DefaultWorkflowHandler.
                return new DefaultWorkflowHandler();
            }
        });
        collection.add(new Resolvable()
        {

            @Override
            public Class<?> getValueObjectClass()
            {
                return WorkflowGroupValue.class;
            }


            @Override
            public Replaceable getReplaceable()
            {
                // Group values resolve to DefaultWorkflowGroup.
                return new DefaultWorkflowGroup();
            }
        });
        collection.add(new Resolvable()
        {

            @Override
            public Class<?> getValueObjectClass()
            {
                return ParameterWorkflowElementValue.class;
            }


            @Override
            public Replaceable getReplaceable()
            {
                // Parameter element values resolve to AlgoWorkflowElement.
                return new AlgoWorkflowElement();
            }
        });
        collection.add(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return WorkflowConnectionValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                // Connection values resolve to DefaultWorkflowConnection.
                return new DefaultWorkflowConnection();
            }
        });
        collection.add(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return WorkflowValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                // Both WorkflowValue and WorkflowInputOutputValue resolve to
                // EditableWorkflowInputOutputImpl, so a whole workflow and its input or output
                // values load into the same editable type.
                return new EditableWorkflowInputOutputImpl();
            }
        });
        collection.add(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return WorkflowInputOutputValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new EditableWorkflowInputOutputImpl();
            }
        });
        collection.add(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return ReferenceDataValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                // Reference data values resolve to DownloadedReferenceData, a type from outside
                // the workflow packages.
                return new DownloadedReferenceData();
            }
        });
        return collection.iterator();
    }


    @Override
    public Iterator<Replacer<?>> getReplacers()
    {
        // Contributes no replacers, only the resolvables above.
        return IteratorTools.getEmptyIterator();
    }
}
