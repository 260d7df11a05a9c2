/*
 * Supplies the per-residue values and display settings for a windowed G/C content plot. Each
 * residue symbol is mapped to 1, 0 or 0.5. The limits and the percentage format fit that range
 * from 0 to 1, and the plot is offered for every sequence that is not a protein.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAveragingSequenceWindowInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class GcContentSequenceInfoProviderModel extends AbstractAveragingSequenceWindowInfoProviderModel{
    
    /**
     * One decimal place in percent, so 0.375 is shown as "37.5%".
     */
    private static final NumberFormat USER_FORMAT = new DecimalFormat("0.0%");


    /**
     * The window lengths are handed to the base class, and createClone passes them on again via
     * getWindowLengths.
     */
    public GcContentSequenceInfoProviderModel(int[] windowLengths) {
        super(windowLengths, InfoProviderColorGradients.InfoProviderGradientType.PERCENTAGE);
    }

    @Override
    public String getName(){
        return "G/C content";
    }

    @Override
    public String getId() {
        return "GcContentSequenceInfoFactory";
    }

    @Override
    public GcContentSequenceInfoProviderModel createClone(SequenceTypeEditorModel editorModel){
        // The clone copies only the window lengths, and the editor model is not consulted.
        return new GcContentSequenceInfoProviderModel(getWindowLengths());
    }

    @Override
    protected float getMinimumLimit() {
        return 0;
    }

    @Override
    protected float getMaximumLimit() {
        return 1;
    }

    @Override
    protected float getResidueValue(int symbol) {
        // symbols 1 and 2 count fully, 0 and 3 not at all, anything else counts half
        final float value;
        if (symbol == 1 || symbol == 2){
            value = 1;
        } else if ((symbol == 0) || symbol == 3) {
            value = 0;
        } else {
            // For example, symbol 5 falls here and counts 0.5.
            value = 0.5f;
        }
        return value;
    }
    
    @Override
    public NumberFormat getUserFormat() {
        return USER_FORMAT;
    }

    @Override
    public boolean showForSequence(Sequence sequence) {
        // The plot is offered for any alphabet type other than protein.
        return sequence.getAlphabetType() != AlphabetTools.PROTEINTYPE;
    }
}
