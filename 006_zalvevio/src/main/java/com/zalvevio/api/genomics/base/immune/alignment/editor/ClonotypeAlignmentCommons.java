/*
 * Holds values shared by the clonotype alignment editor code: the DNA alphabet and an include-ends
 * flag.
 */
package com.zalvevio.api.genomics.base.immune.alignment.editor;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public class ClonotypeAlignmentCommons {
    public static Alphabet getAlphabet() {
        return AlphabetTools.getDnaAlphabet();
    }

    public static final boolean INCLUDE_ENDS = true;
}
