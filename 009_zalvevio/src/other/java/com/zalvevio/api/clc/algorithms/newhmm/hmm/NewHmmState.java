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
 * A new HMM state: 
 *     It is associated with a ModelDescription
 *     It has a collection of HmmOUtgoingTransitions
 */

public class NewHmmState implements Replaceable {

	/**
     * Constructs a state associated with the given model
     */
    public NewHmmState(ModelDescription model) {
        this.model = model;
        outgoingTransitions = new ArrayList<HmmTransition>();
        isExpMaxLocked = false;
    }

    public NewHmmState() {}

    /**
     * @return true if this state is invariant during expectation maximization training
     */
    public boolean isExpMaxLocked() {
        return isExpMaxLocked;
    }

    /**
     * @param b sets the isExpMaxLocked flag
     */
    public void setExpMaxLocked(boolean b) {
        isExpMaxLocked = b;
    }

     /**
     * Return the model associated with this state
     * @return the model associated with this state
     */
    public ModelDescription getModel() { 
        return model; 
    }

    /**
     * Set the model associated with this state
     * @param model the model to set
     */
    public void setModel(ModelDescription model) { 
        this.model = model; 
    }

    /**
     * Return the Collection of transitions from this state
     */
    public List<HmmTransition> getOutgoingTransitions() { return outgoingTransitions; }

    /**
     * Add a transition
     * @param t the transition to add
     */
    public void addOutgoingTransition(HmmTransition t) { outgoingTransitions.add(t);} 
    
    /**
     * Removes outgoing transitions
     */
    public void removeAllOutgoingTransitions() { outgoingTransitions.clear(); }

    private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
        input.defaultReadObject();
    }


    public Object writeReplace() throws ObjectStreamException {
        NewHmmStateValue value = new NewHmmStateValue();
        value.model = this.model;
        value.outgoingTransitions = this.outgoingTransitions;
        return value;
	}

    public void restoreState(final Object value) throws ObjectStreamException {
        final NewHmmStateValue myValue = (NewHmmStateValue) value;
        this.model = (ModelDescription) myValue.model;
        this.outgoingTransitions = myValue.outgoingTransitions;
	}

    /** The associated model */
    private ModelDescription model;

    private static final long serialVersionUID = 2436194886553336907L;

    /** Outgoing transitions */
    private List<HmmTransition> outgoingTransitions;

    
    private boolean isExpMaxLocked;

    /**
	 * Flag read and toggled by HmmTransition during serialization.
	 */
	public static boolean serialToggle;
}
