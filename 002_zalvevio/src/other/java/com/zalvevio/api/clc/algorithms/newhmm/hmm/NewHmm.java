package com.zalvevio.api.clc.algorithms.newhmm.hmm;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.models.AbstractModelDescription;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.NewHmmCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.NewHmmValue;

import java.io.ObjectStreamException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * An HMM made of a state array and a transition array; transitions refer to states by array index.
 * The order of the transitions array matters: checkHmm enforces it for states that can emit
 * zero-length output.
 */
public class NewHmm extends AbstractModelDescription implements HmmIF, Replaceable
{
  private static final long serialVersionUID = 8467454595668208416L;
  
  /** Constructs an empty (damaged) model. 
   *  Do not use this, other than if you are using Replaceable. */
  public NewHmm()
  {
  }
  
  /** Constructs an NewHmm object by specifying states and transitions.
   *
   * @param startState index of start state
   * @param endState index of end state
   * @param transitions the transitions of the Hmm
   * @param states the states of the hmm, indexed by the state numbers specified in the transitions.
   * Thus, there must not be any gaps in the array if all indices are used.
   */
  public NewHmm(NewHmmState[] states, HmmTransition[] transitions, int startState, int endState)
  {
    // The arrays are kept by reference, not copied, so later changes made by the caller to either
    // array show through in this model.
    this.states = states;
    this.transitions = transitions;
    this.startState = startState;
    this.endState = endState;
    
    // add all the transitions to the states 
    try
    {
      // The states' outgoing lists are cleared first because a state object may already be wired
      // into another NewHmm. Without this, building a second HMM over the same states would add
      // every transition twice.
      for(int i = 0; i < states.length; i++)
        states[i].removeAllOutgoingTransitions();
    }
    catch (IllegalArgumentException lce)
    {
      throw lce;
    }
    try
    {
      // Each transition's source index must lie within states. Otherwise the array access throws
      // ArrayIndexOutOfBoundsException. Transitions are appended in array order, so each state's
      // outgoing list keeps the order of the transitions array.
      for(int i = 0; i < transitions.length; i++)
        states[transitions[i].getSrcState()].addOutgoingTransition(transitions[i]);
    }
    catch (IllegalArgumentException lce)
    {
      throw lce;
    }
    
    // perform some checks on the validity of the HMM:
    this.checkHmm();
  }
  
  // =================================================================
  // ========================  HmmIF  ================================
  // =================================================================

  /**
   * Returns the start state.
   */
  public int getStartState()
  { 
    return this.startState;
  }


  /**
   * Returns the end state.
   */
  public int getEndState()
  {
    return this.endState;
  }


  /** 
   * Returns the number of states including start and end state.
   * (The number of the last state is one less than this number.)
   */
  public int getStateCount()
  {
    return this.states.length;
  }


  /** 
   * Returns the n'th state
   */
  public NewHmmState getState(int i)
  {
    return this.states[i];
  }


  /**
   * Returns the total number of transitions in this Hmm.
   */
  public int getTransitionCount()
  {
    return this.transitions.length;
  }


  /** 
   * Returns the i'th transition.
   */
  public HmmTransition getTransition(int i)
  {
    return this.transitions[i];
  }
  

  /** 
   * Returns the index of a transition
   */
  public int getTransitionIndex(HmmTransition transition)
  {
    // Returns the index of the first transition equal to the argument, or -1 if none matches.
    int result =- 1;
    try
    {
      for(int i = 0; i < this.transitions.length; i++)
        if (this.transitions[i].equals(transition))
        {
          result = i;
          break;
        }
    }
    catch (IllegalArgumentException lce)
    {
      throw lce;
    }
    return result;
  }
  
  
  
  //============================================================
  // ===================== Private  ===========================
  //============================================================
  /**
   * Checks the validity of the HMM:
   */
  private void checkHmm()
  {
    // if the 0-length emission probability of a state is over zero,
    // then it's outgoing transitions must occur later than
    // the incoming transitions in the Hmm:
    
    for (int stateNr = 0; stateNr < this.states.length; stateNr++)
    {
      // The calculator is built with a null data object, and only its zero-length probability is
      // read. Every state model must therefore accept null here; DoubleFrequencyModel and
      // NullModel both do.
      ProbabilityCalculator pc = this.states[stateNr].getModel().getCompatibleCalculator(null);
      if (pc.getZeroLengthProbability() > 0)
      {
        // at this point, we know that it has to be checked
        //  1) get max index of incoming transition (if any)
        //  2) get min index of outgoing transition
        //  3) if both exists, max-incoming < min-outgoing
        int maxIncomingTransitionIndex = -1;
        try
        {
          // Scans from the end so that the first hit is the last incoming transition.
          for (int i = this.transitions.length-1; i >= 0; i--)
            if (this.transitions[i].getDstState() == stateNr)
            {
              maxIncomingTransitionIndex = i;
              break;
            }
        }
        catch (IllegalArgumentException lce)
        {
          throw lce;
        }
        // The defaults (-1 for incoming, length for outgoing) make the test below pass when a
        // state has no incoming or no outgoing transition.
        int minOutgoingTransitionIndex = this.transitions.length;
        try
        {
          for (int i = 0; i < this.transitions.length; i++)
            if (this.transitions[i].getSrcState() == stateNr)
            {
              minOutgoingTransitionIndex = i;
              break;
            }
        }
        catch (IllegalArgumentException lce)
        {
          throw lce;
        }
        // Example for state 2: the order [2->3, 1->2] gives min outgoing 0 < max incoming 1 and is
        // rejected, while [1->2, 2->3] passes. A lone self-loop has equal indices and passes.
        if (minOutgoingTransitionIndex < maxIncomingTransitionIndex)
          throw new IllegalArgumentException("Hmm transition order in conflict with zero length emissions: state " + stateNr);
      }
    }
  }
  

