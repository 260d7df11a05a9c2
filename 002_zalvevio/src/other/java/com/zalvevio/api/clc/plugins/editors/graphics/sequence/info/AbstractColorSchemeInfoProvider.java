/*
 * Turns a sequence position into a foreground or background color by looking up its symbol index
 * in color arrays that subclasses fill through setColors. Indexer columns are converted to
 * sequence positions and divided by the indexer step, and negative positions become gaps with
 * index -1. Protein sequences use the protein arrays and every other alphabet type uses the
 * nucleotide arrays. For nucleotides, a request with horizontal false looks up the complement
 * symbol through the alphabet. An index beyond an array, or a missing array, falls back to the
 * matching other color.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Component;

public abstract class AbstractColorSchemeInfoProvider extends AbstractInfoProvider implements SequenceColorInfoProvider {

    private String name;
    
    /**
     * Used only for complement lookups, so it must be set before any nucleotide color is requested
     * with horizontal false.
     */
    protected Alphabet alphabet;
    
    protected Color nucFgColors[];
    /**
     * Any color field left null makes the matching lookup return null.
     */
    protected Color nucFgOtherColor = null;
    protected Color protFgColors[];
    protected Color protFgOtherColor = null;
    protected Color fgGapColor = null;
    
    protected Color nucBgColors[];
    protected Color nucBgOtherColor = null;
    protected Color protBgColors[];
    protected Color protBgOtherColor = null;
    protected Color bgGapColor = null;
    
    public AbstractColorSchemeInfoProvider(WorkbenchManager manager, String name) {
        super(manager);
        this.name = name;
    }
    
    protected void setAlphabet(Alphabet alphabet) {
        this.alphabet = alphabet;
    }
    
    protected abstract void setColors();
    
    @Override
    public String getName() {
        return name;
    }

    /**
     * Hook for subclasses; returning false makes both indexer-based color getters return null for
     * that sequence.
     */
    protected boolean showForSequence(Sequence s) {
        return true;
    }

    @Override
    public final Color getFgColor(BasicIndexer bi, int col, boolean horizontal) {
        Sequence s = bi.getSequence();
        if (!showForSequence(s))
            return null;
        
        // A negative position is passed on as -1, so the lookup returns the gap color. Otherwise
        // the position is divided by the step, so position 7 with step 3 gives index 2.
        int pos = bi.getSequencePosition(col);
        if (pos < 0)
            return getFgColor(s, -1, horizontal);
        else
            return getFgColor(s, pos / bi.getStep(), horizontal);
        
    }
    
    public final Color getFgColor(Sequence s, int pos) {
        return getFgColor(s, pos, true);
    }
    
    public final Color getFgColor(Sequence s, int pos, boolean horizontal) {
        byte idx;
        if (pos < 0)
            idx = -1;
        else
            idx = s.getSymbolIndexAt(pos);
        // Any alphabet type other than protein takes the nucleotide path.
        if (s.getAlphabetType() == AlphabetTools.PROTEINTYPE)
            return getProtFgColor(idx, horizontal);
        else
            return getNucFgColor(idx, horizontal);
    }
    
    @Override
    public Color getBgColor(BasicIndexer bi, int col, boolean horizontal) {
        Sequence s = bi.getSequence();
        if (!showForSequence(s))
            return null;
        
        int pos = bi.getSequencePosition(col);
        if (pos < 0)
            return getBgColor(s, -1, horizontal);
        else
            return getBgColor(s, pos / bi.getStep(), horizontal);
    }

    public Color getBgColor(Sequence s, int pos) {
        return getBgColor(s, pos, true);
    }
    
    public Color getBgColor(Sequence s, int pos, boolean horizontal) {
        byte idx;
        if (pos < 0)
            idx = -1;
        else
            idx = s.getSymbolIndexAt(pos);
        if (s.getAlphabetType() == AlphabetTools.PROTEINTYPE)
            return getProtBgColor(idx, horizontal);
        else
            return getNucBgColor(idx, horizontal);
    }

    
    private Color getProtFgColor(byte idx, boolean horizontal) {
        // The horizontal flag has no effect on protein colors.
        if (idx == -1)
            return fgGapColor;
        if (protFgColors != null && idx < protFgColors.length)
            return protFgColors[idx];
        else
            return protFgOtherColor;
    }
    
    private Color getProtBgColor(byte idx, boolean horizontal) {
        if (idx == -1)
            return bgGapColor;
        if (protBgColors != null  && idx < protBgColors.length)
            return protBgColors[idx];
        else
            return protBgOtherColor;
    }    
    
    private Color getNucFgColor(byte idx, boolean horizontal) {
        if (idx == -1)
            return fgGapColor;

        // When horizontal is false, the symbol is replaced by its complement before the array
        // lookup.
        if (!horizontal)
            idx = alphabet.getComplement(idx);

        if (nucFgColors != null && idx < nucFgColors.length)
            return nucFgColors[idx];
        else
            return nucFgOtherColor;
    }    
    
    private Color getNucBgColor(byte idx, boolean horizontal) {
        if (idx == -1)
            return bgGapColor;
        
        if (!horizontal)
            idx = alphabet.getComplement(idx);
        
        if (nucBgColors != null && idx < nucBgColors.length)
            return nucBgColors[idx];
        else
            return nucBgOtherColor;
    }
    
    @Override
    public Component getFgColorComponent() {
        return null;
    }
    
    @Override
    public Component getBgColorComponent() {
        return null;
    }
}
