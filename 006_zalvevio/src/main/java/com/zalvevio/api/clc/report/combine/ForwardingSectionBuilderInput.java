/*
 * Holds the settings for a forwarding section builder in final fields, created only through the
 * fluent Builder obtained from begin(). finish() checks that a base key and a key function are set
 * and that the function changes the base key, so the forwarded section never carries the key it
 * forwards to. The caption and algo class key overrides may stay null, and the include predicate
 * defaults to accepting every key.
 */
package com.zalvevio.api.clc.report.combine;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Contains input needed to make {@link ForwardingSectionBuilder} work. 
 */
public class ForwardingSectionBuilderInput {

	private final String baseOnKey;
	private final String newAlgoClassKey;
	private final String newCaption;
	private final Function<String, String> modifyKeyFunction;
	private final Predicate<String> includeSectionPredicate;

	private ForwardingSectionBuilderInput(String baseOnKey,
			String newAlgoClassKey, String newCaption,
			Function<String, String> modifyKeyFunction, Predicate<String> includeSectionPredicate) {
		this.baseOnKey = baseOnKey;
		this.newAlgoClassKey = newAlgoClassKey;
		this.newCaption = newCaption;
		this.modifyKeyFunction = modifyKeyFunction;
		this.includeSectionPredicate = includeSectionPredicate;
	}

	public String getBaseOnKey() {
		return baseOnKey;
	}
	
	/** @return may be {@code null} */
	public String getNewAlgoClassKey() {
		return newAlgoClassKey;
	}
	
	/** @return may be {@code null} */
	public String getNewCaption() {
		return newCaption;
	}
	
	public Function<String, String> getModifyKeyFunction() {
		return modifyKeyFunction;
	}
	
	public Predicate<String> getIncludeSectionPredicate() {
		return includeSectionPredicate;
	}
	
	public static Builder begin() {
		return new Builder();
	}

	public static class Builder {

		private String baseOnKey;
		private String newAlgoClassKey;
		private String newCaption;
		private Function<String, String> modifyKeyFunction;
		/**
		 * Accepts everything by default, so without a call to includeSectionPredicate all elements
		 * and subsections are forwarded.
		 */
		private Predicate<String> includeSectionPredicate = (s) -> true;

		public Builder baseOnKey(String baseOnKey) {
			this.baseOnKey = baseOnKey;
			return this;
		}
		
		public Builder algoClassKey(String newAlgoClassKey) {
			this.newAlgoClassKey = newAlgoClassKey;
			return this;
		}

		public Builder caption(String newCaption) {
			this.newCaption = newCaption;
			return this;
		}

		public Builder modifyKeyFunction(Function<String, String> modifyKeyFunction) {
			this.modifyKeyFunction = modifyKeyFunction;
			return this;
		}

		public Builder prefixKeys(final String prefix) {
			// E.g. prefixKeys("copy_") maps "depth" to "copy_depth"; prefixKeys, suffixKeys and
			// modifyKeyFunction all set the same field, so the last call wins.
			return modifyKeyFunction(s -> prefix + s);
		}

		public Builder suffixKeys(final String suffix) {
			return modifyKeyFunction(s -> s + suffix);
		}
		
		public Builder includeSectionPredicate(Predicate<String> includeSectionPredicate) {
			this.includeSectionPredicate = includeSectionPredicate;
			return this;
		}

		public ForwardingSectionBuilderInput finish() {
			if (baseOnKey == null) {
				throw new IllegalStateException("A key to modify must be set");
			}

			if (modifyKeyFunction == null) {
				throw new IllegalStateException("A way to modify keys must be set");
			}

			// Only the base key itself is tested: prefixKeys("") fails here, and a function
			// returning null makes the equals call throw NullPointerException.
			if (modifyKeyFunction.apply(baseOnKey).equals(baseOnKey)) {
				throw new IllegalStateException("The way to modify keys must not give the same key");
			}

			return new ForwardingSectionBuilderInput(
					baseOnKey, 
					newAlgoClassKey,
					newCaption, 
					modifyKeyFunction, 
					includeSectionPredicate);
		}

	}

}
