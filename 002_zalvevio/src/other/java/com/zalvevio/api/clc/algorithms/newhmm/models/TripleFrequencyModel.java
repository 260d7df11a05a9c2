/*
 * Holds one value per ordered triple of alphabet symbols, frequency[m1][m2][m3], and supplies the
 * probability provider and calculator that read it for a given kind of sequential data.
 * getCompatibleCalculator wraps whatever getCompatibleProbabilityProvider returns, so both reject
 * the same data. Serialization carries only the name and frequency, through a
 * TripleFrequencyModelValue from writeReplace. readObject, restoreState and the array constructor
 * each rebuild the transient, zero-filled expMaxCounts block whenever frequency is set.
 */
package com.zalvevio.api.clc.algorithms.newhmm.models;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.DistributionDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.GraphDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.LabelDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequenceDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.SimpleCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.SimpleGraphCalculator;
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
 * Model containing frequency of each triple of elements in the alphabet
 */
public class TripleFrequencyModel extends AbstractModelDescription implements ProbabilityProviderModelDescription, Replaceable {

    private static final long serialVersionUID = -7194808421205184071L;

    /**
     * Shared by reference with the caller, with getFrequency and with the serialized value; no
     * copy is made here.
     */
    private double frequency[][][]; //frequency[M][M][M]
    /**
     * Allocated as one rectangular block from the sizes of frequency, frequency[0] and
     * frequency[0][0]. It therefore matches frequency only when every row has those sizes.
     */
    private transient double expMaxCounts[][][];

    /**
     * Constructor used in production of class during deserialization
     */
    public TripleFrequencyModel() {
    }

    /**
     * Constructor used for creation of an instance
     * @param frequency frequency[M][M][M]
     */
    public TripleFrequencyModel(double [][][]frequency) {
        this.frequency = frequency;
        // Requires non-empty first and second levels. An empty frequency or an empty frequency[0]
        // throws ArrayIndexOutOfBoundsException.
        this.expMaxCounts = new double[frequency.length][frequency[0].length][frequency[0][0].length];
    }

    public double[][][] getFrequency() {
        return frequency;
    }

    public double[][][] getExpMaxCounts() {
        return expMaxCounts;
    }

    public ProbabilityCalculator getCompatibleCalculator(SequentialDataObject dataObject) {
        if (dataObject instanceof GraphDataObject) {
            return new SimpleGraphCalculator(getCompatibleProbabilityProvider(dataObject));
        }
        else {
            return new SimpleCalculator(getCompatibleProbabilityProvider(dataObject));
        }
    }

    /**
     * Unlike the single-symbol model, there is no weighted alignment branch, so such data ends in
     * IllegalArgumentException unless it also matches one of the other types. Null data gets the
     * generic triple-position provider.
     */
    public ProbabilityProvider getCompatibleProbabilityProvider(SequentialDataObject dataObject) {
        if (dataObject instanceof SequenceDataObject) {
            return new FastSequenceTriplePositionProbabilityProvider(this);
        }
        else if (dataObject instanceof LabelDataObject) {
            return new FastLabelTriplePositionProbabilityProvider(this);
        }
        else if ((dataObject instanceof DistributionDataObject)||(dataObject == null)){
            return new TriplePositionProbabilityProvider(this);
        }
        else {
            throw new IllegalArgumentException("No compatible calculators exist " + dataObject.getClass());
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The transient array is null after defaultReadObject, so it is rebuilt from the restored
        // frequency's dimensions.
        expMaxCounts = new double[frequency.length][frequency[0].length][frequency[0][0].length];
    }

    /**
     * Prints every value on one bracketed line with the last index varying fastest: a 2x2x2 block
     * gives [0][0][0], [0][0][1], [0][1][0] and so on up to [1][1][1]. Lengths are read per row,
     * so ragged arrays print without error.
     */
    public String toString(int indent) {
        StringBuffer strbuf = new StringBuffer();
        NumberFormat format = new DecimalFormat("0.000");
        indent(strbuf, indent);
        strbuf.append("[ ");
        for(int m1 = 0; m1 < frequency.length; m1++) {
            for(int m2 = 0; m2 < frequency[m1].length; m2++) {
                for(int m3 = 0; m3 < frequency[m1][m2].length; m3++) {
                    strbuf.append(format.format(frequency[m1][m2][m3]));
                    strbuf.append(" ");
                }
            }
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
     * Serialization substitutes this value object, which holds the name and the same frequency
     * array; expMaxCounts is dropped.
     */
    public Object writeReplace() throws ObjectStreamException {
        TripleFrequencyModelValue value = new TripleFrequencyModelValue();
        value.name = getName();
        value.frequency = frequency;
        return (value);
    }

    /**
     * state must be a TripleFrequencyModelValue, otherwise a ClassCastException is thrown. Its
     * frequency is subject to the same three-level size rule as the constructor.
     */
    public void restoreState(Object state) throws ObjectStreamException {
        TripleFrequencyModelValue value = (TripleFrequencyModelValue) state;
        frequency = value.frequency;
        setName(value.name);
        expMaxCounts = new double[frequency.length][frequency[0].length][frequency[0][0].length];
    }

    public String getClassKey() {
        return "com.zalvevio.api.free.algorithms.newhmm.models.TripleFrequencyModel";
    }
}
