/*
 * Model for the sequence logo track of an alignment. For each alignment column it computes an
 * information value in bits, supplies the LogoNode that draws it and holds the chosen colour
 * scheme. The scheme is an index into a nucleotide or protein name table fixed at construction.
 * The index is saved to and loaded from State under "color" and reset to the type's default by
 * setToFactoryInternal. getValue and the two limit methods give the plot a range from 0 to log2 of
 * the alphabet size.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.math.misc.NumericTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAlignmentPlotInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.AlignmentColumnEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.plugins.editors.graphics.sequence.drawing.LogoNode;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;

public class LogoInfoProviderModel extends AbstractAlignmentPlotInfoProviderModel implements AlignmentGraphNodeProviderModel {
    public static final String ID = "LogoInfoProvider";

    private static final String KEY_COLOR = "color";
    private static final NumberFormat USER_FORMAT = new DecimalFormat("0.0'bits'");
    /**
     * Display names and scheme names line up by index, and index 0 pairs "Black" with a null
     * scheme name.
     */
    public static final String[] NUCLEOTIDE_DISPLAY_NAMES = {"Black", "Rasmol", };
    private static final String[] NUCLEOTIDE_NAMES = {null, "rasmol", };
    public static final String[] PROTEIN_DISPLAY_NAMES = {"Black", "Rasmol", "Polarity", };
    private static final String[] PROTEIN_NAMES = {null, "rasmol", "polarity", };
    /**
     * These defaults select "Rasmol" for nucleotides and "Polarity" for proteins.
     */
    private static final int NUCLEOTIDE_COLOR_INDEX = 1;
    private static final int PROTEIN_COLOR_INDEX = 2;

    private final boolean isNucleotide;
    private final String[] colorValues;
    private int colorIndex;

    public LogoInfoProviderModel(boolean isNucleotide) {
        super(InfoProviderColorGradients.InfoProviderGradientType.MIN_MAX);
        this.isNucleotide = isNucleotide;
        if(isNucleotide) {
            colorValues = NUCLEOTIDE_NAMES;
            colorIndex = NUCLEOTIDE_COLOR_INDEX;
        }
        else {
            colorValues = PROTEIN_NAMES;
            colorIndex = PROTEIN_COLOR_INDEX;
        }
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getName() {
        return "Sequence logo";
    }

    @Override
    public LogoInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
        // Any alphabet type other than protein is treated as nucleotide. The clone starts from
        // that type's default colour and does not copy this model's index.
        boolean nucleotide = !editorModel.getAlphabet().getType().equals(AlphabetTools.PROTEINTYPE);
        return new LogoInfoProviderModel(nucleotide);
    }


    public boolean isNucleotide() {
        return isNucleotide;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
        fireColorChange();
    }


    @Override
    public SequentialChildNode getSequenceNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, LinearSequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer indexer) {
        return new LogoNode(letterPositionProvider, linePositionProvider, canvasRendererContext, indexer, this);
    }

    @Override
    public String getCanvasName(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, LinearSequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer indexer) {
        return getName();
    }

    @Override
    public float getValue(MultiIndexer positionCalculator, int position, int representedInterval) {
        // With no sequences the value is 0, matching the maximum limit of 1 returned below.
        if(positionCalculator.getSequenceCount(false, true) == 0) {
            return 0f;
        }
        Alphabet alphabet = positionCalculator.getAlphabet();
        int alphaSize = alphabet.size();
        int[] counts = new int[alphaSize];
        int numActive = 0;
        // The value is log2(alphabet size) minus the Shannon entropy of the residue counts, scaled
        // by residues over all entries. Entries with a negative position, or a residue index
        // outside the alphabet, count toward numActive but add no residue. Example: 4 letters,
        // column with 3 A, 1 C and 1 negative position gives sum 4 and numActive 5. The entropy
        // part is 0.75·log2 0.75 + 0.25·log2 0.25 ≈ −0.811, so info = 2 − 0.811 = 1.189, times 4/5
        // ≈ 0.951 bits.
        Iterator<AlignmentColumnEntry> it = positionCalculator.getAlignmentColumn(position);
        while(it.hasNext()) {
            AlignmentColumnEntry entry = it.next();
            for(int seqPos : entry.getSequencePositions()) {
                numActive++;
                if(seqPos >= 0) {
                    int r = positionCalculator.getBasicSequence(entry.getSequenceLocator()).getResidueIndexAt(seqPos);
                    if(r >= 0 && r < counts.length) {
                        counts[r]++;
                    }
                }
            }

        }
        // Only positive counts are added, so sum is the total number of residues counted.
        int sum = 0;
        for(int i = 0; i < counts.length; i++) {
            if(counts[i] > 0) {
                sum += counts[i];
            }
        }
        double info = 0.0;
        for(int i = 0; i < counts.length; i++) {
            if(counts[i] > 0) {
                double p = (double)counts[i] / (double)sum;
                info += p * NumericTools.log2(p);
            }
        }
        // When sum is 0 the loop above adds nothing. With numActive > 0 the scaling below then
        // gives 0, but a column with no entries at all returns the full log2(alphaSize).
        info += NumericTools.log2(alphaSize);
        if(numActive > 0) {
            info *= (double)sum / (double)numActive;
        }

        return (float)info;

    }

    @Override
    public float getMinimumLimit(MultiIndexer positionCalculator) {
        return 0f;
    }

    @Override
    public float getMaximumLimit(MultiIndexer positionCalculator) {
        // The maximum is log2 of the alphabet size, for example 2 bits for a 4-letter alphabet.
        if(positionCalculator.getSequenceCount(false, true) == 0) {
            return 1f;
        }
        return (float)NumericTools.log2(positionCalculator.getAlphabet().size());
    }

    public String getColorScheme() {
        return colorValues[colorIndex];
    }

    @Override
    protected void setModes() {
        showModes = null;
    }

    @Override
    public NumberFormat getUserFormat() {
        return USER_FORMAT;
    }


    @Override
    protected void loadModelInternal(State model) {
        super.loadModelInternal(model);
        // A missing value, or an index outside this model's table, leaves colorIndex unchanged.
        // For example, index 2 loaded into a nucleotide model is ignored.
        Integer i = (Integer)model.get(KEY_COLOR, Integer.class);
        if(i != null) {
            int index = i;
            if(index >= 0 && index < colorValues.length) {
                colorIndex = index;
            }
        }
    }
    @Override
    protected State saveModelInternal() {
        State model = super.saveModelInternal();
        model.put(KEY_COLOR, colorIndex);
        return model;
    }


    @Override
    protected void setToFactoryInternal() {
        super.setToFactoryInternal();
        if(isNucleotide) {
            colorIndex = NUCLEOTIDE_COLOR_INDEX;
        }
        else {
            colorIndex = PROTEIN_COLOR_INDEX;
        }
    }





}
