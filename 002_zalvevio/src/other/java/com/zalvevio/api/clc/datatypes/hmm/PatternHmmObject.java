/*
 * Saveable pattern HMM whose DNA or protein flavour comes from the alphabet size of the wrapped
 * model: four symbols means DNA, any other size means protein. getAlphaSize reads state 3 of the
 * outer HMM, takes state 1 of that inner HMM, and counts the frequencies of the first sub-model in
 * that state's compound model. That size picks the class key, and restoreState copies it into the
 * holder's subtype, which getIcon reads.
 */
package com.zalvevio.api.clc.datatypes.hmm;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.algorithms.newhmm.hmm.HmmIF;
import com.zalvevio.api.clc.algorithms.newhmm.models.CompoundModel;
import com.zalvevio.api.clc.algorithms.newhmm.models.SingleFrequencyModel;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.data.bioinformatics.hmm.PatternHmmValue;

import java.io.ObjectStreamException;

import javax.swing.Icon;

/**
 * An implementation of a pattern HMM that may be saved for later use.
 */
public class PatternHmmObject extends GeneralHmmObject {

	// Number of symbols in the alphabet
	int alphabetSize;
	
	public PatternHmmObject(){
		super();
	}
	
	/**
	 * Creates a pattern HMM object.
	 * 
	 * @param hmm
	 *            the hidden Markov model
	 * @see GeneralHmmObject#GeneralHmmObject(HmmIF)
	 */
	public PatternHmmObject(HmmIF hmm) {
		super(hmm);
	}

	/**
	 * Restores the HMM first because getAlphaSize reads the restored model; for example, a
	 * frequency array with 20 entries sets the subtype to PROTEIN.
	 */
	public void restoreState(Object obj) throws ObjectStreamException {
		ClcObjectHolder holder;
		String subType;
		try {
			super.restoreState(obj);
			holder = getObjectHolder();
			subType = getAlphaSize() == 4 ? "DNA" : "PROTEIN";
		} catch (ObjectStreamException e) {
			throw e;
		}
		holder.setSubType(subType);
	}

	public Object writeReplace() throws ObjectStreamException {
		PatternHmmValue ov = new PatternHmmValue();
		super.writeReplace(ov);
		return ov;
	}

	public Icon getIcon() {
		if("DNA".equals(getObjectHolder().getSubType())){
			return IconLoader.loadIcon("clcobjects/hmmmodel_dna_16_h_p.png");
		}
		
		return IconLoader.loadIcon("clcobjects/hmmmodel_protein_16_h_p.png");
	}
	

	/**
	 * A null HMM falls through to the DNA key, which avoids calling getAlphaSize on it.
	 */
	public String getClassKey() {
		if (getHmm() != null && getAlphaSize() != 4) {
			return "com.zalvevio.api.clc.datatypes.hmm.PatternHmmObject_PROTEIN";
		}

		return "com.zalvevio.api.clc.datatypes.hmm.PatternHmmObject_DNA";
	}

	private int getAlphaSize() {
		return ((SingleFrequencyModel) ((CompoundModel) ((HmmIF) getHmm()
				.getState(3).getModel()).getState(1).getModel()).getModels()[0])
				.getFrequency().length;
	}
}
