/*
 * Model that colors nonstandard residues. It builds foreground and background color tables for the
 * full protein and DNA alphabets and fills only the entries for symbols judged nonstandard,
 * leaving all others null. createClone sets the editor's alphabet before building the tables.
 * showForSequence limits coloring to sequences of the same kind as that alphabet, protein or
 * non-protein.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractColorPickInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SpecialSymbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SynonymousSymbol;

import java.awt.Color;

public class AmbiguousResidueColorInfoProviderModel extends AbstractColorPickInfoProviderModel {
    public static final String ID = "AmbiguousResidueColorInfoProvider";
    private static final String NAME = "Nonstandard residues";

    public AmbiguousResidueColorInfoProviderModel() {
        super(NAME);
    }

    public String getId() {
        return ID;
    }

    public AmbiguousResidueColorInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
        AmbiguousResidueColorInfoProviderModel clone = new AmbiguousResidueColorInfoProviderModel();
        clone.setAlphabet(editorModel.getAlphabet());
        clone.setColors();
        return clone;
    }

    /**
     * For each symbol index, follows synonym links until it reaches a symbol that is neither
     * special nor synonymous. A special symbol met on the way colors the entry at once. Otherwise
     * the entry is colored only when the final symbol's index is not below alpha.size(), even
     * though the tables span sizeFull().
     */
    private void setColors(Alphabet alpha, Color fgColors[], Color[] bgColors){
        for (byte i = 0; i < fgColors.length; i++) {
            Symbol sym = alpha.getSymbol(i);
            findSym:
            for (;;) {
                if (sym instanceof SpecialSymbol) {
                    fgColors[i] = getFgColor();
                    bgColors[i] = getBgColor();
                    sym = ((SynonymousSymbol)sym).getSynonym();
                } else if (sym instanceof SynonymousSymbol) {
                    sym = ((SynonymousSymbol)sym).getSynonym();
                } else {
                    if (alpha.getSymbolIndex(sym) >= alpha.size()) {
                        fgColors[i] = getFgColor();
                        bgColors[i] = getBgColor();
                    }
                    break findSym;
                }
            }
        }
    }

    /**
     * The tables are sized by sizeFull() so that every symbol index has a slot. Both alphabets are
     * filled whatever the editor's alphabet is.
     */
    protected void setColors() {
        Alphabet protAlpha = AlphabetTools.getProteinAlphabet();
        Alphabet nucAlpha = AlphabetTools.getDnaAlphabet();
        protFgColors = new Color[protAlpha.sizeFull()];
        protBgColors = new Color[protAlpha.sizeFull()];
        nucFgColors = new Color[nucAlpha.sizeFull()];
        nucBgColors = new Color[nucAlpha.sizeFull()];
        setColors(protAlpha, protFgColors, protBgColors);
        setColors(nucAlpha, nucFgColors, nucBgColors);
    }

    /**
     * True when the sequence and this model's alphabet are both protein, or both not. For example,
     * a DNA sequence checked against a protein alphabet gives false.
     */
    protected boolean showForSequence(Sequence sequence) {
        return (sequence.getAlphabetType() == AlphabetTools.PROTEINTYPE) == (this.alphabet.getType() == AlphabetTools.PROTEINTYPE);
    }

}
