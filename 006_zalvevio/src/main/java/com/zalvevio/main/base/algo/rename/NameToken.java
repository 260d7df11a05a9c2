/*
 * Pairs a pattern placeholder with a label for what replaces it.
 */
package com.zalvevio.main.base.algo.rename;

public interface NameToken {
	public String getPlaceholder();
	public String getDescription();
}
