/*
 * Output handler contract for a similarity table: a generate flag, a grouping caption, and a
 * callback receiving the table.
 */
package com.zalvevio.api.genomics.base.immune.compare;

import com.zalvevio.api.free.datatypes.GeneralClcTabular;

public interface SimilarityTableOutputHandler extends CompareImmuneRepertoireOutputHandler {

    boolean isGenerateSimilarityTable();

    String getClonotypesGroupingCaption();

    void similarityTable(final GeneralClcTabular table);

}
