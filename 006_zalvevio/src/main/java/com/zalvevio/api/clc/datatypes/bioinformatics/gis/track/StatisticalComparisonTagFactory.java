/*
 * Converts comparison items into Tag objects. beginToTag writes the name, the three p-values, both
 * fold changes and the maximum group mean. toTag then adds, for track items, any database
 * identifiers found among the annotations and after them the full annotation list.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.AnnotationTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.GeneOntologyIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.IntensityTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections4.IteratorUtils;

public class StatisticalComparisonTagFactory {

	public static Tag toTag( StatisticalComparisonTrackItem item ) {

		Tag.Builder builder = beginToTag( item );


		Iterator<ClcKeyValue> keyValueIterator = item.getAnnotationIterator();

		// Only the identifiers this helper picks out of the annotations become separate tag
		// values; the map is keyed by the enum, so there is at most one value per identifier kind.
		EnumMap<DatabaseIdentifierTagPropertyEnum, String> databaseIdentifiers = DatabaseIdentifierTagPropertyTools.getDatabaseIdentifiers( keyValueIterator );

		for (Map.Entry<DatabaseIdentifierTagPropertyEnum,String> entry : databaseIdentifiers.entrySet()) {

			DatabaseIdentifierTagPropertyEnum property = entry.getKey();
			String value = entry.getValue();

			builder.withValue( property, value );
		}
		
		// A second iterator is requested because the first was handed to getDatabaseIdentifiers.
		// The whole annotation list is stored, including any entries already written as
		// identifiers.
		builder.withValue( AnnotationTagPropertyEnum.ANNOTATIONS, IteratorUtils.toList( item.getAnnotationIterator() ) );

		return builder.done();
	}

	public static Tag.Builder beginToTag( StatisticalComparisonItem item) {
		// The item name is used twice: as the tag's name and as its gene ontology identifier
		// value. The builder is returned unfinished so callers such as toTag can add values before
		// done.
		Tag.Builder builder = Tag.create( item.getName() )
				.withValue( PValueTagPropertyEnum.P_VALUE, item.getPValue() )
				.withValue( PValueTagPropertyEnum.FDR_CORRECTED, item.getFDRCorrectedPValue() )
				.withValue( PValueTagPropertyEnum.BONFERRONI_CORRECTED, item.getBonferroniCorrectedPValue() )
				.withValue( EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE, item.getLog2FoldChange() )
				.withValue( EffectSizeTagPropertyEnum.FOLD_CHANGE, item.getFoldChange() )
				.withValue( IntensityTagPropertyEnum.MAX_GROUP_MEANS, item.getMaxGroupMeans() )
				.withValue( GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER, item.getName() );
		return builder;
	}

}
