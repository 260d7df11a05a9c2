/*
 * Declares one method that returns a list of RnaStructureElement objects.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary;

import java.util.List;

public interface UnpairedNucleotideProvider {
    List<RnaStructureElement> createUnpairedNucleotideElements();
}
