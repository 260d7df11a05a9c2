package com.zalvevio.api.clc.algorithms.newhmm.models;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.DistributionDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.LabelDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequenceDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.SimpleCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.FastLabelSinglePositionProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.FastSequenceSinglePositionProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.SinglePositionProbabilityProvider;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.SingleFrequencyModelValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * The SingleFrequencyModel class represents a distribution of
 * residues over a string
 */
public class SingleFrequencyModel extends AbstractModelDescription implements ProbabilityProviderModelDescription, Replaceable {
    /**
     * This is the same value as in DoubleFrequencyModel. Serialization matches UIDs per class
     * name, so the two do not clash.
     */
    private static final long serialVersionUID = -7194808421205184071L;

    private double[] frequency;
    
    /**
     * Transient per-residue scratch space, zero-filled and sized like frequency. It is rebuilt in
     * readObject and restoreState.
     */
    private transient double[] expMaxCounts; // temporary array
            
    public SingleFrequencyModel() {
    }
    
    /**
     * The array is kept by reference. An empty array is allowed and gives empty counts.
     */
    public SingleFrequencyModel(double[] frequency) {
        this.frequency = frequency;
        expMaxCounts = new double[frequency.length];
    }

    public double[] getFrequency() {
        return frequency;
    }

    public double[] getExpMaxCounts() {
        return expMaxCounts;
    }

    /**
     * Returns a calculator compatible with this model
     * This calculator might or might not be able to use specific data objects that it is followed by.
     * It is ensured that the calculator can use all other data objects (useable for the given model).
     * @param dataObject Who is to follow the calculator
     * @return the calculator
     */
    public ProbabilityCalculator getCompatibleCalculator(SequentialDataObject dataObject) {
        return new SimpleCalculator(getCompatibleProbabilityProvider(dataObject));
    }
    
    /**
     * Specialised providers are used for sequence and label data, the general one for distribution
     * data or null, and anything else is rejected. When types overlap, the first match wins.
     */
    public ProbabilityProvider getCompatibleProbabilityProvider(SequentialDataObject dataObject) {
        if (dataObject instanceof SequenceDataObject) {
            return new FastSequenceSinglePositionProbabilityProvider(this);
        } else if (dataObject instanceof LabelDataObject) {
            return new FastLabelSinglePositionProbabilityProvider(this);
        } else if (dataObject instanceof DistributionDataObject || dataObject == null) {
            return new SinglePositionProbabilityProvider(this);
        } else {
            throw new IllegalArgumentException("No compatible calculators exist " + dataObject.getClass());
        }
    }

    /**
     * Reallocates the transient counts, which default deserialization leaves null.
     */
    private void readObject(ObjectInputStream in)	throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        expMaxCounts = new double[frequency.length];
    }
    
    
    
    public String toString(int indent) {
        StringBuffer sb = new StringBuffer();
        NumberFormat df = new DecimalFormat("0.000");
        indent(sb, indent);
        sb.append("[ ");
        // For example, {0.25, 0.75} at indent 1 prints "  [ 0.250 0.750 ]".
        for (int j = 0; j < frequency.length; j++) {
                sb.append(df.format(frequency[j]));
                sb.append(" ");
        }
        sb.append("]");
        sb.append(Platform.getLineSeparator());
        return sb.toString();
    }

    protected void indent(StringBuffer sb, int indent) {
        for (int i = 0; i < indent; i ++) {
            sb.append("  ");
        }
    }
    
    
    /**
    Writes an instance of SingleFrequencyModelValue instead of this
    @return SingleFrequencyModelValue
    */
    public Object writeReplace() throws ObjectStreamException {
        SingleFrequencyModelValue rv = new SingleFrequencyModelValue();
        rv.name = getName();
        // The value object shares the frequency array with this model.
        rv.frequency = frequency;
        return rv;
    }

    /**
    Sets internal data to correspond to an instance of SingleFrequencyModelValue
    @param value a SingleFrequencyModelValue corresponding to this object
    */    
    public void restoreState(Object value) throws ObjectStreamException {
        SingleFrequencyModelValue rv = (SingleFrequencyModelValue)value;
        frequency = rv.frequency;
        setName(rv.name);
        // Creates fresh zeroed counts, so anything accumulated before the restore is discarded.
        expMaxCounts = new double[frequency.length];
    }

    public String getClassKey() {
        return "com.zalvevio.api.free.algorithms.newhmm.models.SingleFrequencyModel";
    }

}
