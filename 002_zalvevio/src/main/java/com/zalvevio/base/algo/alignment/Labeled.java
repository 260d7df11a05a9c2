/*
 * Lets a state carry a Symbol2 label that can be set and read.
 */
package com.zalvevio.base.algo.alignment;

public interface Labeled {
	public void setLabel(Symbol2 iLabel);

	public Symbol2 getLabel();
}
