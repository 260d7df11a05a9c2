/*
 * A ProbabilityState that also holds one Symbol2 label, which stays null until setLabel is called.
 */
package com.zalvevio.base.algo.alignment;

public class LabeledState extends ProbabilityState implements Labeled {
private Symbol2 label;

	public LabeledState(double[] values) {
		super(values);
	}

	public void setLabel(Symbol2 iLabel) {
		label=iLabel;
	}

	public Symbol2 getLabel() {
		return label;
	}

}
