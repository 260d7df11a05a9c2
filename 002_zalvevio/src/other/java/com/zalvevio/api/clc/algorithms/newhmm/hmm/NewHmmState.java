package com.zalvevio.api.clc.algorithms.newhmm.hmm;

import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.NewHmmStateValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * An NewHmmState works as a single state in a Hmm but can be used standalone.
 * It has an associated model (a distribution ruling how sequences emerge)
 * and a list of outgoing transitions.
 */										 
public class NewHmmState implements Replaceable
{
  private static final long serialVersionUID = 2436194886553336907L;
  
  /** 
   * Constructs an NewHmmState with a model.
   * @param model Remember to not let the model contain references to this state, as
   * this may cause infinite recursion.
   */
  public NewHmmState(ModelDescription model)
  {
    // Expectation maximization may update this state unless it is locked later.
    isExpMaxLocked = false; // default no locking
    this.model = model;
    // Starts with an empty, mutable list that NewHmm fills from its transitions array.
    this.outgoingTransitions = new ArrayList<HmmTransition>();
  }
  
  /** Empty used for replaceable */
  public NewHmmState()
  {
    
  }
  
  
  
  public boolean isExpMaxLocked()
  {
    return isExpMaxLocked;
  }
  
  /** In this particular state, the Expectation maximizer will not update itself */
  public void setExpMaxLocked(boolean locked)
  {
    this.isExpMaxLocked = locked;
  }

  /** 
   * Returns the state model.
   */
  public ModelDescription getModel()
  { 
    return this.model;
  }

  /** 
   * Sets the state model.
   */
  public void setModel(ModelDescription model)
  { 
    this.model = model;
  }


  /** 
   * Returns the list of outgoing transitions.
   */
  public java.util.List<HmmTransition> getOutgoingTransitions()
  { 
    // Returns the live list, so changes made by the caller alter this state directly.
    return this.outgoingTransitions;
  }



  /**
   * No duplicate check; adding the same transition twice lists it twice.
   */
  public void addOutgoingTransition(HmmTransition transition)
  {
    this.outgoingTransitions.add(transition);
  }



  /**
   * NewHmm calls this before re-adding transitions, so a state reused across HMMs does not
   * accumulate old ones.
   */
  public void removeAllOutgoingTransitions()
  {
    this.outgoingTransitions.clear();
  }
  
  
  
  
  private boolean isExpMaxLocked; // lock the current exp max
  private ModelDescription model;
  private List<HmmTransition> outgoingTransitions;
  
  private  void readObject(ObjectInputStream in)
          throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
  }


  public Object writeReplace() throws ObjectStreamException
  {
    NewHmmStateValue val = new NewHmmStateValue();
    val.model	  = this.model;
    // The list is handed over by reference, and restoreState adopts the deserialized list as it
    // is.
    val.outgoingTransitions = this.outgoingTransitions;
    return val;
  }


  /** Broadcasts the state to this object */
  public void restoreState(Object state) throws ObjectStreamException
  {
    NewHmmStateValue val = (NewHmmStateValue) state;
    this.model = (ModelDescription) val.model;
    this.outgoingTransitions = val.outgoingTransitions;
  }
}
