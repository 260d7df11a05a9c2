package com.zalvevio.api.free.gui.components.inputvalidation;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

/**
 * Field that validates sequences. You specify what alphabet to use.
 */

public class ClcValidatedSequenceInputField extends ClcValidatedInputField {
    private static final long serialVersionUID = 5389753901507017407L;

    private Alphabet alphabet;

    @Override
    public boolean canValidate() {
        // Without an alphabet the field never validates.
        if (alphabet == null) {
            return false;
        }
        // Surrounding whitespace is ignored by the check, and blank text counts as valid.
        final String text = this.getText().trim();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (alphabet.getResidueIndex(c) == -1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getIllegalReason() {
        return "Input needs to be a valid sequence.";
    }

    /**
     * Get the current value
     * 
     * @return the current legal sequence contained in the field
     */
    public BasicSequence getValue() {
        if (!canValidate()) {
            return null;
        }
        // The sequence is built from the untrimmed text and gets an empty name.
        return FactoryManager.getInstance().getSequenceFactory()
                .createBasicSequence("", getText(), alphabet.getType());
    }

    /**
     * @param seq
     *            sequence to set
     */
    public void setValue(final BasicSequence seq) {
        // seq must not be null.
        setText(seq.getString());
    }

    /**
     * @param seq
     *            sequence text to set
     */
    public void setValue(final String seq) {
        setText(seq);
    }

    /**
     * @param alphabet
     *            set the alphabet to be used for validation
     */
    public void setAlphabet(final Alphabet alphabet) {
        this.alphabet = alphabet;
    }
}
