/*
 * Builds a heat map of Jaccard distances between clonotype sources and passes it to a
 * HeatMapOutputHandler. Row and column names, trees and values come from
 * CompareImmuneRepertoireHeatMaps, reordered only when the handler asks for permutation. They go
 * into a HeatMapBuilder with fixed titles and the optional help ids. When the handler supplies
 * metadata, a string-only metadata table is attached, one row per source, ordered like the heat
 * map's columns.
 */
package com.zalvevio.genomics.base.immune.compare;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.genomics.base.immune.compare.ComparableClonotypesSource;
import com.zalvevio.api.genomics.base.immune.compare.CompareImmuneRepertoireException;
import com.zalvevio.api.genomics.base.immune.compare.CompareImmuneRepertoireHeatMaps;
import com.zalvevio.api.genomics.base.immune.compare.CompareImmuneRepertoireUserException;
import com.zalvevio.api.genomics.base.immune.compare.HeatMapOutputHandler;
import com.zalvevio.api.genomics.base.immune.compare.ImmuneRepertoireSimilarities;
import com.zalvevio.api.genomics.base.rnaseq.heatmap.HeatMapExpressionTools;
import com.zalvevio.api.main.base.data.experiment.Clustering;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.HeatMapBuilder;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMap;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMapMetaData;

import java.util.ArrayList;
import java.util.List;

class HeatMapGenerator {

    /**
     * Generates heat map and outputs it to the provided outputHandler.
     *
     * @param clonotypesSources Source of clonotypes which Jaccard distances are computed for.
     * @param similarities Repertoire similarities for clonotype sources
     * @param outputHandler Handler the final heat map should be provided to.
     * @param activity Activity notifying the progress of generating heat map.
     */
    public static void generateAndOutputHeatMap(List<? extends ComparableClonotypesSource> clonotypesSources, ImmuneRepertoireSimilarities similarities, HeatMapOutputHandler outputHandler, Activity activity) throws InterruptedException, CompareImmuneRepertoireUserException, CompareImmuneRepertoireException {
        // Read once and used twice: for the heat map data and to decide whether metadata rows must
        // be reordered. Both must agree, or metadata rows would not line up with the columns.
        boolean permuteHeatMap = outputHandler.isPermuteHeatMap();
        // The activity is handed on so heat map data creation reports its progress there.
        HeatMapExpressionTools.HeatMapPermutations permutations = CompareImmuneRepertoireHeatMaps.createHeatMapData(clonotypesSources, similarities, permuteHeatMap, activity);
        ExperimentFactory ef = ExperimentFactory.getInstance();
        Clustering clustering = CompareImmuneRepertoireHeatMaps.getClustering();
        HeatMapBuilder<String, String> builder = ef.createHeatMapBuilder();
        builder
            .rowObjects(permutations.getRowNames())
            .rowTree(permutations.getRowTree())
            .columnObjects(permutations.getColumnNames())
            .columnTree(permutations.getColumnTree())
            .values(permutations.getPerRowValues())
            .clustering(clustering)
            .metadata(HeatMapMetaData.COL_TITLE, "Columns")
            .metadata(HeatMapMetaData.ROW_TITLE, "Rows")
            .metadata(HeatMapMetaData.DESCRIPTION, "Heat map for Jaccard distances");
        String helpSetName = outputHandler.getHeatMapHelpSetName();
        // A null help set name or help id leaves that metadata key unset rather than storing null.
        if (helpSetName != null) {
            builder.metadata(HeatMapMetaData.HELP_SET_NAME, helpSetName);
        }
        String helpIdName = outputHandler.getHeatMapHelpIdName();
        if (helpIdName != null) {
            builder.metadata(HeatMapMetaData.HELP_ID, helpIdName);
        }
        if (outputHandler.hasMetadataForHeatMap()) {
            HeatMapOutputHandler.HeatMapMetadataStrategy heatMapMetadataStrategy = outputHandler.getHeatMapMetadataStrategy();
            MetadataTable metadataTable;
            if (permuteHeatMap) {
                // Copies the list so the caller's list keeps its order; the similarity table is
                // built later from that same list. For example, if the column permutation puts
                // source 2 first, metadata row 0 then describes source 2, matching heat map column
                // 0.
                List<ComparableClonotypesSource> permutedClonotypes = new ArrayList<>(clonotypesSources);
                permutations.getColumnsPermutation().permute(permutedClonotypes);
                metadataTable = createMetadataTable(permutedClonotypes, heatMapMetadataStrategy);
            } else {
                metadataTable = createMetadataTable(clonotypesSources, heatMapMetadataStrategy);
            }
            builder.metadataTable(metadataTable);
        }
        HeatMap heatMap = builder.finish();
        outputHandler.heatMap(heatMap);
    }

    /**
     * Makes one STRING column per strategy column name, using the name as id, name and
     * description. Rows follow the order of the given list, one row per source.
     */
    private static MetadataTable createMetadataTable(List<? extends ComparableClonotypesSource> permutedClonotypes, HeatMapOutputHandler.HeatMapMetadataStrategy heatMapMetadataStrategy) throws CompareImmuneRepertoireUserException, CompareImmuneRepertoireException {
        List<String> columnNames = heatMapMetadataStrategy.getColumnNames();
        List<MetadataColumn<?>> columns = new ArrayList<>(columnNames.size());
        for (String columnName : columnNames) {
            columns.add( MetadataColumn.newInstance(columnName, columnName, columnName, MetadataColumnType.STRING));
        }
        MetadataTable.Builder builder = MetadataTable.build("metadata", columns);
        
        for (ComparableClonotypesSource clonotypesSource : permutedClonotypes) {
            MetadataRow.Builder rowBuilder = MetadataRow.build();
            for (int columnIndex=0; columnIndex < columnNames.size(); columnIndex++) {
                String columnName = columnNames.get(columnIndex);
                String value = heatMapMetadataStrategy.getValue( clonotypesSource, columnName);
                // A null value leaves the cell empty. The row is still added, so the row count
                // always equals the number of sources.
                if (value != null) {
                    MetadataColumn<?> column = columns.get(columnIndex);
                    rowBuilder.put(column, value);
                }
            }
           MetadataRow row = rowBuilder.done();
            builder.add(row);
        }
        
        return builder.done();
    }
    
}
