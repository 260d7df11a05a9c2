/*
 * Holds the parameters of a workflow element that carries metadata set from outside the run, and
 * converts them to and from stored strings. Constant entries are stored as one string: each column
 * name and each value is Base64-encoded, a name and its value are joined by "&", and the pairs are
 * joined by ";". The input object mapping is stored as text produced by a serializer obtained from
 * InputObjectMetadataMappingFacade. Static helpers recognise such an element and add one with
 * default parameters to a workflow that lacks it. All five keys are registered in one
 * KeyContainer, which backs the default, key-list and key-set methods.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.modify.WorkflowBeanUtils;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ExternallySetMetadataParameters extends AlgoParametersInterpreter {
    /**
     * The algorithm class key and the command id hold the same string, and
     * isExternallySetMetadataElement accepts an element when either one matches.
     */
    public static final String ALGO_CLASS_KEY = "externally_set_metadata";
    public static final String ACTION_CLASS_KEY = "externally_set_metadata";
    public static final String COMMAND_ID = "externally_set_metadata";
    public static final String ELEMENT_UNIQUE_ID = "externally_set_metadata";
    public static final String ELEMENT_NAME = "Externally Set Metadata";
    public static final double VERSION = 1;

	private static final String CLASS_KEY = "externally_set_metadata_parameters";
	/**
	 * Neither delimiter is in the Base64 alphabet, so neither can appear inside an encoded name or
	 * value, and splitting on them is unambiguous.
	 */
	public static final String COLUMN_VALUE_DELIMITER = "&";
	public static final String DELIMITER = ";";

	public final StringKey embeddedMetadataEntries = Keys.newStringKey(this, "embedded-metadata-entries").withOptionKey("embedded-metadata-entries")
			.labelled("Embedded metadata entries").optional().done();
	public final StringKey metadataTableName = Keys.newStringKey(this, "metadata-table-name").withOptionKey("metadata-table-name")
			.labelled("Metadata table name").optional().done();
	public final BooleanKey dontIgnoreCrossOutput = Keys.newBooleanKey(this, "dont-ignore-cross-output").withOptionKey("dont-ignore-cross-output")
			.labelled("Do not ignore cross output elements in result metadata").optional().done();
	public final BooleanKey includeAssociatedObjectsInformation = Keys.newBooleanKey(this, "include-associated-objects-information").withOptionKey("include-associated-objects-information")
			.labelled("Include information about associated objects on result metadata").optional().done();
	public final StringKey embeddedInputObjectMetadataMapping = Keys.newStringKey(this, "embedded-input-object-metadata-mapping").withOptionKey("embedded-input-object-metadata-mapping")
			.labelled("Embedded input object metadata mapping").optional().done();

	/**
	 * Every key must be listed here, because setToDefault, getKeyObjects and getKeys read only
	 * this container; a key left out would get no default and would not be reported.
	 */
	private final KeyContainer keys = new KeyContainer( embeddedMetadataEntries, metadataTableName,
			dontIgnoreCrossOutput, includeAssociatedObjectsInformation, embeddedInputObjectMetadataMapping );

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
	 * Replaces the whole stored entry string; entries already stored are not merged with the new
	 * ones.
	 */
	public void setMetadataEntries(Collection<MetadataColumnAndValue> entries) {
		String embeddedValue = convertMetadataEntriesToString(entries);
		this.embeddedMetadataEntries.put( embeddedValue );
	}

	/**
	 * Example: the entries (a, b) and (c, "") give "YQ==&Yg==;Yw==&", because an empty value
	 * encodes to an empty string. An empty collection gives "". A null column name or null string
	 * value fails with a NullPointerException inside encode.
	 */
	public static String convertMetadataEntriesToString(Collection<MetadataColumnAndValue> entries) {
		StringBuilder buffer = new StringBuilder();
		for (MetadataColumnAndValue columnAndValue : entries) {
			try {
				// The separator is written before every pair except the first, so the result never
				// starts or ends with ";".
				if (buffer.length() > 0)
					buffer.append(DELIMITER);
			} catch (ExternallySetMetadataParametersException __) {
				throw passThrough(__);
			}
			buffer.append( encode(columnAndValue.getColumnName()) );
			buffer.append(COLUMN_VALUE_DELIMITER);
			buffer.append( encode(columnAndValue.getColumnValue().getStringValue()) );
		}
		return buffer.toString();
	}

	/**
	 * Decodes whatever is currently stored; an unset or blank value gives an empty collection.
	 */
	public Collection<MetadataColumnAndValue> getEntries() throws ExternallySetMetadataParametersException {
		return convertStringToMetadataEntries(this.embeddedMetadataEntries.get());
	}

	public static Collection<MetadataColumnAndValue> convertStringToMetadataEntries(String embeddedValue)
			throws ExternallySetMetadataParametersException {
		try {
			// A blank string yields an immutable empty set, while any other input yields a new
			// ArrayList that the caller may modify.
			if (StringUtils.isBlank(embeddedValue))
				return Collections.emptySet();
		} catch (ExternallySetMetadataParametersException __) {
			throw passThrough(__);
		}
		// StringUtils.split drops empty tokens, so a doubled or trailing ";" is skipped and is not
		// read as an empty pair.
		String[] elements = StringUtils.split(embeddedValue, DELIMITER);
		Collection<MetadataColumnAndValue> result = new ArrayList<MetadataColumnAndValue>(elements.length);
		for (String columnValueSegment : elements) {
			// For "Yw==&" the split returns only ["Yw=="], because the trailing empty token is
			// dropped. The one-part case below turns that into an empty value, so an empty value
			// survives the round trip.
			String[] columnValue = StringUtils.split(columnValueSegment, COLUMN_VALUE_DELIMITER);
			try {
				// More than two parts means the segment held a second "&", which the encoder never
				// writes, so the segment is rejected.
				if (columnValue.length == 0 || columnValue.length > 2)
					throw new ExternallySetMetadataParametersException("Unexpected column-value-segment " + columnValueSegment);
			} catch (ExternallySetMetadataParametersException __) {
				throw passThrough(__);
			}
			// Invalid Base64 in either part surfaces as an
			// ExternallySetMetadataParametersException that includes the offending text.
			String columnName = decode(columnValue[0]);
			String valueString;
			if (columnValue.length == 2)
				valueString = decode(columnValue[1]);
			else
				valueString = "";
			result.add( new DefaultMetadataColumnAndValue(columnName, valueString) );
		}
		return result;
	}

	/**
	 * The mapping is stored as serialized text; a new serializer is instantiated through
	 * reflection on each call.
	 */
	public void setInputObjectMetadataMapping(InputObjectMetadataMapping mapping) {
		final InputObjectMetadataMappingSerializer serializer = InputObjectMetadataMappingFacade.getSerializer();
		final String value = serializer.serialize(mapping);
		this.embeddedInputObjectMetadataMapping.put( value );
	}

	public InputObjectMetadataMapping getInputObjectMetadataMapping()
			throws ExternallySetMetadataParametersException {
		String value = this.embeddedInputObjectMetadataMapping.get();
		try {
			// An unset or blank value means no mapping was stored, and the caller gets null rather
			// than an empty mapping.
			if (StringUtils.isBlank(value))
				return null;
		} catch (InputObjectMetadataMappingException __) {
			throw passThrough(__);
		}
		final InputObjectMetadataMappingSerializer serializer = InputObjectMetadataMappingFacade.getSerializer();
		try {
			return serializer.deserialize(value);
		} catch (InputObjectMetadataMappingException __) {
			// Deserialization failures are rewrapped, so callers of this method need to handle
			// only ExternallySetMetadataParametersException.
			throw new ExternallySetMetadataParametersException
				("Failed to deserializer metadata mapping", __);
		}
	}

	public static boolean isExternallySetMetadataElement(WorkflowElement element) {
		try {
			// Returns false only when both the class key and the command id differ; a match on
			// either one is enough.
			if (!ALGO_CLASS_KEY.equals(element.getClassKey())
					&& !COMMAND_ID.equals(element.getCommandId()))
				return false;
			return true;
		} catch (ExternallySetMetadataParametersException __) {
			throw passThrough(__);
		}
	}

	/**
	 * Encodes the string's bytes in the platform default charset, and decode turns the bytes back
	 * into a string with that same default.
	 */
	private static String encode(String s) {
		Base64.Encoder encoder = Base64.getEncoder();
		return encoder.encodeToString( s.getBytes() );
	}
	
	private static String decode(String s) {
		byte[] bs;
		try {
			bs = Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException __) {
			throw new ExternallySetMetadataParametersException( "Not valid base64: " + s, __ );
		}
		return new String( bs );
	}

	/**
	 * Returns false and leaves the workflow unchanged if an element with this class key already
	 * exists. Otherwise it appends a new element with the fixed id, name, version and default
	 * parameters, and returns true.
	 */
	public static boolean addExternallySetMetadataHolderElementIfNotExists(WorkflowBean workflow) {
		for (WorkflowElementBean element : workflow.getWorkflowElements()) {
			try {
				// Only the class key is compared here, unlike isExternallySetMetadataElement,
				// which also accepts a matching command id.
				if (ExternallySetMetadataParameters.ACTION_CLASS_KEY.equals(element.getClassKey()))
					return false;
			} catch (ExternallySetMetadataParametersException __) {
				throw passThrough(__);
			}
		}
		WorkflowElementBean element = new WorkflowElementBean();
		element.setClassKey(ExternallySetMetadataParameters.ALGO_CLASS_KEY);
		element.setCommandId(ExternallySetMetadataParameters.COMMAND_ID);
		element.setId( ExternallySetMetadataParameters.ELEMENT_UNIQUE_ID );
		element.setName( ExternallySetMetadataParameters.ELEMENT_NAME );
		element.setVersion( ExternallySetMetadataParameters.VERSION );
		AlgoParameters algoParameters = new AlgoParameters();
		ExternallySetMetadataParameters parameters = new ExternallySetMetadataParameters( algoParameters );
		// The defaults are written into algoParameters through this interpreter before the
		// element's parameters are created from them.
		parameters.setToDefault();
		element.setParameters( WorkflowElementBeanParameterInternal.createFrom(algoParameters) );
		WorkflowBeanUtils.exposeAndUnlockAllParameters(element, algoParameters);
        // The new element is added to a copy of the element list, and the copy is set back on the
        // workflow, instead of changing the collection the getter returned.
        Collection<WorkflowElementBean> elements = new ArrayList<>( workflow.getWorkflowElements() );
		elements.add(element);
		workflow.setWorkflowElements(elements);
		return true;
	}

	private static RuntimeException passThrough(RuntimeException __) {
		return __;
	}

}
