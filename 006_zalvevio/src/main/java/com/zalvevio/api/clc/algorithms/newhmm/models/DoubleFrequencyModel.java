package com.zalvevio.api.clc.algorithms.newhmm.models;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.DistributionDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.LabelDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequenceDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.SimpleCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.DoublePositionProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.FastLabelDoublePositionProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.FastSequenceDoublePositionProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.DoubleFrequencyModelValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * The DoubleFrequencyModel class represents a distribution of
 * residues over a string
 */
public class DoubleFrequencyModel extends AbstractModelDescription implements ProbabilityProviderModelDescription, Replaceable {
    private static final long serialVersionUID = -7194808421205184071L;

    /**
     * The table is treated as rectangular: expMaxCounts takes its row width from frequency[0]. The
     * array is held by reference, not copied.
     */
    private double[][] frequency;
    
    /**
     * Transient, so it is not stored and is rebuilt as a zero-filled array shaped like frequency.
     */
    private transient double[][] expMaxCounts; // temporary array
            
    public DoubleFrequencyModel() {
    }
    
    /**
     * frequency needs at least one row, because an empty outer array throws on frequency[0].
     */
    public DoubleFrequencyModel(double[][] frequency) {
        this.frequency = frequency;
        expMaxCounts = new double[frequency.length][frequency[0].length];
    }

    public double[][] getFrequency() {
        return frequency;
    }

    /**
     * Returns the live array, so writes by callers change this model's counts.
     */
    public double[][] getExpMaxCounts() {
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
     * Sequence and label data get specialised providers, while distribution data or null get the
     * general one. Any other type is rejected. If a data object implements several of these types,
     * the first match wins.
     */
    public ProbabilityProvider getCompatibleProbabilityProvider(SequentialDataObject dataObject) {
        if (dataObject instanceof SequenceDataObject) {
            return new FastSequenceDoublePositionProbabilityProvider(this);
        } else if (dataObject instanceof LabelDataObject) {
            return new FastLabelDoublePositionProbabilityProvider(this);
        } else if (dataObject instanceof DistributionDataObject || dataObject == null) {
            return new DoublePositionProbabilityProvider(this);
        } else {
            throw new IllegalArgumentException("No compatible calculators exist " + dataObject.getClass());
        }
    }

    /**
     * Default deserialization leaves the transient counts null, so they are reallocated from the
     * restored frequency.
     */
    private void readObject(ObjectInputStream in)	throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        expMaxCounts = new double[frequency.length][frequency[0].length];
    }
    
    
    
    public String toString(int indent) {
        StringBuffer sb = new StringBuffer();
        NumberFormat df = new DecimalFormat("0.000");
        indent(sb, indent);
        sb.append("[ ");
        // All rows are printed inside one bracket pair with no row break. For example,
        // {{0.1,0.9},{0.5,0.5}} prints "[ 0.100 0.900 0.500 0.500 ]".
        for (int j = 0; j < frequency.length; j++) {
            for (int i = 0; i < frequency[j].length; i++) {
                sb.append(df.format(frequency[j][i]));
                sb.append(" ");
            }
        }
        sb.append("]");
        sb.append(Platform.getLineSeparator());
        return sb.toString();
    }

    /**
     * Adds two spaces per indent level.
     */
    protected void indent(StringBuffer sb, int indent) {
        for (int i = 0; i < indent; i ++) {
            sb.append("  ");
        }
    }
    
    
    /**
    Writes an instance of DoubleFrequencyModelValue instead of this
    @return DoubleFrequencyModelValue
    */
    public Object writeReplace() throws ObjectStreamException {
        DoubleFrequencyModelValue rv = new DoubleFrequencyModelValue();
        rv.name = getName();
        // The replacement shares the frequency array with this model instead of copying it.
        rv.frequency = frequency;
        return rv;
    }

    /**
    Sets internal data to correspond to an instance of DoubleFrequencyModelValue
    @param value a DoubleFrequencyModelValue corresponding to this object
    */    
    public void restoreState(Object value) throws ObjectStreamException {
        DoubleFrequencyModelValue rv = (DoubleFrequencyModelValue)value;
        frequency = rv.frequency;
        setName(rv.name);
    }

    public String getClassKey() {
        return "com.zalvevio.api.free.algorithms.newhmm.models.DoubleFrequencyModel";
    }

}
