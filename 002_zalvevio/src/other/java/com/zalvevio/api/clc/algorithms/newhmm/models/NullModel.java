/*
 * A model whose probability provider is always a NullProbabilityProvider, whatever data object is
 * given. As in DoubleFrequencyModel, graph data gets a graph calculator and all other data a
 * simple one. The model keeps no state of its own beyond its name, so serialization carries only
 * that name. The text form is built from the object's hash code.
 */
package com.zalvevio.api.clc.algorithms.newhmm.models;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.GraphDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.SimpleCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.SimpleGraphCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.NullProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.NullModelValue;

import java.io.ObjectStreamException;

/** <p>Description: This model returns probability 1 with zero length
 * Use as initial model the null hypothesis.
 */
public class NullModel extends AbstractModelDescription implements ModelDescription, Replaceable
{
  private static final long serialVersionUID = 3477390185515449684L;
  
  /**
   * Constructs a calculator for seq.
   */
  public ProbabilityCalculator getCompatibleCalculator(SequentialDataObject seq)
  {
    try
    {
      // Graph data gets a SimpleGraphCalculator; everything else, including null, gets a
      // SimpleCalculator around the same kind of provider.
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
    // seq is ignored, so no data type is rejected and null is accepted.
    return new NullProbabilityProvider(this);
  }
  
  /** Writes information about this description to the given indentation level,
   *  and returns this description in a textual manner */
  public String toString(int indentation)
  {
    // The text has no model parameters; it is only the hash code followed by the platform line
    // separator.
    String number = "number " + this.hashCode() + Platform.getLineSeparator();
    StringTools.indent(number,indentation);
    return number;
  }

  public java.lang.Object writeReplace() throws ObjectStreamException
  {
    // The name is the only state to keep, since this class declares no other instance fields.
    NullModelValue val = new NullModelValue();
    val.name = getName();
    return val;
  }


  // Broadcasts the state to this object 
  public void restoreState(Object state) throws ObjectStreamException
  {
    NullModelValue val = (NullModelValue)state;
    setName(val.name);
  }

  public String getClassKey()
  {
    return "com.zalvevio.api.free.algorithms.newhmm.models.NullModel";
  }


  
  
}
