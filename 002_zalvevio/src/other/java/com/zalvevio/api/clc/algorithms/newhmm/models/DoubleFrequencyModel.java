/*
 * Stores a two-dimensional frequency table and picks a probability provider and calculator to suit
 * the runtime type of the data object. getCompatibleCalculator wraps the provider chosen by
 * getCompatibleProbabilityProvider in a graph calculator for graph data and in a simple calculator
 * otherwise. The transient expMaxCounts table matches the frequency table's shape. It is allocated
 * in the constructor and again after default deserialization. writeReplace and restoreState carry
 * only the name and the frequency table, through a value object.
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
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.DoublePositionProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.FastLabelDoublePositionProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.FastSequenceDoublePositionProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.WeightedAlignmentDoublePositionProbabilityProvider;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.DoubleFrequencyModelValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/** 
 * A DoubleFrequencyModel is essentially a two-dimensional double array.
 * Typical examples are PSSM's (Position specific scoring matrices) 
 * DiscreteDistributions etc.
 * Note that some calculators only work for certain types of data objects:
 * DistributionDataObject: The frequency must be one-dimensional
 */
public class DoubleFrequencyModel extends AbstractModelDescription implements ProbabilityProviderModelDescription, Replaceable
{
  private static final long serialVersionUID = -7194808421205184071L;
  
  /**
   * Constructs an empty model.
   */
  public DoubleFrequencyModel()
  {
  }
  
  /** Constructs from literals */
  public DoubleFrequencyModel(double[][] frequency)
  {
    this.frequency = frequency;
    // The column count is taken from the first row, so frequency needs at least one row, or the
    // constructor throws. For example, a 4x20 table gets a zero-filled 4x20 counts table.
    expMaxCounts = new double[frequency.length][frequency[0].length];
  }
  
  /**
   * Returns the stored array itself, so writes by callers change this model.
   */
  public double[][] getFrequency()
  {
    return frequency;
  }
  
  /**
   * Returns the live counts table, not a copy.
   */
  public double[][] getExpMaxCounts()
  {
    return expMaxCounts;
  }
  
  /**
   * Constructs a SimpleGraphCalculator if seq is a GraphDataObject,
   * and a SimpleCalculator otherwise.
   */
  public ProbabilityCalculator getCompatibleCalculator(SequentialDataObject seq)
  {
    try
    {
      // The graph check comes first; both branches wrap the provider chosen by the same type
      // tests.
      if (seq instanceof GraphDataObject)
        return new SimpleGraphCalculator(this.getCompatibleProbabilityProvider(seq));
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    
    return new SimpleCalculator(this.getCompatibleProbabilityProvider(seq));
  }
  
  public ProbabilityProvider getCompatibleProbabilityProvider(SequentialDataObject seq)
  {
    try
    {
      // The first matching test wins, in this order: sequence, label, weighted alignment, then
      // distribution or null. A data object of several of these types gets the earliest provider.
      if (seq instanceof SequenceDataObject)
        return new FastSequenceDoublePositionProbabilityProvider(this);
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    try
    {
      if (seq instanceof LabelDataObject)
        return new FastLabelDoublePositionProbabilityProvider(this);
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    try
    {
      if (seq instanceof WeightedAlignmentDataObject)
        return new WeightedAlignmentDoublePositionProbabilityProvider(this);
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    try
    {
      // A null seq passes no instanceof test and lands here. NewHmm.checkHmm relies on this when
      // it calls getCompatibleCalculator(null) to read the zero-length probability.
      if ((seq instanceof DistributionDataObject) || (seq == null))
        return new DoublePositionProbabilityProvider(this);
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    // seq cannot be null here, because null was already handled above; any other type is rejected
    // with its class in the message.
    throw new IllegalArgumentException("No compatible calculators exist " + seq.getClass()); 
  }
  
  private void readObject(ObjectInputStream in)
  throws IOException, ClassNotFoundException
  {
    // expMaxCounts is transient, so it is absent after default reading; it is rebuilt zero-filled
    // in the frequency table's shape, which again needs at least one row.
    in.defaultReadObject();
    expMaxCounts = new double[frequency.length][frequency[0].length];
  }

  /**
   * All cells are printed on one line, row after row, with three decimals. For example {{0.25,
   * 0.75}} gives "[ 0.250 0.750 ]". Only the opening bracket is indented.
   */
  public String toString(int indentation)
  {
    StringBuffer buffer = new StringBuffer();
    NumberFormat nf = new DecimalFormat("0.000");
    indent(buffer, indentation);
    buffer.append("[ ");
    for (int i = 0; i < frequency.length; i++)
      for (int j = 0; j < frequency[i].length; j++)
      {
        buffer.append(nf.format(frequency[i][j])).append(" ");
      }
    buffer.append("]").append(Platform.getLineSeparator());
    return buffer.toString();
  }


  /**
   * Two spaces per level.
   */
  protected void indent(StringBuffer buffer, int level)
  {
    for (int i = 0; i < level; i++)
      buffer.append("  ");
  }
  
  /* -------------------------- properties:  --------------------------- */
    
  public Object writeReplace() throws ObjectStreamException
  {
    DoubleFrequencyModelValue val = new DoubleFrequencyModelValue();
    // Only the name and the frequency reference are handed over; the counts table is not part of
    // the serialized value.
    val.name     = getName();
    val.frequency = frequency;
    return val;
  }


  // Broadcasts the state to this object 
  public void restoreState(Object state) throws ObjectStreamException
  {
    DoubleFrequencyModelValue val = (DoubleFrequencyModelValue)state;
    // The value's array is used directly, without copying.
    this.frequency = val.frequency;
    setName(val.name);
  }

  public String getClassKey()
  {
    return "com.zalvevio.api.free.algorithms.newhmm.models.DoubleFrequencyModel";
  }


  
  /* --------------------------  implementation:  ---------------------------- */
  private double[][] frequency;
  private transient double[][] expMaxCounts;
}
