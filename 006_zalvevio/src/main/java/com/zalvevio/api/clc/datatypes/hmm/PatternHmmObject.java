/*
 * Wraps a pattern HMM, where state 3 of the outer model holds an inner HMM whose states carry
 * emission frequencies. It reports DNA or protein from the length of those frequencies. The
 * subtype is set on restore, the icon follows the subtype, and the class key follows the alphabet
 * size directly.
 */
package com.zalvevio.api.clc.datatypes.hmm;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.algorithms.newhmm.hmm.HmmIF;
import com.zalvevio.api.clc.algorithms.newhmm.models.CompoundModel;
import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;
import com.zalvevio.api.clc.algorithms.newhmm.models.SingleFrequencyModel;
import com.zalvevio.data.bioinformatics.hmm.PatternHmmValue;

import java.io.ObjectStreamException;

import javax.swing.Icon;

public class PatternHmmObject extends GeneralHmmObject {

    // Package-private, set by HmmTableModel
    int alphabetSize;

    public PatternHmmObject() {
    }

    public PatternHmmObject(HmmIF hmm) {
        super(hmm);
    }

    @Override
    public void restoreState(Object object) throws ObjectStreamException {
        super.restoreState(object);
        // Recomputes the subtype from the restored model, so the icon matches it without a table
        // model being built.
        this.getObjectHolder().setSubType(this.getAlphaSize() == 4 ? "DNA" : "PROTEIN");
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        PatternHmmValue value = new PatternHmmValue();
        super.writeReplace(value);
        return value;
    }

    @Override
    public Icon getIcon() {
        if ("DNA".equals(this.getObjectHolder().getSubType())) {
            return IconLoader.loadIcon("clcobjects/hmmmodel_dna_16_h_p.png");
        } else {
            return IconLoader.loadIcon("clcobjects/hmmmodel_protein_16_h_p.png");
        }
    }

    
    
    @Override
    public String getClassKey() {
        // An object with no HMM gets the DNA key, and the null check comes first so getAlphaSize
        // is never called on a missing model.
        if (this.getHmm() == null || this.getAlphaSize() == 4) {
            return "com.zalvevio.api.clc.datatypes.hmm.PatternHmmObject_DNA";
        } else {
            return "com.zalvevio.api.clc.datatypes.hmm.PatternHmmObject_PROTEIN";
        }
    }

    
    
    /**
     * Follows the same path as HmmTableModel: the inner HMM of state 3, then the first sub-model
     * of pattern state 1, then the length of its frequency array.
     */
    private int getAlphaSize() {
        HmmIF patternHmm = (HmmIF) this.getHmm().getState(3).getModel();
        ModelDescription model = ((CompoundModel) patternHmm.getState(1).getModel()).getModels()[0];
        return ((SingleFrequencyModel) model).getFrequency().length;
    }
}
