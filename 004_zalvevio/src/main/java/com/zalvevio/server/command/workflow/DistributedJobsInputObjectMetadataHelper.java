/*
 * Records, when distributed jobs are submitted, the metadata of each control workflow input object
 * into an InputObjectMetadataMapping. It later rebuilds a MetadataLookup from that mapping by
 * reloading the same inputs. createInputObjectMetadataMapping walks the workflow input elements
 * and, for an element with at least one upstream input, loads each object and copies the nonblank
 * values of recognised single-row metadata tables under the element and the object's list
 * position. reconstructMetadata walks the sources of a ReconstructStrategy, turns each input into
 * an ObjectKey and copies the values recorded for the same element name and position into a
 * ReconstructedMetadataLookup. Recording and reconstruction are linked only by position, so both
 * sides must list each element's inputs in the same order.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ClcObjectLoader;
import com.zalvevio.api.clc.base.workflow.control.ClcObjectLoaderException;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputProvider;
import com.zalvevio.api.clc.base.workflow.control.input.ControlSubWorkflowInput;
import com.zalvevio.api.clc.base.workflow.control.input.UpstreamControlSubWorkflowInput;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputProvider;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMapping;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMappingBuilder;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMappingFacade;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataCombiner;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataQueryService;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataServiceProvider;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataTableUtils;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForColumnException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForObjectException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Helper to create {@link InputObjectMetadataMapping} objects when
 * submitting distributed jobs, and to reconstruct metadata lookup types
 * in subworkflow execution commands.
 */
