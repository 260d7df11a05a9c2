package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.translation.TranslationTableEntry;

/**
 * Key that holds a genetic code (translation table).
 */
public interface GeneticCodeKey extends Key<String> {

	/**
	 * @return the translation table of the value, or null.
	 */
	TranslationTableEntry getCode();

	/**
	 * @return the translation table of the value, or the first available one if there is none.
	 */
	TranslationTableEntry getCodeNotNull();

	/**
	 * @return the number of the genetic code.
	 */
	int getCodeNumber();
}
