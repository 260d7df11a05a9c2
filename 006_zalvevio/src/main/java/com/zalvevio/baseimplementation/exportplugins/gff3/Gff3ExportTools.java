/*
 * Static helpers for GFF3 export: choosing GTF-style or standard conversion for each feature, a
 * pre-pass over all features, and turning statistical comparison tracks into feature tracks.
 * convertFeature and getIdFromFeature both use isGtfFormat to pick one of the two shared
 * converters, so ID collection and conversion treat each feature the same way. buildPrepass walks
 * every feature before conversion. It gathers existing IDs to seed a Gff3IdGenerator and records,
 * per chromosome, the features that span a whole circular chromosome. It returns both in a
 * Gff3PrePassInfo.
 */
package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.base.algo.gis.imports.feature.gff3.Gff3Feature;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class Gff3ExportTools {

	private Gff3ExportTools() {
		// Should not be instantiated
	}

	static final String TRANSCRIPT_ID = "transcript_id";
	static final String GENE_ID = "gene_id";


	/**
	 * A single instance of each converter is shared by every call in this class.
	 */
	private static final StandardConverter GFF_CONVERTER = new StandardConverter();
	private static final GtfConverter GTF_CONVERTER = new GtfConverter();

	public static final List<Gff3Feature> convertFeature(Feature feat, Chromosome chr,Gff3PrePassInfo prepass, ProblemTarget problems) {
		if (isGtfFormat(feat)) {
			return GTF_CONVERTER.convertFeature(feat, chr,prepass, problems);
		} else {
			return GFF_CONVERTER.convertFeature(feat, chr,prepass, problems);
		}
	}

	/**
	 * A feature is treated as GTF-style (gene transfer format) when it has no
	 * "ID" and no "Parent" annotation. A gene feature then needs a "gene_id"
	 * annotation; any other feature needs both "gene_id" and "transcript_id".
	 */
	public static boolean isGtfFormat(Feature feat) {
		// Has ID attributes
		if (!Null.isEmpty(feat.getAnnotation("ID"))) {
			return false;
		}

		// Has Parent attributes
		if (!Null.isEmpty(feat.getAnnotation("Parent"))) {
			return false;
		}

		// The type is compared ignoring case. Example: a "Gene" with gene_id but no transcript_id
		// is GTF-style, while an "mRNA" with only gene_id goes to the standard converter.
		if (feat.getType().equalsIgnoreCase(FeatureTypes.GENE)) {
			return !Null.isEmpty(feat.getAnnotation(GENE_ID));
		}

		return !Null.isEmpty(feat.getAnnotation(GENE_ID)) && !Null.isEmpty(feat.getAnnotation(TRANSCRIPT_ID));
	}

	/**
	 * Example: on a circular chromosome of length 5000, a feature of size 5000 is a landmark and
	 * one of size 4999 is not; nothing on a linear chromosome is.
	 */
	private static boolean isCircularLandmark(Chromosome chr, Feature feature) {
		if (!chr.isCircular()) {
			return false;
		}
		return chr.getLength() == feature.getRegion().getSize();
	}

	public static Gff3PrePassInfo buildPrepass(Collection<Pair<Chromosome, Iterable<? extends Feature>>> chrsAndFeatures) {

		Set<String> ids = new HashSet<>();
		MapOfLists<Chromosome, Feature> landmarks = MapOfLists.createEmpty();
		for (Pair<Chromosome, Iterable<? extends Feature>> chrAndFeatures : chrsAndFeatures) {
			Chromosome chr = chrAndFeatures.left();
			Iterable<? extends Feature> features = chrAndFeatures.right();
			// make sure we add this to idgenerator

			for (Feature feature : features) {
				String id = getIdFromFeature(feature);

				// Features without an ID add nothing, and repeated IDs collapse into one set
				// entry.
				if (!Null.isEmpty(id)) {
					ids.add(id);
				}

				if (isCircularLandmark(chr, feature)) {
					landmarks.add(chr, feature);
				}
			}
		}

		// The generator is seeded with every ID already in use across all chromosomes.
		Gff3IdGenerator generator = new Gff3IdGenerator(ids);
		return new Gff3PrePassInfo(generator, landmarks);

	}

	private static String getIdFromFeature(Feature feature) {
		if (isGtfFormat(feature)) {
			return GTF_CONVERTER.getIdAttribute(feature);
		} else {
			return GFF_CONVERTER.getIdAttribute(feature);
		}
	}

	public static FeatureTrack createFeatureTrackFromStatisticalTrack(StatisticalComparisonTrack track) {
		FeatureTrackBuilder builder = FactoryManager.getInstance().getTrackFactory()
				.createFeatureTrackBuilder(track.getName(), track.getGenome());

		// A transcript-level view produces mRNA features; any other view produces gene features.
		String type = track.getView().equals(ExpressionView.View.TRANCRIPT_LEVEL.toString()) ? FeatureTypes.MRNA
				: FeatureTypes.GENE;
		for (Chromosome chr : track.getGenome()) {
			FeatureTrackletBuilder trackletBuilder = FactoryManager.getInstance().getTrackFactory()
					.createFeatureTrackletBuilder(chr, type);
			 
			TrackCursor<StatisticalComparisonTrackItem> cursor = track.getTracklet(chr).getCursor();
			while (cursor.hasNext()) {
				StatisticalComparisonTrackItem item = cursor.next().get();
				// Each item becomes one feature with its statistics as annotations, followed by
				// all of the item's own annotation values.
				Feature feat = new Feature(item.getName(), item.getRegion(), type);
				addDoubleAsAnnotation(feat, "pvalue", item.getPValue());
				addDoubleAsAnnotation(feat, "bonferroni_pvalue", item.getBonferroniCorrectedPValue());
				addDoubleAsAnnotation(feat, "fdr_pvalue", item.getFDRCorrectedPValue());
				addDoubleAsAnnotation(feat, "max_group_means", item.getMaxGroupMeans());
				addDoubleAsAnnotation(feat, "fold_change", item.getFoldChange());
				addDoubleAsAnnotation(feat, "log2_fold_change", item.getLog2FoldChange());
				for (Object key : item.getAnnotationKeys()) {
					for (Object annotation : item.getAnnotation(key)) {
						feat.addAnnotation(key, annotation);
					}
				}
				trackletBuilder.add(feat);
			}

			// One tracklet is built for each chromosome in the genome, including chromosomes with
			// no items.
			FeatureTracklet tracklet = trackletBuilder.finish();
			builder.add(tracklet);
		}

		FeatureTrack featureTrack = builder.finish();
		return featureTrack;
	}

	private static void addDoubleAsAnnotation(Feature feat, String key, double value) {
		// The double is boxed, so the annotation value is a Double.
		feat.addAnnotation(key, value);
	}

}
