package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.clc.base.workflow.control.parameter.MetadataValueSourceType;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObject;

import java.util.List;

/** 
 *  Interface for retrieving values from metadata tables. This is a
 *  higher-level interface behind which the metadata query service and the
 *  associations between objects and metadata tables are hidden.
 */
public interface MetadataValueSource {
	List<String> getAvailableColumns() throws MetadataValueException ;

	/**
	 * Throws NoAssociatedMetadataException, a subclass of MetadataValueException, when the object
	 * has no row.
	 */
	MetadataValueSourceRow getRowForObject(WorkflowInputObject inputObject) throws MetadataValueException, NoAssociatedMetadataException;

	MetadataValueSourceType getSourceType();

	/**
	 * Use a workflow input object to find the metadata.
	 */
	String getMetadataValue(WorkflowInputObject inputObject, String column) throws MetadataValueException;

	ClcUrlBean getMetadataClcUrl();
	
	/**
	 * Needs a non-null URL; on MetadataValueSourceStubBase this throws because getMetadataClcUrl
	 * does.
	 */
	default String getSourceName() {
		return getMetadataClcUrl().getName();
	}

	/**
	 *  Compares to another metadata value source. The default
	 *  implementation returns {@code true} only if referentially equal. If this 
	 *  method returns {@code true} then the metadata value source can
	 *  safely be considered the same and assumed to contain exactly the same
	 *  information. On the other hand if this method return {@code false}, then
	 *  the two metadata value sources are not assumed to be the same but they
	 *  may still contain the same information.
	 *
	 *  The equivalent static method {@link #areSame} is the one to use for null-
	 *  safe comparisons. 
	 */
	default boolean isSameAs(MetadataValueSource that) {
		return this == that;
	}

	/**
	 * Null-safe and symmetrical comparison of metadata value source. This
	 * method will return {@code true} if both arguments are {@code null} or if
	 * they're both non-null and {@link MetadataValueSource#isSameAs} returns
	 * {@code true}.
	 * 
	 * @param lhs One metadata value source (optionally {@code null})
	 * @param rhs Another metadata value source (optionally {@code null})
	 * 
	 * @return {@code true} if both arguments are {@code null} or if they
	 *         definitely represent the same metadata (as determined by
	 *         {@link MetadataValueSource#isSameAs}). Otherwise {@code false}
	 *         will be returned even if the two metadata value sources might
	 *         contain the same information.
	 * 
	 * @see MetadataValueSource#isSameAs
	 */
	static boolean areSame(final MetadataValueSource lhs, final MetadataValueSource rhs) {
		// When exactly one argument is null the result is false. When both are non-null, only
		// lhs.isSameAs is called.
		if (lhs != null && rhs != null) {
			return lhs.isSameAs(rhs);
		} else {
			return lhs == null && rhs == null;
		}
	}
}
