/*
 * Holds one value per alphabet symbol and supplies the probability provider and calculator that
 * read it for a given kind of sequential data. getCompatibleCalculator wraps whatever
 * getCompatibleProbabilityProvider picks, so both reject the same unsupported data. Serialization
 * carries only the name and frequency, through a SingleFrequencyModelValue built by writeReplace.
 * readObject, restoreState and the array constructor each rebuild the transient expMaxCounts
 * array, zero-filled and sized like frequency, whenever frequency is set.
 */
package com.zalvevio.api.clc.algorithms.newhmm.models;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.DistributionDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.GraphDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.LabelDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequenceDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.WeightedAlignmentDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.SimpleCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.SimpleGraphCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.FastLabelSinglePositionProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.FastSequenceSinglePositionProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.SinglePositionProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.WeightedAlignmentSinglePositionProbabilityProvider;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.SingleFrequencyModelValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Model containing frequency of each element in the alphabet
 */
public class SingleFrequencyModel extends AbstractModelDescription implements ProbabilityProviderModelDescription, Replaceable {

    private static final long serialVersionUID = -7194808421205184071L;

    /**
     * One entry per symbol. The array is held by reference, shared with the constructor's caller,
     * with getFrequency callers and with the serialized value, so a write through any of them
     * changes this model.
     */
    private double frequency[]; //frequency[M]
    /**
     * Zero-filled array with the same length as frequency. It is transient, so it is never
     * serialized and must be reallocated wherever frequency is set.
     */
    private transient double expMaxCounts[];
    /**
     * Constructor used in production of class during deserialization
     */
    public SingleFrequencyModel() {
    }

    /**
     * Constructor used for creation of an instance
     * @param frequency frequency[M]
     */
    public SingleFrequencyModel(double []frequency) {
        this.frequency = frequency;
        // frequency must be non-null, since its length sizes expMaxCounts.
        expMaxCounts = new double[frequency.length];
    }

    public double[] getFrequency() {
        return frequency;
    }

    public double[] getExpMaxCounts() {
        return expMaxCounts;
    }
    
    /**
     * Graph data gets the graph calculator and anything else gets the simple one. An unsupported
     * type throws IllegalArgumentException from the provider lookup before any calculator is
     * built.
     */
    public ProbabilityCalculator getCompatibleCalculator(SequentialDataObject dataObject) {
        if (dataObject instanceof GraphDataObject) {
            return new SimpleGraphCalculator(getCompatibleProbabilityProvider(dataObject));
        }
        else {
            return new SimpleCalculator(getCompatibleProbabilityProvider(dataObject));
        }
    }

    /**
     * The checks run in this order, so data matching more than one type gets the first match. A
     * null data object falls through to the generic single-position provider.
     */
    public ProbabilityProvider getCompatibleProbabilityProvider(SequentialDataObject dataObject) {
        if (dataObject instanceof SequenceDataObject) {
            return new FastSequenceSinglePositionProbabilityProvider(this);
        }
        else if (dataObject instanceof LabelDataObject) {
            return new FastLabelSinglePositionProbabilityProvider(this);
        }
        else if (dataObject instanceof WeightedAlignmentDataObject) {
            return new WeightedAlignmentSinglePositionProbabilityProvider(this);
        }
        else if ((dataObject instanceof DistributionDataObject)||(dataObject == null)){
            return new SinglePositionProbabilityProvider(this);
        }
        else {
            throw new IllegalArgumentException("No compatible calculators exist " + dataObject.getClass());
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // defaultReadObject restores frequency but leaves the transient array null, so it is
        // recreated here with matching length.
        expMaxCounts = new double[frequency.length];
    }

    /**
     * Writes two spaces per indent level, then each value with three decimals inside brackets. For
     * indent 1 and frequency {0.25, 0.75} this gives "  [ 0.250 0.750 ]" plus the line separator.
     * The decimal mark follows the default locale.
     */
    public String toString(int indent) {
        StringBuffer strbuf = new StringBuffer();
        NumberFormat format = new DecimalFormat("0.000");
        indent(strbuf, indent);
        strbuf.append("[ ");
        for(int m = 0; m < frequency.length; m++) {
            strbuf.append(format.format(frequency[m]));
            strbuf.append(" ");
        }
        strbuf.append("]");
        strbuf.append(Platform.getLineSeparator());
        return strbuf.toString();
    }

    protected void indent(StringBuffer strbuf, int indent) {
        for (int i = 0; i < indent; i++) {
            strbuf.append("  ");
        }
    }

    /**
     * Java serialization writes this value object in place of the model. It holds the same
     * frequency array, not a copy, and drops expMaxCounts.
     */
    public Object writeReplace() throws ObjectStreamException {
        SingleFrequencyModelValue value = new SingleFrequencyModelValue();
        value.name = getName();
        value.frequency = frequency;
        return (value);
    }

    /**
     * Inverse of writeReplace. state must be a SingleFrequencyModelValue or a ClassCastException
     * is thrown, and its frequency array is adopted without copying.
     */
    public void restoreState(Object state) throws ObjectStreamException {
        SingleFrequencyModelValue value = (SingleFrequencyModelValue) state;
        frequency = value.frequency;
        setName(value.name);
        expMaxCounts = new double[frequency.length];
    }

    public String getClassKey() {
        return "com.zalvevio.api.free.algorithms.newhmm.models.SingleFrequencyModel";
    }
}