  // =================================================================
  // ====================  Implementation: =========================
  // =================================================================
  private NewHmmState states[];
  private HmmTransition transitions[]; 
  private int startState;
  private int endState;
  
  // -----------------------------------------
  //    Overrides for Object:
  // -----------------------------------------
  public String toString()
  {
    return toString(0);
  }
  
  // -----------------------------------------
  //    Implementation of HmmIF:
  // -----------------------------------------
  
  /**
   * Write the hmm state
   */
  public String toString(int indentation)
  {
    StringBuffer buffer = new StringBuffer();
    // Probabilities print with three decimals, e.g. 0.12345 as "0.123". The separator follows the
    // default locale.
    NumberFormat nf = new DecimalFormat("0.000");
    
    try
    {
      // write info about transitions:
      for (int i = 0; i < this.transitions.length; i++)
      {
        indent(buffer, indentation);
        buffer.append("transition ");
        buffer.append(i);
        buffer.append(": ");
        buffer.append(this.transitions[i].getSrcState());
        buffer.append(" -> ");
        buffer.append(this.transitions[i].getDstState());
        buffer.append(" (");
        buffer.append(nf.format(this.transitions[i].getProbability()));
        buffer.append(")");
        buffer.append(Platform.getLineSeparator());
      }
    }
    catch (IllegalArgumentException lce)
    {
      throw lce;
    }
    // A blank indented line separates the transition list from the state list.
    indent(buffer, indentation);
    buffer.append(Platform.getLineSeparator());
    // write info about the states
    for (int i = 0; i < this.states.length; i++)
    {
      indent(buffer, indentation);
      buffer.append("State ");
      buffer.append(i);
      buffer.append(":");
      buffer.append(Platform.getLineSeparator());
      // State models are printed one indentation level deeper than the state headers.
      buffer.append(this.states[i].getModel().toString(indentation+1));
    }
    return buffer.toString();
  }
  
  /**
   * Two spaces per level; level 0 or below adds nothing.
   */
  private void indent(StringBuffer buffer, int level)
  {
    try
    {
      for (int i = 0; i < level; i++)
          buffer.append("  ");          
    }
    catch (IllegalArgumentException lce)
    {
      throw lce;
    }
  }
  
  // -----------------------------------------
  //      Implementation of ModelDescription:
  // -----------------------------------------
  /**
   * Constructs a NewHmmCalculator for seq.
   */
  public ProbabilityCalculator getCompatibleCalculator(SequentialDataObject seq)
  {
    // A new calculator is created on every call, so calculators never share per-sequence state.
    return new NewHmmCalculator(this, seq);
  }
  
  /**
   * Serialization writes a NewHmmValue in place of this object. The arrays are copied into Object
   * arrays, but the transitions and states in them are the same objects.
   */
  public Object writeReplace() throws ObjectStreamException
  {
    NewHmmValue val = new NewHmmValue();
    val.startState = this.startState;
    val.endState = this.endState;
    // mappers for transitions and states
    val.transitions = new Object[transitions.length];
    for (int i = 0; i < transitions.length; i++)
      val.transitions[i] = transitions[i];
    val.states = new Object[states.length];
    for (int i = 0; i < states.length; i++)
      val.states[i] = states[i];
    val.name =  getName();
    return val;
  }


  /** Broadcasts the state to this object */
  public void restoreState(Object state) throws ObjectStreamException
  {
    // This only sets the fields back. It neither rebuilds the states' outgoing lists nor runs
    // checkHmm; the lists come from each state's own serialized value.
    NewHmmValue val = (NewHmmValue)state;
    this.startState = val.startState;
    this.endState = val.endState;
    // mappers for transitions and states
    transitions = new HmmTransition[val.transitions.length];
    for (int i = 0; i < transitions.length; i++)
      transitions[i] = (HmmTransition) val.transitions[i];
    states = new NewHmmState[val.states.length];
    for (int i = 0; i < states.length; i++)
      states[i] = (NewHmmState) val.states[i];
    setName(val.name);
  }

  public String getClassKey()
  {
    // A fixed string, not derived from getClass(), so moving or renaming this class leaves the key
    // unchanged.
    return "com.zalvevio.api.free.algorithms.newhmm.hmm.NewHmm";
  }


}
