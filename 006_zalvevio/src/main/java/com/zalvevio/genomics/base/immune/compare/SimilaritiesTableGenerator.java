/*
 * Builds a square table of Jaccard similarities with a leading name column and one column per
 * source, in the list's order. Each cell is 1 minus the distance that the similarities report for
 * the row and column sources. For example, a distance of 0.25 gives 0.75. The builder stays
 * registered with the temporary object manager while rows are added and is deregistered after
 * finish, before the table goes to the handler.
 */
package com.zalvevio.genomics.base.immune.compare;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.genomics.base.immune.compare.ComparableClonotypesSource;
import com.zalvevio.api.genomics.base.immune.compare.ImmuneRepertoireSimilarities;
import com.zalvevio.api.genomics.base.immune.compare.SimilarityTableOutputHandler;

import java.io.Serializable;
import java.util.List;

class SimilaritiesTableGenerator {
    
    public static void generateAndOutputTable(List<? extends ComparableClonotypesSource> clonotypesSources, ImmuneRepertoireSimilarities similarities, SimilarityTableOutputHandler outputHandler, TemporaryObjectManager tom) {
        String[] columns = new String[1+clonotypesSources.size()];
        // Column 0 holds the source names; its header is the caption the handler supplies for the
        // grouping.
        columns[0] = outputHandler.getClonotypesGroupingCaption();
        for (int i=0; i<clonotypesSources.size(); i++) {
            columns[i+1] = clonotypesSources.get(i).getName();
        }
        GeneralClcTabular.Builder tableBuilder = GeneralClcTabular.createBuilder("Similarity table", "Jaccard similarities", columns);
        // If addRow or finish throws, the builder stays registered and the temporary object
        // manager can clean it up; deregistration happens only once the table has been built.
        tom.registerCleanupable(tableBuilder);
        for (int rowIndex=0; rowIndex<clonotypesSources.size(); rowIndex++) {
            ComparableClonotypesSource rowClonotypesSource = clonotypesSources.get(rowIndex);
            Serializable[] row = new Serializable[1+clonotypesSources.size()];
            row[0] = rowClonotypesSource.getName();
            for (int columnIndex=0; columnIndex<clonotypesSources.size(); columnIndex++) {
                ComparableClonotypesSource columnClonotypesSource = clonotypesSources.get(columnIndex);
                double distance = similarities.getDistance(rowClonotypesSource, columnClonotypesSource);
                // The table stores similarities, not the distances the similarities object
                // returns. A row and column pair with distance 0.4 shows 0.6.
                row[columnIndex+1] = 1.0 - distance; 
            }
            tableBuilder.addRow(row);
        }
        GeneralClcTabular table = tableBuilder.finish();
        tom.deregisterCleanupable(tableBuilder);

        outputHandler.similarityTable(table);
    }

}
