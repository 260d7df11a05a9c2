/*
 * An HMM state tied to a ModelDescription that owns the list of HmmTransition objects leaving it.
 * Transitions are added one at a time or cleared all together. getOutgoingTransitions returns the
 * live list, so changes made through it alter the state. Serialization swaps in a NewHmmStateValue
 * holding the model and the same list reference, and restoreState takes both back.
 */
package com.zalvevio.api.clc.algorithms.newhmm.hmm;

import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.NewHmmStateValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

public class NewHmmState implements Replaceable{

	private static final long serialVersionUID = 2436194886553336907L;

	private List<HmmTransition> outgoingTransitions;
	private ModelDescription model;
	/**
	 * Neither writeReplace nor restoreState carries this flag.
	 */
	private boolean isExpMaxLocked = false;
	
	public NewHmmState(ModelDescription model) {
		this.model = model;
		outgoingTransitions = new ArrayList<HmmTransition>();
	}
	/**
	 * Leaves outgoingTransitions null, so addOutgoingTransition and removeAllOutgoingTransitions
	 * throw NullPointerException until restoreState supplies a list.
	 */
	public NewHmmState() {
	}
	public boolean isExpMaxLocked() {
		return isExpMaxLocked;
	}
	public void setExpMaxLocked(boolean isExpMaxLocked) {
		this.isExpMaxLocked = isExpMaxLocked;
	}
	public ModelDescription getModel() {
		return model;
	}
	public void setModel(ModelDescription model) {
		this.model = model;
	}
	public List<HmmTransition> getOutgoingTransitions() {
		return outgoingTransitions;
	}
	public void addOutgoingTransition(HmmTransition transition) {
		outgoingTransitions.add(transition);
	}
	public void removeAllOutgoingTransitions() {
		outgoingTransitions.clear();
	}

	/**
	 * Performs only the default field reading; nothing extra is rebuilt here.
	 */
	private void readObject(ObjectInputStream in) throws IOException, java.lang.ClassNotFoundException {
		in.defaultReadObject();
    }
	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		NewHmmStateValue value = new NewHmmStateValue();
		value.model = model;
		// Stores the list itself, not a copy, so the value object and this state share it.
		value.outgoingTransitions = outgoingTransitions;
		
		return value;
	}
	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		NewHmmStateValue value = (NewHmmStateValue) state;
		model = (ModelDescription) value.model;
		outgoingTransitions = value.outgoingTransitions;
	}

}
