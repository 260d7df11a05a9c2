/*
 * A comparable label that can be joined with another to form a new label.
 */
package com.zalvevio.base.algo.alignment;

public interface Symbol2 extends Comparable<Symbol2> {

	public abstract Symbol2 concat(Symbol2 iOther);

}