class DistributedJobsInputObjectMetadataHelper {
    /**
     * Shared by the instance and static paths; load and key failures are logged here and the
     * affected object is skipped instead of failing the whole operation.
     */
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, DistributedJobsInputObjectMetadataHelper.class);

    /**
     * Used to load inputs when recording, and passed on by the instance reconstructMetadata to
     * resolve keys on reconstruction.
     */
    private final ClcObjectLoader<ClcUrlParameter> objectLoader;
    /**
     * Only needed to obtain the metadata query service for this context.
     */
    private final ApplicationContext applicationContext;

    public DistributedJobsInputObjectMetadataHelper(ClcObjectLoader<ClcUrlParameter> objectLoader,
                                                    ApplicationContext applicationContext) {
        this.objectLoader = objectLoader;
        this.applicationContext = applicationContext;
    }

    /**
     * Create an {@link InputObjectMetadataMapping} which lets
     * a {@link MetadataLookup} be reconstructed based on reload of the inputs.
     *
     * @param controlWorkflow         control workflow that will be executed
     * @param controlWorkflowInputProvider  input providers for the control workflow
     * @param workflowResultMetadataCombiner  helper that lets names of metadata tables with special meaning be recognized
     * @return mapping object
     */
    public InputObjectMetadataMapping createInputObjectMetadataMapping(Workflow controlWorkflow,
                                                                       ControlWorkflowInputProvider<ClcUrlParameter> controlWorkflowInputProvider,
                                                                       WorkflowResultMetadataCombiner workflowResultMetadataCombiner) {

        MetadataBridge metadataBridge = MetadataBridge.instance();
        // Resolves each association's row reference to the metadata table that holds it.
        MetadataQueryService metadataQueryService = MetadataServiceProvider.instance().queryService(this.applicationContext);
        // The builder collects nested scopes (element, then object) and produces the mapping only
        // when finish is called at the end.
        InputObjectMetadataMappingBuilder inputObjectMetadataMappingBuilder = InputObjectMetadataMappingFacade.newBuilder();
        for (WorkflowElement workflowInput : controlWorkflow.getWorkflowInputs()) {
            List<ControlSubWorkflowInput<ClcUrlParameter>> inputs = controlWorkflowInputProvider.getDetailedWorkflowInputForElement(workflowInput);
            if (!hasUpstreamInput(inputs)) {
                // If no upstream inputs are referenced, metadata lookup in this scope is skipped
                continue;
            }

            // Scopes must nest: each beginForInputObject is closed with end before the next opens,
            // and endForInputElement comes after every object of the element.
            InputObjectMetadataMappingBuilder.ForInputElementBuilder forInputElementBuilder = inputObjectMetadataMappingBuilder.beginForInputElement(workflowInput);
            for (int i = 0; i < inputs.size(); i++) {
                ControlSubWorkflowInput<ClcUrlParameter> input = inputs.get(i);
                // The scope is keyed by list position; for example the third input is recorded
                // under index 2, and reconstruction reads index 2 for the third input it is given.
                InputObjectMetadataMappingBuilder.ForInputObjectBuilder forInputObjectBuilder = forInputElementBuilder.beginForInputObject(i);
                // Every input of the element is recorded, not only the upstream ones; if loading
                // fails, that position keeps an empty scope.
                recordInputMetadata(input.getValue(), forInputObjectBuilder, metadataBridge, metadataQueryService, workflowResultMetadataCombiner);
                forInputObjectBuilder.end();
            }
            forInputElementBuilder.endForInputElement();
        }
        // Elements skipped above have no scope in the result, so reconstruction skips them as
        // well.
        return inputObjectMetadataMappingBuilder.finish();
    }

    /**
     * Reconstruct a {@link MetadataLookup} which was mapped from a certain control workflow input,
     * to be used by a subworkflow.
     *
     * @param mapping                subworkflow metadata mapping previously created
     * @param controlWorkflow        the control workflow which has the subworkflow as a block
     * @param controlWorkflowInputProvider   provider of the control workflow input
     * @return metadata lookup
     */
    public MetadataLookup reconstructMetadata(InputObjectMetadataMapping mapping,
                                              Workflow controlWorkflow,
                                              WorkflowInputProvider<ClcUrlParameter> controlWorkflowInputProvider) {
        // Wraps the workflow and its provider so that the static overload can read element names
        // and their inputs.
        return reconstructMetadata(mapping, new WorkflowReconstructStrategy(controlWorkflow, controlWorkflowInputProvider), objectLoader);
    }

    /**
     * Returns a {@link MetadataLookup} based on the mapping from inputs and values provided by the given strategy.
     *
     * @param mapping mapping between inputs and metadata values
     * @param strategy strategy to get specific inputs for a context
     * @param objectLoader object loader used to load the objects
     */
    public static <E> MetadataLookup reconstructMetadata(InputObjectMetadataMapping mapping,
                                                         ReconstructStrategy<E> strategy,
                                                         ClcObjectLoader<ClcUrlParameter> objectLoader) {
        ReconstructedMetadataLookup lookup = new ReconstructedMetadataLookup();
        for (E source : strategy.getInputSources()) {
            String sourceName = strategy.getInputSourceName(source);
            // A source with nothing recorded is skipped before any of its inputs are loaded.
            if (!mapping.hasAnyForInputElement(sourceName)) {
                continue;
            }
            List<ClcUrlParameter> inputs = strategy.getInputs(source);
            for (int i = 0; i < inputs.size(); i++) {
                ClcUrlParameter clcUrlParameter = inputs.get(i);
                // Null only when neither the loaded object nor the raw URL can be parsed into a
                // key; such an input contributes nothing.
                ObjectKey key = resolveObjectKey(clcUrlParameter, objectLoader);
                if (key != null) {
                    // If two inputs resolve to the same key, a column recorded for the later input
                    // replaces the earlier value, because the per-key map is overwritten by column
                    // name.
                    for (MetadataColumnAndValue columnAndValue : mapping.getForInputObject(sourceName, i)) {
                        lookup.recordMetadataValue(key, columnAndValue);
                    }
                }
            }
        }
        return lookup;
    }

    private void recordInputMetadata(ClcUrlParameter value,
                                     InputObjectMetadataMappingBuilder.ForInputObjectBuilder forInputObjectBuilder,
                                     MetadataBridge metadataBridge,
                                     MetadataQueryService metadataQueryService,
                                     WorkflowResultMetadataCombiner workflowResultMetadataCombiner)
    {
        ClcObject object;
        try {
            object = objectLoader.getClcObject(value);
        } catch (ClcObjectLoaderException e) {
            // A load failure costs only this object's metadata; submission continues with an empty
            // scope for it.
            logger.info("Failed to load object from " + value, e);
            return;
        }

        // One object can be associated with several tables, and each table is examined on its own.
        Collection<MetadataAssociation> metadataAssociations = metadataBridge.associationsFor(object).asList();
        for (MetadataAssociation metadataAssociation : metadataAssociations) {
            MetadataTable metadataTable = metadataQueryService.resolve(metadataAssociation.rowReference());
            // Associations whose row cannot be resolved are ignored.
            if (metadataTable == null) {
                continue;
            }

            String tableName = metadataTable.name();
            // Only tables whose names the combiner recognises as subworkflow tables are copied;
            // all other metadata is left out of the mapping.
            if (!workflowResultMetadataCombiner.isMetadataTableNameForAnySubWorkflow(tableName)) {
                continue;
            }

            List<MetadataRow> rows = metadataTable.rows();
            // The table must hold exactly one row, the row for this object; with zero rows or two
            // or more rows the table is skipped and logged.
            if (rows.size() != 1) {
                logger.info("Expected exactly one row for " + metadataAssociation + " at " + metadataTable + ", got " + rows.size());
                continue;
            }
            List<MetadataColumn<?>> columns = metadataTable.columns();
            MetadataRow row = rows.iterator().next();
            // Each column is read as a string; a blank value is not set, so that column is absent
            // for this object in the mapping.
            for (MetadataColumn column : columns) {
                String valueForColumn = row.stringAt(column);
                if (StringUtils.isNotBlank(valueForColumn)) {
                    forInputObjectBuilder.setMetadataValue(column.name(), MetadataValue.stringValue(valueForColumn));
                }
            }
        }
    }

    /**
     * Returns true at the first UpstreamControlSubWorkflowInput found; an empty list gives false.
     */
    private boolean hasUpstreamInput(Collection<ControlSubWorkflowInput<ClcUrlParameter>> inputs) {
        for (ControlSubWorkflowInput<ClcUrlParameter> input : inputs) {
            if (input instanceof UpstreamControlSubWorkflowInput) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strategy to communicate input sources and their inputs.
     * This typically corresponds to workflow elements and their inputs.
     */
    public interface ReconstructStrategy<E> {
        /**
         * All sources that have inputs.
         */
        Collection<? extends E> getInputSources();

        /**
         * Name of a source - typically the workflow input element name.
         */
        String getInputSourceName(E source);
        
        /**
         * The inputs for a source.
         * @param source input source
         * @return list of inputs
         */
        List<ClcUrlParameter> getInputs(E source);
    }

    // implementation of fixed metadata lookup built from inputs of some context
    private static class ReconstructedMetadataLookup implements MetadataLookup {
        /**
         * Maps each object key to its column values. Insertion-ordered maps keep keys and columns
         * in recording order, which fixes the order of getColumnNames.
         */
        private final Map<ObjectKey, Map<String, MetadataValue>> recordedValues = new LinkedHashMap<>();
        /**
         * Computed lazily on the first getColumnNames call and never reset, so all values must be
         * recorded before that call; the static reconstructMetadata finishes recording before
         * returning the lookup.
         */
        private List<String> columnNames;

        public void recordMetadataValue(ObjectKey key, MetadataColumnAndValue columnAndValue) {
            Map<String, MetadataValue> forKey = recordedValues.get(key);
            // The first value for a key creates its column map.
            if (forKey == null) {
                forKey = new LinkedHashMap<>();
                recordedValues.put(key, forKey);
            }
            String columnName = columnAndValue.getColumnName();
            MetadataValue columnValue = columnAndValue.getColumnValue();
            // A null or blank value is kept as a null entry rather than dropped, so the column
            // still counts in getColumnNames and lookups return null for it.
            if (columnValue == null || StringUtils.isBlank(columnValue.getStringValue())) {
                // store blank as null
                MetadataTableUtils.assertNullsAreTranslatedToBlank();
                forKey.put(columnName, null);
            } else {
                forKey.put(columnName, columnValue);
            }
        }

        @Override
        public List<String> getColumnNames() {
            if (columnNames == null) {
                // Union of the column names over all objects in first-seen order; for example,
                // objects with columns {x, y} and {y, z} give [x, y, z].
                Set<String> names = new LinkedHashSet<>();
                for (Map<String, MetadataValue> forKey : recordedValues.values()) {
                    names.addAll(forKey.keySet());
                }
                columnNames = new ArrayList<>(names);
            }
            return columnNames;
        }

        @Override
        public MetadataValue getValueOrFail(ClcObject object, String columnName) throws NoMetadataForObjectException, NoMetadataForColumnException {
            // The object is turned into a URL and parsed the same way objectKeyFor does it, so the
            // key equals the one recorded for the same stored object.
            ClcUrlBean urlParameter = ParameterFactoryManager.getParameterFactory().createClcUrl(object);
            String clcUrl = urlParameter.getUrl();
            ObjectKey objectKey = objectKeyFromUrl(clcUrl);
            if (objectKey == null) {
                // The URL could not be parsed into a key, so nothing can match this object.
                throw new NoMetadataForObjectException("No metadata for " + object + " - failed to interpret " + clcUrl + " as an object", object);
            }
            Map<String, MetadataValue> valueMap = recordedValues.get(objectKey);
            if (valueMap == null) {
                // The object was not among the reconstructed inputs, or none of its values were
                // recorded.
                throw new NoMetadataForObjectException(object);
            }
            // A column is unknown only when no recorded object has it.
            if (!getColumnNames().contains(columnName)) {
                throw new NoMetadataForColumnException(object, columnName);
            }
            // Reached when the column is known from another object but absent for this one; after
            // the MetadataTableUtils call the method still returns null, the same result as a
            // blank value.
            if (!valueMap.containsKey(columnName)) {
                // when getColumnNames().contains the value should be there
                MetadataTableUtils.assertNullsAreTranslatedToBlank();
            }
            return valueMap.get(columnName);
        }
    }

    /**
     * Prefers the key built from the loaded object's own URL; when loading fails it falls back to
     * the parameter's URL, so metadata can still match if that URL names the same stored entry.
     */
    private static ObjectKey resolveObjectKey(ClcUrlParameter clcUrlParameter, ClcObjectLoader<ClcUrlParameter> objectLoader) {
        ClcObject clcObject;
        try {
            clcObject = objectLoader.getClcObject(clcUrlParameter);
        } catch (ClcObjectLoaderException e) {
            logger.info("Failed to load object from " + clcUrlParameter + ", metadata lookup might fail", e);
            return objectKeyFromUrl(clcUrlParameter.getClcUrl());
        }
        return objectKeyFor(clcObject);
    }

    private static ObjectKey objectKeyFor(ClcObject clcObject) {
        // Follows the same URL-to-key path as ReconstructedMetadataLookup.getValueOrFail, so keys
        // built here and at lookup compare equal.
        return objectKeyFromUrl(ParameterFactoryManager.getParameterFactory().createClcUrl(clcObject).getUrl());
    }

    private static ObjectKey objectKeyFromUrl(String clcUrl) {
        // Any exception from parsing or casting is caught and logged, and null is returned;
        // callers treat null as "no key".
        try {
            return ObjectKey.fromUrl(clcUrl);
        } catch (Exception e) {
            // unexpected
            logger.warn("Failed to interpret " + clcUrl + " as a key for objects", e);
        }
        return null;
    }

    /**
     * Supplies the workflow input elements as sources and the provider's plain input lists as
     * their inputs.
     */
    private static class WorkflowReconstructStrategy implements ReconstructStrategy<WorkflowElement> {
        private final Workflow workflow;
        private final WorkflowInputProvider<ClcUrlParameter> inputProvider;

        public WorkflowReconstructStrategy(Workflow workflow, WorkflowInputProvider<ClcUrlParameter> inputProvider) {
            this.workflow = workflow;
            this.inputProvider = inputProvider;
        }

        @Override
        public Collection<? extends WorkflowElement> getInputSources() {
            return workflow.getWorkflowInputs();
        }

        @Override
        public String getInputSourceName(WorkflowElement source) {
            return source.getName();
        }

        @Override
        public List<ClcUrlParameter> getInputs(WorkflowElement source) {
            // Index i in this list must refer to the same input as index i in the detailed list
            // used when the mapping was created.
            return inputProvider.getWorkflowInputForElement(source);
        }
    }
}
