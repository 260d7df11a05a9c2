package com.zalvevio.api.clc.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.awt.Color;
import java.util.Arrays;

/**
 * Tools for nucleotide colors.
 *
 */
class NucleotideColorTools {

    /** DNA alphabet. */
    private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();

    /**
     * @return Default colors for the Rasmol alphabet used for tracks.
     */
    static Color[] getRasmolTrackSymbolColors() {
        // Sized by sizeFull() rather than size(), so any index of the full alphabet has a colour.
        // Filling with gray first leaves no slot null.
        Color[] result = new Color[DNA.sizeFull()];
        Arrays.fill(result, Color.GRAY);
        // colors for the first four symbols of the alphabet; the rest stay gray
        result[0] = new Color(227, 60, 33);
        result[1] = new Color(96, 96, 231);
        result[2] = new Color(245, 245, 13);
        result[3] = new Color(144, 206, 45);
        return result;
    }
}
