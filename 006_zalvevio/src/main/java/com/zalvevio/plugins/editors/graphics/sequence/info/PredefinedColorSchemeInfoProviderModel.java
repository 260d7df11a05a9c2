/*
 * Fills the foreground and background color tables of a color scheme model from the "color"
 * annotation of the protein and DNA alphabets, using the entry named by colorName. setColors reads
 * one color per symbol up to the alphabet's size with ambiguous symbols. It then widens each table
 * to the full alphabet by mapping every symbol to its synonym. Clones copy the scheme and color
 * names and take the editor model's alphabet before filling their tables.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractColorSchemeInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.awt.Color;

public class PredefinedColorSchemeInfoProviderModel extends AbstractColorSchemeInfoProviderModel {

    private final String colorName;

    public PredefinedColorSchemeInfoProviderModel(final String name, final String colorName) {
        super(name);
        this.colorName = colorName;
    }

    @Override
    public String getId() {
        // Including colorName keeps the ids of different schemes distinct.
        return "PredefinedColorSchemeInfoProvider " + this.colorName;
    }

    @Override
    public PredefinedColorSchemeInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
        PredefinedColorSchemeInfoProviderModel clone = new PredefinedColorSchemeInfoProviderModel(this.getName(), this.colorName);
        clone.setAlphabet(editorModel.getAlphabet());
        clone.setColors();
        return clone;
    }

    private Color[] getExtendedColors(Alphabet alpha, Color[] colors) {
        Color[] extColors = new Color[alpha.sizeFull()];
        // Example: if symbol i has synonym 3 and colors holds 25 entries, extColors[i] gets
        // colors[3]; a synonym at or beyond colors.length leaves extColors[i] null.
        for (byte i = 0; i < extColors.length; i++) {
            byte sym = alpha.getSynonym(i);
            if (sym < colors.length) {
                extColors[i] = colors[sym];
            }
        }
        return extColors;
    }

    @Override
    protected void setColors() {
        ArrayAnnotationData aad;
        int size;
        Alphabet alphabet;

        alphabet = AlphabetTools.getProteinAlphabet();
        aad = (ArrayAnnotationData) alphabet.getAnnotation("color");
        // Without a protein color annotation the method returns here, which also skips the DNA
        // tables.
        if (aad == null) {
            return;
        }
        size = alphabet.sizeWithAmbiguous();
        protFgColors = new Color[size];
        for (int i = 0; i < size; i++) {
            protFgColors[i] = (Color) aad.getAnnotation(this.colorName, i);
        }
        protFgColors = getExtendedColors(alphabet, protFgColors);

        // Background entries are read from the same annotation entry as the foreground, so both
        // tables hold identical colors.
        protBgColors = new Color[size];
        for (int i = 0; i < size; i++) {
            protBgColors[i] = (Color) aad.getAnnotation(this.colorName, i);
        }
        protBgColors = getExtendedColors(alphabet, protBgColors);

        alphabet = AlphabetTools.getDnaAlphabet();
        aad = (ArrayAnnotationData) alphabet.getAnnotation("color");
        if (aad == null) {
            return;
        }
        size = alphabet.sizeWithAmbiguous();
        nucFgColors = new Color[size];
        for (int i = 0; i < size; i++) {
            nucFgColors[i] = (Color) aad.getAnnotation(this.colorName, i);
        }
        nucFgColors = getExtendedColors(alphabet, nucFgColors);

        nucBgColors = new Color[size];
        for (int i = 0; i < size; i++) {
            nucBgColors[i] = (Color) aad.getAnnotation(this.colorName, i);
        }
        nucBgColors = getExtendedColors(alphabet, nucBgColors);

    }


}
