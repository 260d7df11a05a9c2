/*
 * Applies a predefined color scheme, chosen by schemeId, to protein and DNA symbols. setColors
 * reads each alphabet's "color" annotation at schemeId for every index below sizeWithAmbiguous.
 * remapColors then widens each array to the alphabet's full size through synonyms. createClone
 * copies the name and scheme id and sets the editor's alphabet before calling setColors.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractColorSchemeInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;

/**
 * Basic color scheme
 */
public class PredefinedColorSchemeInfoProvider extends AbstractColorSchemeInfoProvider {
    /**
     * Also part of getId, so providers for different schemes have different ids.
     */
    private final String schemeId;

    public PredefinedColorSchemeInfoProvider(WorkbenchManager wbm, String name, String colorSchemeId) {
        super(wbm, name);
        this.schemeId = colorSchemeId;
    }

    /**
     * Will be ignored.
     */
    protected void setToFactoryInternal() {
    }

    /**
     * Create a clone with given sequence editor as context.
     *
     * @param editor context
     * @return a new provider
     */
    public InfoProvider createClone(SequenceTypeEditor editor) {
        PredefinedColorSchemeInfoProvider clone = new PredefinedColorSchemeInfoProvider(getManager(), getName(),
                schemeId);
        clone.setAlphabet(editor.getAlphabet());
        clone.setColors();
        return clone;
    }

    /**
     * Remap the color array so that it is consistent with the given alphabet.
     *
     * @param alphabet the alphabet to match
     * @param oldMap the old map
     * @return the new array
     */
    private Color[] remapColors(Alphabet alphabet, Color[] oldMap) {
        // One slot per symbol of the full alphabet. Each slot takes the color of its synonym in
        // the shorter array.
        Color[] newMap = new Color[alphabet.sizeFull()];
        for (byte i = 0; i < newMap.length; i++) {
            byte s = alphabet.getSynonym(i);
            // Synonyms past the old array leave the slot null. For example, with an old array of
            // length 4, a symbol whose synonym is 2 gets oldMap[2], while one whose synonym is 6
            // stays null.
            if (s < oldMap.length) {
                newMap[i] = oldMap[s];
            }
        }
        return newMap;
    }


    /**
     * Set up internal state to reflect current state in model
     */
    protected void setColors() {
        Alphabet protAlpha = AlphabetTools.getProteinAlphabet();
        ArrayAnnotationData anno = (ArrayAnnotationData) protAlpha.getAnnotation("color");
        // A missing protein annotation returns before the DNA step, so all four color arrays keep
        // their previous values.
        if (anno == null) return;

        byte len = protAlpha.sizeWithAmbiguous();
        protFgColors = new Color[len];
        for (int i = 0; i < len; i++) {
            protFgColors[i] = (Color) anno.getAnnotation(schemeId, i);
        }
        protFgColors = remapColors(protAlpha, protFgColors);
        // The background array is filled from the same annotation entries as the foreground, so
        // both end up with the same colors.
        protBgColors = new Color[len];
        for (int i = 0; i < len; i++) {
            protBgColors[i] = (Color) anno.getAnnotation(schemeId, i);
        }
        protBgColors = remapColors(protAlpha, protBgColors);

        Alphabet nucAlpha = AlphabetTools.getDnaAlphabet();
        anno = (ArrayAnnotationData) nucAlpha.getAnnotation("color");
        // At this point the protein arrays are already replaced, and only the nucleotide arrays
        // keep their old values.
        if (anno == null) return;
        len = nucAlpha.sizeWithAmbiguous();
        nucFgColors = new Color[len];
        for (int i = 0; i < len; i++) {
            nucFgColors[i] = (Color)anno.getAnnotation(schemeId, i);
        }
        nucFgColors = remapColors(nucAlpha, nucFgColors);
        nucBgColors = new Color[len];
        for (int i = 0; i < len; i++) {
            nucBgColors[i] = (Color)anno.getAnnotation(schemeId,i );
        }
        nucBgColors = remapColors(nucAlpha, nucBgColors);
    }


    public String getId() {
        // The fixed prefix, a space and the scheme id together make one id per scheme.
        return  "PredefinedColorSchemeInfoProvider " + schemeId;
    }
}
