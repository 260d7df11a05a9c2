package com.zalvevio.api.clc.datatypes.hmm;

import com.zalvevio.api.clc.algorithms.newhmm.hmm.HmmIF;
import com.zalvevio.api.clc.algorithms.newhmm.hmm.NewHmm;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.hmm.HmmObjectValue;

import java.io.ObjectStreamException;

/**
 * General implementation of a ClcObject wrapping up an HMM.
 */

public abstract class GeneralHmmObject extends AbstractClcObject implements
        HmmObject, Replaceable {

	private static final long serialVersionUID = 204301914127239941L;
	

	private HmmIF hmm;

	public GeneralHmmObject(){
		super();
	}
	
	/**
	 * Constructor. Wraps the given HMM.
	 * 
	 * @param hif
	 *            the HMM
	 */
	public GeneralHmmObject(HmmIF hif) {
		this.hmm = hif;
	}

	public HmmIF getHmm() {
		return this.hmm;
	}

	/**
	 * Get the name of the type of the object.
	 * 
	 * @return the name as a <b>String</b>
	 */
	public String getTypeName() {
		return "Hidden Markov model";
	}

	public String getClassKey() {
		return "GeneralHmmObject";
	}

	/**
	 * Subclasses supply the value object. This copies the base state and then the HMM reference
	 * into it.
	 */
	public void writeReplace(HmmObjectValue ov) throws ObjectStreamException {
		super.writeReplaceClcObject(ov);
		ov.hmm = this.hmm;
	}

	

	/**
	 * The value must be an HmmObjectValue whose hmm is a NewHmm, or a ClassCastException is
	 * thrown. Base object state is restored before the HMM field.
	 */
	public void restoreState(Object theValue) throws ObjectStreamException {
		HmmObjectValue hov = (HmmObjectValue) theValue;
		super.restoreStateClcObject(hov);
		this.hmm = (NewHmm) hov.hmm;
	}

}
