package com.zalvevio.api.clc.algorithms.newhmm.models;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.DistributionDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.LabelDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequenceDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.SimpleCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.FastLabelTriplePositionProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.FastSequenceTriplePositionProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.TriplePositionProbabilityProvider;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.TripleFrequencyModelValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Model description holding a three-dimensional frequency table. Java serialization goes through
 * writeReplace, which swaps in a TripleFrequencyModelValue; restoreState reads it back.
 */
public class TripleFrequencyModel 
	extends AbstractModelDescription 
	implements ProbabilityProviderModelDescription, Replaceable {
	private static final long serialVersionUID = -7194808421205184071L;
	public TripleFrequencyModel() {
		
	}
	public TripleFrequencyModel(double[][][] frequency) {
		this.frequency = frequency;
		// The count array takes its shape from the first entry at each level, so frequency must be
		// non-empty at every level or this throws. For a ragged table every row gets the first
		// row's shape.
		expMaxCounts = new double[frequency.length][frequency[0].length][frequency[0][0].length];
	}
	public double[][][] getFrequency() {
		return frequency;
	}
	public double[][][] getExpMaxCounts() {
		return expMaxCounts;
	}
	private double[][][] frequency;
	// not serialized; recreated from the frequency dimensions in readObject
	private transient double[][][] expMaxCounts; 
	/**
	 * Get a calculator with a suitable dataObject and a compatible tripleProbabilityProvider
	 * @param dataObject
	 * @return the suitable calculator with the suitable data object
	 */
	public ProbabilityCalculator getCompatibleCalculator(SequentialDataObject dataObject) {		
		return new SimpleCalculator(getCompatibleProbabilityProvider(dataObject));
	}
	/**
	 * @param dataObject
	 * @return The most compatible probabilityProvider
	 */
	public ProbabilityProvider getCompatibleProbabilityProvider(SequentialDataObject dataObject) {
		// The order of checks decides the provider. Sequence and label objects get the fast
		// providers, and distribution objects and null get the general one. Any other type throws.
		if (dataObject instanceof SequenceDataObject) {
			return new FastSequenceTriplePositionProbabilityProvider(this);
	   } else if (dataObject instanceof LabelDataObject) {
	        	return new FastLabelTriplePositionProbabilityProvider(this);
	   } else if ((dataObject instanceof DistributionDataObject) || (dataObject == null)) {
	        return new TriplePositionProbabilityProvider(this);
	   } else {
	        throw new IllegalArgumentException("No compatible calculators exist "+dataObject.getClass());     
	   }
	}
	/**
	 * Read object
	 * @param in
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Counts are rebuilt zeroed with the same shape as frequency, so counts gathered before
		// serialization are not carried over.
		expMaxCounts = new double[frequency.length][frequency[0].length][frequency[0][0].length];		
	}
	/**
	 * Returns a string representation of the model in the given indentation
	 * @param indent the indentation
	 * @return  a string representation of the model (space separated values).
	 */
	public String toString(int indent) {
        StringBuffer sb = new StringBuffer();
        NumberFormat df = new DecimalFormat("0.000");
        indent(sb, indent);
        sb.append("[ ");
        // Values are written flat in j, i, k order with three decimals and one trailing space
        // each; for example, 0.25 becomes "0.250 ".
        for (int j=0; j<frequency.length; j++) {
        	for (int i=0; i<frequency[j].length; i++) {
        		for (int k=0; k<frequency[j][i].length; k++) {
        			sb.append(df.format(frequency[j][i][k]));
        			sb.append(" ");
        		}
        	}
        }
        sb.append("]");
        sb.append(Platform.getLineSeparator());
        return sb.toString();
    }
    protected void indent(StringBuffer sb, int indent) {
        for (int i=0; i<indent; i++) {
            sb.append("  ");
        }
    }
    /**
     * Implements the Replaceable interface.
     * @return The replacement object
     */
    public Object writeReplace() throws ObjectStreamException {
    	TripleFrequencyModelValue rv = new TripleFrequencyModelValue();
    	rv.name = getName();
    	// The frequency array itself is handed to the replacement value, not a copy.
    	rv.frequency = frequency;
    	return rv;
	}
	/**
	 * Implements the Replaceable interface.
	 * @param value The replaced value
	 */
	public void restoreState(Object value) throws ObjectStreamException {
    	TripleFrequencyModelValue rv = (TripleFrequencyModelValue)value;
    	// Only frequency and name are taken from the value; expMaxCounts keeps whatever it held
    	// before.
    	frequency = rv.frequency;
    	setName(rv.name);
	}
	/**
	 * Return the class key.
	 * @return the key.
	 */
	public String getClassKey() {
		// This is a fixed string, independent of this class's own package, so moving or renaming
		// the class leaves the key unchanged.
		return "com.zalvevio.api.free.algorithms.newhmm.models.TripleFrequencyModel";
	}	
}
