/*
 * Maps persisted workflow value classes to the editable objects that are created when such values
 * are resolved. getResolvables builds ten anonymous Resolvable entries. Each entry pairs one
 * value-object class with a method that returns a new, empty Replaceable of the matching workflow
 * type. Two value classes share one implementation. No replacers are contributed, and the class
 * keeps no state of its own.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.baseimplementation.ResolverRegistrant;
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

/**
 * Resolver registrant for workflow classes.
 */
public class WorkflowResolverRegistrant implements ResolverRegistrant {

    /**
     * The collection is built anew on every call, its order follows the add calls below, and each
     * value class appears in only one entry.
     */
    @Override
    public Iterator<Resolvable> getResolvables() {
        Collection<Resolvable> c = CreateList.of();
        
        // Each getReplaceable call constructs a new instance instead of reusing a field, so no two
        // calls return the same object.
        c.add(new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {
                return ConstantValueElementValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new ConstantValueWorkflowElement();
            }           
        });
        
        c.add(new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {
                return OutputWorkflowElementValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new OutputWorkflowElement();
            }           
        });
        
        c.add(new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {
                return InputWorkflowElementValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new InputWorkflowElement();
            }           
        });
       
        
        c.add(new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {
                return WorkflowHandlerValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new DefaultWorkflowHandler();
            }           
        });
        
        c.add(new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {
                return WorkflowGroupValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new DefaultWorkflowGroup();
            }           
        });
        
        // Parameter element values resolve to AlgoWorkflowElement.
        // WorkflowFactory.createWorkflowElement also falls back to this class for any class key
        // that is neither an input nor an output action.
        c.add(new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {
                return ParameterWorkflowElementValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new AlgoWorkflowElement();
            }           
        });
        
        c.add(new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {
                return WorkflowConnectionValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new DefaultWorkflowConnection();
            }           
        });       
        
        // Both plain workflow values and input/output workflow values resolve to
        // EditableWorkflowInputOutputImpl, the same type that WorkflowFactory.createWorkflow
        // returns.
        c.add(new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {
                return WorkflowValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new EditableWorkflowInputOutputImpl();
            }           
        });
            
        c.add(new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {
                return WorkflowInputOutputValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new EditableWorkflowInputOutputImpl();
            }           
        });
        
        // Reference data values are registered here as well, resolving to DownloadedReferenceData
        // from the references package rather than a workflow class.
        c.add(new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {
                return ReferenceDataValue.class;
            }
            
            @Override
            public Replaceable getReplaceable() {
                return new DownloadedReferenceData();
            }           
        });
        
        // Only an iterator is handed out, so callers get no direct reference to the collection
        // built above.
        return c.iterator();
    }

    /**
     * No replacers are contributed, so this registrant takes part only through the resolvables
     * above.
     */
    @Override
    public Iterator<Replacer<?>> getReplacers() {
        return IteratorTools.getEmptyIterator();
    }
}
