/*
 * Assembles the value accessor used to update sequence attributes from up to three sources in a
 * fixed order: a table file, metadata, and taxonomy. params, the accessors context and the
 * application context must be set with the fluent setters before finish, which checks them first.
 * The taxonomy accessor receives the sources added before it. A single source is returned as is,
 * while two or three are wrapped in a composite in which earlier sources win for shared column
 * names. Progress is split between loading the table and prefetching taxonomies.
 */
package com.zalvevio.main.base.algo.sequence.attributes;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.taxonomy.NullTaxonomySource;
import com.zalvevio.api.clc.base.taxonomy.TaxonomySource;
import com.zalvevio.api.clc.base.taxonomy.TaxonomySourceException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableHelper;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSource;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataTableAsMetadataLookup;
import com.zalvevio.api.clc.util.tabular.TabularImportException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.main.base.algo.sequence.attributes.accessor.SequencePropertyAccessorsContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class SequenceValuesAccessorBuilder {

	private UpdateSequenceAttributesInListParameters params;
	/**
	 * Null unless set; it is passed on as is when metadata comes from the sequence lists instead
	 * of a table.
	 */
	private MetadataLookupSource metadataLookupSource = null;
	private TaxonomySource taxonomySource = NullTaxonomySource.NULL_TAXONOMY_SOURCE;
	/**
	 * A fresh stats object unless the caller supplies one to share with the taxonomy accessor.
	 */
	private UpdateSequenceStats stats = new UpdateSequenceStats();
	private SequencePropertyAccessorsContext sequencePropertyAccessorsContext;
	private ApplicationContext applicationContext;
	private Activity activity = NullActivity.INSTANCE;
	private boolean prefetchTaxonomies = true;
	
	public SequenceValuesAccessorBuilder params(UpdateSequenceAttributesInListParameters params) {
		this.params = params;
		return this;
	}

	public SequenceValuesAccessorBuilder metadataLookupSource(MetadataLookupSource metadataLookupSource) {
		this.metadataLookupSource = metadataLookupSource;
		return this;
	}

	public SequenceValuesAccessorBuilder taxonomySource(TaxonomySource taxonomySource) {
		this.taxonomySource = taxonomySource;
		return this;
	}

	public SequenceValuesAccessorBuilder stats(UpdateSequenceStats stats) {
		this.stats = stats;
		return this;
	}

	public SequenceValuesAccessorBuilder sequencePropertyAccessorsContext(
			SequencePropertyAccessorsContext sequencePropertyAccessorsContext) {
		this.sequencePropertyAccessorsContext = sequencePropertyAccessorsContext;
		return this;
	}
	
	public SequenceValuesAccessorBuilder applicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
		return this;
	}

	public SequenceValuesAccessorBuilder activity(Activity activity) {
		this.activity = activity;
		return this;
	}
	
	public SequenceValuesAccessorBuilder skipPrefetchTaxonomies() {
		this.prefetchTaxonomies = false;
		return this;
	}
	
	public static SequenceValuesAccessorBuilder begin() {
		return new SequenceValuesAccessorBuilder();
	}
	
	public SequenceValuesAccessor finish()
			throws SequenceValuesAccessorBuilderException, InterruptedException
	{
		if (params == null) {
			throw new IllegalStateException("Parameters must be set");
		}
		if (sequencePropertyAccessorsContext == null) {
			throw new IllegalStateException("Sequence property accessors context must be set");
		}
		if (applicationContext == null) {
			throw new IllegalStateException("Application context must be set");
		}

		// Loading the table and prefetching taxonomies each get half of the parent's progress;
		// metadata gets no share.
		double loadTableRelativeProgress = 0.5;
		double loadTaxonomyRelativeProgress = 1.0 - loadTableRelativeProgress;
		
		Collection<SequenceValuesAccessor> accessors = new ArrayList<>();
		
		if (params.isIncludeFromTable()) {
			File tableFile = params.tableFile.getFile();
			
			ColumnFilterPredicate columnFilterPredicate = new ColumnFilterPredicate(params.tableIncludeColumns);
			String matchByColumnName = params.matchColumn.get();
			
			// Taken only when a table is used, so with no table that half of the progress is never
			// reported until the end.
			Activity loadTableActivity = activity.getChildActivity(loadTableRelativeProgress);
			TableFileSequenceValuesAccessor byTableFile;
			try {
				byTableFile = TableFileSequenceValuesAccessor.of(tableFile, matchByColumnName, columnFilterPredicate,
						sequencePropertyAccessorsContext, loadTableActivity);
			} catch (TabularImportException e) {
				throw new SequenceValuesAccessorBuilderException("Failed to load table from "
						+ tableFile.getName() + ": " + e.getMessage(), e);
			}
			// Checked after loading; the table accessor is closed before throwing so that it does
			// not stay open.
			if (!byTableFile.hasMatchColumn()) {
				byTableFile.close();
				throw new SequenceValuesAccessorBuilderException(
						"Column to match by '" + matchByColumnName
						+ "' is not among the available columns "
						+ byTableFile.getColumnNames());
			}

			// Any repeated header makes column routing ambiguous, so the build fails and the
			// accessor is closed first.
			Set<String> duplicateColumnNames =
					byTableFile.getDuplicateColumnNames();
			if (duplicateColumnNames.size() > 0) {
				byTableFile.close();
				throw new SequenceValuesAccessorBuilderException(
						"Had duplicate column names: " + duplicateColumnNames);
			}
			accessors.add(byTableFile);
		}
		
		// Metadata is used only when both the global flag and the parameter are on.
		if (UpdateSequenceAttributesInListFlags.isSupportUpdateByMetadata()) {
			if (params.includeFromMetadata.get()) {
				MetadataTableObject metadataTableObject =
						params.metadataTable.getClcObject(applicationContext);
				MetadataLookup metadataLookup;
				// An explicit metadata table takes precedence over the lookup source and the
				// sequence lists.
				if (metadataTableObject != null) {
					metadataLookup =
							new MetadataTableAsMetadataLookup(metadataTableObject, applicationContext);
				} else {
					// metadata table not specified => use a proper metadata source of the right type
					Collection<? extends SequenceList> sequenceLists =
							sequencePropertyAccessorsContext.getSequenceLists();
					
					metadataLookup = MetadataLookupSettableHelper.getMetadataLookup(
							metadataLookupSource, applicationContext, sequenceLists);
				}
				ColumnFilterPredicate columnFilterPredicate = new ColumnFilterPredicate(params.metadataIncludeColumns);
				SequenceValuesAccessor byMetadata =
						MetadataSequenceValuesAccessor.of(metadataLookup, columnFilterPredicate);
				accessors.add(byMetadata);
			}
		}

		if (params.includeTaxonomy.get()) {
			// Copied so the taxonomy accessor sees only the table and metadata accessors, not
			// itself after it is added below.
			Collection<SequenceValuesAccessor> precedingValuesAccessors = new ArrayList<>(accessors);
			TaxonomySequenceValuesAccessor byTaxonomy =
					new TaxonomySequenceValuesAccessor(taxonomySource, precedingValuesAccessors, stats);
			Activity loadTaxonomyActivity = activity.getChildActivity(loadTaxonomyRelativeProgress);
			// When prefetching is skipped, no taxonomy is fetched here and its progress share goes
			// unused.
			if (prefetchTaxonomies) {
				Collection<? extends SequenceList> sequenceLists =
						sequencePropertyAccessorsContext.getSequenceLists();
				try {
					byTaxonomy.prefetch(sequenceLists, loadTaxonomyActivity);
				} catch (TaxonomySourceException e) {
					// The taxonomy accessor is closed before the exception is rethrown.
					byTaxonomy.close();
					throw new SequenceValuesAccessorBuilderException(
							"Failed to download taxonomies: " + e.getMessage(), e);
				}
			}
			accessors.add(byTaxonomy);
		}
		
		// Marks completion even when a source was skipped and its share of progress was never
		// reported.
		activity.setProgress(1.0);
		
		// Reached when table, metadata and taxonomy are all turned off.
		if (accessors.isEmpty()) {
			throw new IllegalStateException("Got neither table nor metadata");
		}
		// A single source needs no composite; for example, a table alone returns the table
		// accessor itself.
		if (accessors.size() == 1) {
			return accessors.iterator().next();
		} else {
			return new CompositeSequenceValuesAccessor(accessors);
		}
	}
	
}
