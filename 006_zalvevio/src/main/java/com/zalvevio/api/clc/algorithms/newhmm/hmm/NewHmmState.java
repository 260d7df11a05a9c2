/*
 * One HMM state: its emission model, the transitions leaving it, and a lock flag. NewHmm fills the
 * outgoing list when it is constructed. Serialization hands the model and the list to a value
 * object and takes them back in restoreState; the lock flag is not included in either direction.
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

public class NewHmmState implements Replaceable {

	private static final long serialVersionUID = 2436194886553336907L;
	private List<HmmTransition> outgoingTransitions;
	private ModelDescription model;
	private boolean isExpMaxLocked;

	public NewHmmState( ModelDescription model ) {
		this.isExpMaxLocked = false;
		this.model = model;
		outgoingTransitions = new ArrayList<HmmTransition>();
	}

	/**
	 * Leaves the outgoing list null, so adding or clearing transitions fails until restoreState
	 * supplies a list.
	 */
	public NewHmmState() {
	}

	public boolean isExpMaxLocked() {
		return isExpMaxLocked;
	}

	public void setExpMaxLocked( boolean locked ) {
		this.isExpMaxLocked = locked;
	}

	public ModelDescription getModel() {
		return model;
	}

	public void setModel( ModelDescription model ) {
		this.model = model;
	}

	/**
	 * Returns the live list, so changes made through it affect this state directly.
	 */
	public List<HmmTransition> getOutgoingTransitions() {
		return outgoingTransitions;
	}

	public void addOutgoingTransition( HmmTransition transition ) {
		outgoingTransitions.add( transition );
	}

	public void removeAllOutgoingTransitions() {
		outgoingTransitions.clear();
	}

	private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}

	public Object writeReplace() throws ObjectStreamException {
		NewHmmStateValue rv = new NewHmmStateValue();
		rv.model = model;
		// The list is handed over by reference, not copied.
		rv.outgoingTransitions = outgoingTransitions;
		return rv;
	}

	public void restoreState( Object value ) throws ObjectStreamException {
		NewHmmStateValue rv = (NewHmmStateValue) value;
		model = (ModelDescription) rv.model;
		outgoingTransitions = rv.outgoingTransitions;
	}

}
