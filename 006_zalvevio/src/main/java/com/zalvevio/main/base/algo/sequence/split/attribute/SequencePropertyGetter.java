package com.zalvevio.main.base.algo.sequence.split.attribute;

import com.zalvevio.main.base.algo.sequence.common.SingleSequenceSource;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides access to some piece of information about a {@link Sequence}
 *
 */
public interface SequencePropertyGetter {
	/**
	 * Gets the name of the property provided by this {@link SequencePropertyGetter}. The name must be non-empty.
	 * <p>
	 * Example: "Sequence name", "Latin name"
	 *
	 * @return the name
	 */
	String getName();

	/**
	 * Gets a description of the property provided by this {@link SequencePropertyGetter}. The description defaults to
	 * {@link #getName()} when this method is not overridden.
	 * <p>
	 * This method is not used internally. It is provided to help keep implementations of the MetadataGenerator
	 * consistent.
	 *
	 * @return a description
	 */
	default String getDesciption() {
		// This is a fallback only; the annotation and custom attribute getters override it with a
		// more specific text.
		return getName();
	}

	/**
	 * Gets the textual value associated with the sequence; returns null if no value can be obtained.
	 *
	 * @param sss
	 *            The Sequence interface allows access to both {@link Sequence} and {@link BasicSequence}, in an
	 *            efficient manner, depending on how much information the {@link SequencePropertyGetter} needs to
	 *            extract. The handling of the {@link SingleSequenceSource} simplifies the API for users of
	 *            SequencePropertyGetter, but it also poses a challenge since the wrong choice can be detrimental to
	 *            efficiency. Normally, try {@link SingleSequenceSource#getFromBasicSequence(java.util.function.Function)
	 *            sss.getFromBasicSequence} first, and only if that is clearly not going to work, then use
	 *            {@link SingleSequenceSource#getFromSequence(java.util.function.Function) sss.getFromSequence}.
	 * @return the sequence property value; returns null if not available
	 */
	String getValue(SingleSequenceSource sss);

	/**
	 * Trim, converting empty strings to null
	 */
	static String trim(final String s) {
		// trimToNull maps null, empty and whitespace-only input to null, so "  abc " gives "abc"
		// and "   " gives null; every getter reports an absent value the same way through this.
		return StringUtils.trimToNull(s);
	}
}
