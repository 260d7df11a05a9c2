/*
 * Serializable prediction source record for an atom: atom name, B-factor, alignment probability,
 * energy score and occupancy.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

public class PredictionSourceTypeValue extends AbstractValue {
	private static final long serialVersionUID = 1;
	public String predAtomName;
	public double bFactor;
	public double alignmentProbability;
	public double energyScore;
	public double occupancy;
}
