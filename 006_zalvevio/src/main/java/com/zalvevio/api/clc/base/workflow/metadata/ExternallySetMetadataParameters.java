/*
 * Interprets an AlgoParameters store as the settings of a workflow element that carries metadata
 * set from outside the workflow, using seven keys grouped in one KeyContainer that handles
 * defaults and key listing. Metadata entries are stored as one string: setMetadataEntries and
 * convertMetadataEntriesToString encode each column name and value and join them with the two
 * delimiters, and getEntries and convertStringToMetadataEntries split and decode them back. The
 * input-object mapping is stored the same way, as one string written and read by a serializer that
 * InputObjectMetadataMappingFacade creates on each call. Static helpers recognise such an element
 * and add one to a WorkflowBean when none is present.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.modify.WorkflowBeanUtils;
import com.zalvevio.api.clc.util.EncodingUtil;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ExternallySetMetadataParameters extends AlgoParametersInterpreter {
    /**
     * Class key of the holder element. addExternallySetMetadataHolderElementIfNotExists matches
     * existing elements only on this key, while isExternallySetMetadataElement also accepts a
     * matching command id.
     */
    public static final String ALGO_CLASS_KEY = "externally_set_metadata";

    public static final String ACTION_CLASS_KEY = "externally_set_metadata";

    public static final String COMMAND_ID = "externally_set_metadata";

    public static final String ELEMENT_UNIQUE_ID = "externally_set_metadata";

    public static final String ELEMENT_NAME = "Externally Set Metadata";

    public static final double VERSION = 1.0;

    /**
     * Differs from ALGO_CLASS_KEY: this is what getClassKey returns for the parameter interpreter
     * itself, not the class key given to the workflow element.
     */
    private static final String CLASS_KEY = "externally_set_metadata_parameters";

    /**
     * Separates a column name from its value inside one entry. It is a single character, which
     * matters because StringUtils.split treats its separator argument as a set of characters.
     */
    public static final String COLUMN_VALUE_DELIMITER = "&";

    /**
     * Separates entries. Decoding splits on both delimiter characters, so encoded names and values
     * must contain neither of them for entries to round-trip.
     */
    public static final String DELIMITER = ";";

    /**
     * Holds all metadata entries as one serialized string, written by setMetadataEntries and read
     * by getEntries.
     */
    public final StringKey embeddedMetadataEntries = Keys.newStringKey(this, "embedded-metadata-entries")
            .withOptionKey("embedded-metadata-entries")
            .labelled("Embedded metadata entries")
            .optional()
            .done();

    public final StringKey metadataTableName = Keys.newStringKey(this, "metadata-table-name")
            .withOptionKey("metadata-table-name")
            .labelled("Metadata table name")
            .optional()
            .done();

    public final BooleanKey dontIgnoreCrossOutput = Keys.newBooleanKey(this, "dont-ignore-cross-output")
            .withOptionKey("dont-ignore-cross-output")
            .labelled("Do not ignore cross output elements in result metadata")
            .optional()
            .done();

    public final BooleanKey includeAssociatedObjectsInformation = Keys.newBooleanKey(this, "include-associated-objects-information")
            .withOptionKey("include-associated-objects-information")
            .labelled("Include information about associated objects on result metadata")
            .optional()
            .done();

    /**
     * Holds the input-object mapping as the string produced by the facade's serializer; a blank
     * value is read back as no mapping.
     */
    public final StringKey embeddedInputObjectMetadataMapping = Keys.newStringKey(this, "embedded-input-object-metadata-mapping")
            .withOptionKey("embedded-input-object-metadata-mapping")
            .labelled("Embedded input object metadata mapping")
            .optional()
            .done();

    /**
     * Multi-valued key with no upper bound, read and written as a list.
     */
    public final StringKey originalInputNames = Keys.newStringKey(this, "original-input-names")
            .withOptionKey("original-input-names")
            .labelled("Original input names")
            .withMultiplicity(0, Integer.MAX_VALUE)
            .done();

    /**
     * Holds at most one value.
     */
    public final StringKey originalWorkflowName = Keys.newStringKey(this,
            "original-workflow-name")
            .withOptionKey("original-workflow-name")
            .labelled("Original workflow name")
            .withMultiplicity(0, 1)
            .done();

    /**
     * Must stay below the key fields: instance field initializers run in declaration order, so
     * declaring it earlier would fill the array with nulls. setToDefault, getKeyObjects and
     * getKeys all delegate to it.
     */
    private final KeyContainer keys = new KeyContainer(new Key[]{
            embeddedMetadataEntries,
            metadataTableName,
            dontIgnoreCrossOutput,
            includeAssociatedObjectsInformation,
            embeddedInputObjectMetadataMapping,
            originalInputNames,
            originalWorkflowName
    });


    public ExternallySetMetadataParameters(AlgoParameters parameters) {
        super(parameters);
    }

    @Override
    public void setToDefault() {
        this.keys.setToDefault();
    }

    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return this.keys.getKeys();
    }

    public Set<String> getKeys() {
        return this.keys.getKeySet();
    }

    /**
     * Uses {@link #convertMetadataEntriesToString(Collection)} to convert given entries to string and adds to parameter for storing later in the embedded metadata entries.
     */
    public void setMetadataEntries(Collection<? extends MetadataColumnAndValue> entries) {
        String serializedEntries = convertMetadataEntriesToString(entries);
        this.embeddedMetadataEntries.put(serializedEntries);
    }

    /**
     * Converts given entries into a special string format for storing it in {@link ExternallySetMetadataParameters} as this embedded metadata entries.
     * Entries are separated using {@link #DELIMITER} and column name and its value using {@link #COLUMN_VALUE_DELIMITER}.
     * The the text pieces are encoded via {@link EncodingUtil#encode(String)}.
     */
    public static String convertMetadataEntriesToString(Collection<? extends MetadataColumnAndValue> entries) {
        StringBuilder sb = new StringBuilder();
        for (MetadataColumnAndValue entry : entries) {
            // The entry delimiter goes only between entries, because the column-value delimiter is
            // always appended and the builder is never empty after the first entry. For entries
            // (A, 1) and (B, 2) the result is enc(A)&enc(1);enc(B)&enc(2), and an empty collection
            // gives an empty string.
            if (sb.length() > 0) {
                sb.append(DELIMITER);
            }
            sb.append(encode(entry.getColumnName()));
            sb.append(COLUMN_VALUE_DELIMITER);
            // Only the string form of the value is kept. convertStringToMetadataEntries rebuilds
            // each entry from strings, so the original value type is not carried through.
            sb.append(encode(entry.getColumnValue().getStringValue()));
        }
        return sb.toString();
    }

    /**
     * Returns the content of the embeddedMetadataEntries as an list with conversion from a string format to a list.
     * The delimiter is {@link #DELIMITER}.
     * The text pieces are decoded via {@link EncodingUtil#decode(String)}.
     * @throws ExternallySetMetadataParametersException if any of the embedded metadata entries from the strings are not valid base64.
     */
    public Collection<? extends MetadataColumnAndValue> getEntries() throws ExternallySetMetadataParametersException {
        String serializedEntries = this.embeddedMetadataEntries.get();
        return convertStringToMetadataEntries(serializedEntries);
    }

    /**
     * Inverse of convertMetadataEntriesToString. Null or blank input yields an immutable empty
     * set; otherwise the result is an ArrayList in stored order.
     */
    public static Collection<? extends MetadataColumnAndValue> convertStringToMetadataEntries(String entriesString) throws ExternallySetMetadataParametersException {
        if (StringUtils.isBlank(entriesString)) {
            return Collections.emptySet();
        }
        // StringUtils.split merges adjacent separators and drops empty tokens, so doubled or
        // trailing ';' characters produce no empty segments.
        String[] segments = StringUtils.split(entriesString, DELIMITER);
        Collection<MetadataColumnAndValue> result = new ArrayList<>(segments.length);
        for (String segment : segments) {
            String[] columnAndValue = StringUtils.split(segment, COLUMN_VALUE_DELIMITER);
            // A segment must hold a name and at most one value. For example, 'a&b&c' splits into
            // three parts and is rejected, and a segment made only of '&' splits into nothing and
            // is rejected as well.
            if (columnAndValue.length == 0 || columnAndValue.length > 2) {
                throw new ExternallySetMetadataParametersException("Unexpected column-value-segment " + segment);
            }
            String columnName = decode(columnAndValue[0]);
            String stringValue;
            if (columnAndValue.length == 2) {
                stringValue = decode(columnAndValue[1]);
            } else {
                stringValue = "";
            }
            result.add(new DefaultMetadataColumnAndValue(columnName, stringValue));
        }
        return result;
    }

    public void setInputObjectMetadataMapping(InputObjectMetadataMapping inputObjectMetadataMapping) {
        // Loads the serializer through the facade, so this throws IllegalStateException if the
        // implementation cannot be instantiated.
        InputObjectMetadataMappingSerializer serializer = InputObjectMetadataMappingFacade.getSerializer();
        String serializedMapping = serializer.serialize(inputObjectMetadataMapping);
        this.embeddedInputObjectMetadataMapping.put(serializedMapping);
    }

    public InputObjectMetadataMapping getInputObjectMetadataMapping() throws ExternallySetMetadataParametersException {
        String serializedMapping = this.embeddedInputObjectMetadataMapping.get();
        // An unset or blank store means there is no mapping, and this is signalled by null rather
        // than by an empty mapping.
        if (StringUtils.isBlank(serializedMapping)) {
            return null;
        }
        InputObjectMetadataMappingSerializer serializer = InputObjectMetadataMappingFacade.getSerializer();
        try {
            InputObjectMetadataMapping mapping = serializer.deserialize(serializedMapping);
            return mapping;
        } catch (InputObjectMetadataMappingException e) {
            // Serializer failures are rethrown as this class's unchecked exception, with the
            // original as the cause.
            throw new ExternallySetMetadataParametersException("Failed to deserializer metadata mapping", e);
        }
    }

    public List<String> getOriginalInputNames() {
        return this.originalInputNames.getAll();
    }

    public void setOriginalInputNames(List<String> originalInputNames) {
        this.originalInputNames.putAll(originalInputNames);
    }

    public String getOriginalWorkflowName() {
        return this.originalWorkflowName.get();
    }

    public void setOriginalWorkflowName(String originalWorkflowName) {
        this.originalWorkflowName.put(originalWorkflowName);
    }

    public static boolean isExternallySetMetadataElement(WorkflowElement element) {
        // True when either the class key or the command id matches. Both constants share one
        // value, so an element carrying it in only one of the two fields still counts.
        return ALGO_CLASS_KEY.equals(element.getClassKey()) || COMMAND_ID.equals(element.getCommandId());
    }

    private static String encode(String value) {
        return EncodingUtil.encode(value);
    }

    private static String decode(String encoded) {
        try {
            // EncodingUtil.decode reports bad input with IllegalArgumentException. It is converted
            // here so that callers of getEntries see a single exception type.
            return EncodingUtil.decode(encoded);
        } catch (IllegalArgumentException e) {
            throw new ExternallySetMetadataParametersException("Not valid base64: " + encoded, e);
        }
    }

    /**
     * Returns false and leaves the bean untouched when any element already has ALGO_CLASS_KEY;
     * otherwise it appends one holder element and returns true.
     */
    public static boolean addExternallySetMetadataHolderElementIfNotExists(WorkflowBean workflowBean) {
        Collection<WorkflowElementBean> elements = workflowBean.getWorkflowElements();
        for (WorkflowElementBean element : elements) {
            if (ALGO_CLASS_KEY.equals(element.getClassKey())) {
                return false;
            }
        }
        /* Add it */
        WorkflowElementBean newElementBean = new WorkflowElementBean();
        newElementBean.setClassKey(ALGO_CLASS_KEY);
        newElementBean.setCommandId(COMMAND_ID);
        // Every holder element created here gets the same fixed id, name and version.
        newElementBean.setId(ELEMENT_UNIQUE_ID);
        newElementBean.setName(ELEMENT_NAME);
        newElementBean.setVersion(VERSION);
        /* Create some valid parameters */
        AlgoParameters algoParameters = new AlgoParameters();
        ExternallySetMetadataParameters metadataParameters = new ExternallySetMetadataParameters(algoParameters);
        // Defaults are written into algoParameters before createFrom reads it, so the element's
        // parameters start from the defaulted values rather than from an empty store.
        metadataParameters.setToDefault();
        WorkflowElementBeanParameterInternal parametersInternal = WorkflowElementBeanParameterInternal.createFrom(algoParameters);
        newElementBean.setParameters(parametersInternal);
        WorkflowBeanUtils.exposeAndUnlockAllParameters(newElementBean, algoParameters);

        /* Add to the flow beans elements */
        Collection<WorkflowElementBean> newElements = new ArrayList<>(workflowBean.getWorkflowElements());
        newElements.add(newElementBean);
        workflowBean.setWorkflowElements(newElements);
        return true;
    }

    /**
     * Delimiters used in the serialized metadata entries:
     *
     * <ul>
     *      <li>{@link #DELIMITER}
     *      <li>{@link #COLUMN_VALUE_DELIMITER}
     * </ul>
     */
    public static Collection<String> getMetadataEntriesDelimiters() {
        // Arrays.asList returns a fixed-size list, so adding or removing elements throws
        // UnsupportedOperationException.
        return Arrays.asList(COLUMN_VALUE_DELIMITER, DELIMITER);
    }

}
