/*
 * Turns an expression track into a stream of tags: first one tag per feature, chromosome by
 * chromosome, then one tag per non-track expression entry. The combined iterator drains the
 * feature part before it moves to the entry part, and it leaves out the feature part when the
 * genome is empty. Feature tags carry the feature's name, database identifiers, region,
 * chromosome, all annotations and expression numbers. These numbers are read from annotation
 * columns chosen by the track's view, with NaN where a value is missing. Entry tags carry only the
 * name, the expression and an optional total count.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.AnnotationTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ChromosomeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionDataTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.RegionTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionFeature;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.NonTrackExpressionEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

class ExpressionTrackTagProvider implements TagProvider {

	/**
	 * The track that every iterator reads; each getTagIterator call starts a new pass over it.
	 */
	private final ExpressionTrackImpl owner;

	public ExpressionTrackTagProvider(ExpressionTrackImpl owner) {
		this.owner = owner;
	}

	@Override
	public TagProviderObject getObject() {
		return this.owner;
	}
	
	@Override
	public Iterator<Tag> getTagIterator() {
		return new ExpressionTrackTagIterator();
	}

	private class ExpressionTrackTagIterator implements Iterator<Tag> {
		
		private final Iterator<Tag> trackPartIterator; 
		private final Iterator<Tag> nonTrackPartIterator; 

		public ExpressionTrackTagIterator() {
			// The feature-part iterator takes the first chromosome in its constructor, so it is
			// built only for a non-empty genome; an empty genome gets an empty iterator instead.
			if (ExpressionTrackTagProvider.this.owner.getGenome().isEmpty()) {
				this.trackPartIterator = Collections.emptyIterator();
			} else {
				this.trackPartIterator = new ExpressionTrackTagTrackPartIterator();
			}
			this.nonTrackPartIterator = new ExpressionTrackNonTrackPartIterator();
		}
		
		@Override
		public boolean hasNext() {
			return this.trackPartIterator.hasNext() || this.nonTrackPartIterator.hasNext();
		}

		@Override
		public Tag next() {
			if (this.trackPartIterator.hasNext()) {
				return this.trackPartIterator.next();
			} else if (this.nonTrackPartIterator.hasNext()) {
				return this.nonTrackPartIterator.next();
			} else {
				throw new NoSuchElementException();
			}
		}
		
	}

	private class ExpressionTrackTagTrackPartIterator implements Iterator<Tag> {
		
		private final Iterator<Chromosome> chromosomeIterator;
		private Chromosome chromosome;
		private TrackCursor<Feature> featureCursor;

		public ExpressionTrackTagTrackPartIterator() {
			this.chromosomeIterator = ExpressionTrackTagProvider.this.owner.getGenome().iterator();
			// The first chromosome's cursor may have no features; hasNext and next then move on to
			// later chromosomes.
			this.chromosome = this.chromosomeIterator.next();
			this.featureCursor = ExpressionTrackTagProvider.this.owner.getTracklet(this.chromosome).getCursor();
		}

		@Override
		public boolean hasNext() {
			// hasNext can switch chromosome as a side effect; calling it again is harmless because
			// the loop stops at the first cursor that has a feature.
			advanceChromosomeIfFeatureCursorAtEnd();
			return this.featureCursor.hasNext();
		}

		@Override
		public Tag next() {
			advanceChromosomeIfFeatureCursorAtEnd();
			Feature feature = this.featureCursor.next().get();
			if (feature == null) {
				throw new NoSuchElementException();
			} else {
				return createTagFromFeature(this.chromosome, feature);
			}
		}

		private void advanceChromosomeIfFeatureCursorAtEnd() {
			// Skips chromosomes whose tracklet has no features. With chromosomes A (no features)
			// and B (two features), the loop leaves A and stops at B; on the last chromosome it
			// stops even if that cursor is exhausted.
			while (!this.featureCursor.hasNext() 
					&& this.chromosomeIterator.hasNext()) {
				this.chromosome = this.chromosomeIterator.next();
				this.featureCursor = ExpressionTrackTagProvider.this.owner.getTracklet(this.chromosome).getCursor();
			}
		}

		private Tag createTagFromFeature(Chromosome c, Feature f) {
			// A missing or non-numeric "Expression values" annotation gives NaN.
			Object annot = f.getFirstAnnotation("Expression values");
			double v; 
			if (annot != null && annot instanceof Number) {
				v = ((Number) annot).doubleValue();
			} else {
				v = Double.NaN;
			}
			
			double totalCounts = Double.NaN;
			double uniqueCounts = Double.NaN;
			String view = ExpressionTrackTagProvider.this.owner.getView();
			// The view picks the count columns. "Genes" tries exon reads before gene reads, so a
			// feature with only TOTAL_GENE_READS 40 gets totalCounts 40. Views other than "Genes"
			// and "Transcripts" leave both counts NaN.
			if (view.equals("Genes")) {
				totalCounts = extractExpressionValue(f, ExpressionFeature.ExpressionFeatureColumns.TOTAL_EXON_READS, ExpressionFeature.ExpressionFeatureColumns.TOTAL_GENE_READS);
				uniqueCounts = extractExpressionValue(f, ExpressionFeature.ExpressionFeatureColumns.UNIQUE_EXON_READS, ExpressionFeature.ExpressionFeatureColumns.UNIQUE_GENE_READS);
			} else if (view.equals("Transcripts")) {
				totalCounts = extractExpressionValue(f, ExpressionFeature.ExpressionFeatureColumns.TOTAL_TRANSCRIPT_READS);
				uniqueCounts = extractExpressionValue(f, ExpressionFeature.ExpressionFeatureColumns.UNIQUE_TRANSCRIPT_READS);
			}

			// RPKM and TPM are read the same way for every view.
			double rpkm = extractExpressionValue(f, ExpressionFeature.ExpressionFeatureColumns.RPKM);
			double tpm = extractExpressionValue(f, ExpressionFeature.ExpressionFeatureColumns.TPM);
			
			// Each Tag.create(previous) builder adds properties on top of the tag before it,
			// giving a layered result.
			Tag tagWithDBs = TagTools.createTagWithDatabaseIdentifiers(f.getName(), f.getAnnotationIterator());
			Tag tagWithRegions = Tag.create(tagWithDBs)
				.withValue(RegionTagPropertyEnum.REGION, f.getRegion())
				.withValue(ChromosomeTagPropertyEnum.CHROMOSOME, c)
				.done();
			Tag tagWithExpressionValues = Tag.create(tagWithRegions)
				.withValue(ExpressionDataTagPropertyEnum.EXPRESSION_VALUE, v)
				.withValue(ExpressionDataTagPropertyEnum.TOTAL_COUNTS, totalCounts)
				.withValue(ExpressionDataTagPropertyEnum.UNIQUE_COUNTS, uniqueCounts)
				.withValue(ExpressionDataTagPropertyEnum.RPKM, rpkm)
				.withValue(ExpressionDataTagPropertyEnum.TPM, tpm)
				.done();
			
			// A new annotation iterator is fetched to collect every annotation; the list is
			// wrapped as unmodifiable before it goes into the tag.
			NoRemovalIterator<ClcKeyValue> iterator = f.getAnnotationIterator();
			List<ClcKeyValue> l = CreateList.of();
			iterator.forEachRemaining(x -> l.add(x));
			List<ClcKeyValue> list = Collections.unmodifiableList(l);
			Tag tagWithAnnotations = Tag.create(tagWithExpressionValues)
				.withValue(AnnotationTagPropertyEnum.ANNOTATIONS, list)
				.done();
			
			return tagWithAnnotations;
		}
	}

	// Returns the value of the first given column that holds a number, or NaN if none does
	private static double extractExpressionValue(Feature f, ExpressionFeature.ExpressionFeatureColumns...columns) {
		double value = Double.NaN;
		// Columns are tried in the given order, so when several hold numbers the earliest one
		// wins.
		for (ExpressionFeature.ExpressionFeatureColumns column : columns) {
			Object annot = f.getFirstAnnotation(column.getName());
			if (annot != null && annot instanceof Number) {
				value = ((Number) annot).doubleValue();
				break;
			}
		}
		
		return value;
	}

	/**
	 * Non-track entries have no feature, region or chromosome, so their tags carry only the name
	 * and expression data.
	 */
	private class ExpressionTrackNonTrackPartIterator implements Iterator<Tag> {
		
		private final Iterator<? extends NonTrackExpressionEntry> entryIterator;

		public ExpressionTrackNonTrackPartIterator() {
			this.entryIterator = ExpressionTrackTagProvider.this.owner.getNonTrackExpressionEntriesIterator();
		}

		@Override
		public boolean hasNext() {
			return this.entryIterator.hasNext();
		}

		@Override
		public Tag next() {
			NonTrackExpressionEntry entry = this.entryIterator.next();

			Tag.Builder tagBuilder = Tag.create(entry.getName());
			Double totalCount = entry.getTotalCount();
			// A null total count leaves TOTAL_COUNTS off the tag, where feature tags would carry
			// NaN instead.
			if (totalCount != null) {
				tagBuilder.withValue(ExpressionDataTagPropertyEnum.TOTAL_COUNTS, totalCount.doubleValue());
			}
			tagBuilder.withValue(ExpressionDataTagPropertyEnum.EXPRESSION_VALUE, entry.getExpression());
			Tag tag = tagBuilder.done();

			return tag;
		}
	}

}
