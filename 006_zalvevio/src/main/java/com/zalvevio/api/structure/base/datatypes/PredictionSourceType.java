/*
 * Stores the inputs for one modeled atom: name, occupancy, source B-factor, alignment probability
 * and energy score. It derives a single temperature value from them once, in the constructor. A
 * fixed clash threshold drives both that value and the Yes/No clash text shown in toString and in
 * the property list. For serialization, writeReplace turns an instance into a
 * PredictionSourceTypeValue that holds only the five inputs. REPLACER turns such a value back into
 * a new instance through the constructor, so the temperature is computed again rather than
 * restored.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.PredictionSourceTypeValue;
import com.zalvevio.api.structure.base.utils.propertyformatting.PropertyFormatter;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;

/**
 * Represents the TemperatureFactor source type as obtained from the predicted results. 
 * For each of the atoms. We calculate a "predicted TemperatureFactor" called temperatureFactor (as an analogy to the PDB TemperatureFactor values) 
 * based on the PLANTS score and the alignment probability.
 * 
 * The formula used is:
 * 
 * temperatureFactor = 100 - (100 - min(bFactor, 100)) * alignmentProbability * plantsToProbability(plantsScore)
 * 
 */
public final class PredictionSourceType extends SourceType {
	private static final long serialVersionUID = 1L;
	//Serialized fields:
	public final static Replacer<?> REPLACER = new Replacer<PredictionSourceTypeValue>() {
		@Override
		public Class<PredictionSourceTypeValue> getValueClass() {
			return PredictionSourceTypeValue.class;
		}

		@Override
		public Class<? extends Replaceable> getReplaceableClass() {
			return PredictionSourceType.class;
		}

		@Override
		public Replaceable getReplacementFor(PredictionSourceTypeValue v) {
			return new PredictionSourceType(v.predAtomName, v.occupancy, v.bFactor, v.alignmentProbability, v.energyScore);
		}

		@Override
		public int getTypeVersion() {
			return 0;
		}

	};

	/**
	 * Returned both as the atom name and as the display string.
	 */
	private final String predAtomName;

	/**
	 * Calculated 'predicted' TemperatureFactor
	 */
	private final double temperatureFactor;

	/**
	 * Predicted occupancy value
	 */
	private final double occupancy;

	/**
	 * The temperatureFactor as given in the original PDB entry
	 */
	private final double bFactor;

	private final double alignmentProbability;

	private final double energyScore;

	/**
	 * Simple threshold for deciding bad clashes
	 */
	private final static transient double CLASH_THRESHOLD = 3;

	public PredictionSourceType(String predAtomName, double occupancy, double originalTemperatureFactor, double alignmentProbability, double plantsScore) {
		this.predAtomName = predAtomName;
		this.occupancy = occupancy;
		this.bFactor = originalTemperatureFactor;
		this.alignmentProbability = alignmentProbability;
		this.energyScore = plantsScore;

		// Example: a B-factor of 30, alignment probability 0.8 and score 2 (not above 3, so factor
		// 1.0) give 100 - 70 * 0.8 * 1.0 = 44. Any score above 3 zeroes the product and yields
		// 100, and so does any B-factor of 100 or more.
		this.temperatureFactor = (100 - (100 - Math.min(originalTemperatureFactor, 100)) * alignmentProbability * plantsToProbability(plantsScore));

	}

	/**
	 * Turns the score into a hard 0/1 factor: only scores strictly above CLASH_THRESHOLD count as
	 * a clash, so a score of exactly 3 gives 1.0.
	 */
	private double plantsToProbability(double x) {
		return x > CLASH_THRESHOLD ? 0.0 : 1.0;
	}

	private String plantsToClash(double x) {
		return x > CLASH_THRESHOLD ? "Yes" : "No";
	}

	@Override
	public String getAtomName() {
		return predAtomName;
	}

	@Override
	public String toString() {
		return "PredictionSourceType{" + predAtomName + " TemperatureFactor: " + temperatureFactor + " Occupancy: " + occupancy + " B-Factor: " + bFactor + " P(alignment): "
				+ alignmentProbability + " Clash: " + plantsToClash(energyScore) + "}";
	}

	@Override
	public void addAdditionalProperties(PropertyFormatter pf) {
		pf.add("Temperature", getTemperature());
		// The three inputs behind the temperature follow it, and their labels start with
		// non-breaking spaces, which are not collapsed the way ordinary spaces are.
		pf.add("\u00a0 \u00a0 PDB Temp.", bFactor);
		pf.add("\u00a0 \u00a0 P(alignment)", alignmentProbability);
		pf.add("\u00a0 \u00a0 Clash?", plantsToClash(energyScore));
		pf.add("Occupancy", getOccupancy());
	}

	@Override
	public String getDisplaySourceType() {
		return "Modeled";
	}

	@Override
	public String getDisplayString() {
		return predAtomName;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		assert false;
	}

	@Override
	public double getTemperature() {
		return temperatureFactor;
	}

	@Override
	public double getOccupancy() {
		return occupancy;
	}

	public double getbFactor() {
		return bFactor;
	}

	public double getAlignmentProbability() {
		return alignmentProbability;
	}

	public double getEnergyScore() {
		return energyScore;
	}

	public boolean isClash() {
		// Uses the same strict comparison as plantsToProbability and plantsToClash, so all three
		// agree on every score.
		return energyScore > CLASH_THRESHOLD;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Only the five constructor inputs go into the value; temperatureFactor is left out
		// because REPLACER derives it again on reading.
		PredictionSourceTypeValue v = new PredictionSourceTypeValue();
		v.predAtomName = predAtomName;
		v.occupancy = occupancy;
		v.bFactor = bFactor;
		v.alignmentProbability = alignmentProbability;
		v.energyScore = energyScore;
		return v;
	}
}
