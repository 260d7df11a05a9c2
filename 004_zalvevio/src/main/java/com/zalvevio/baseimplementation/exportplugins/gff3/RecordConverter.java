/*
 * Turns features into GFF3 records and prepares the shared index that conversion needs. Callers
 * first build an IndexedRecords from tracks or from sequences. That step collects every existing
 * feature ID into an IdAllocator and keeps, per chromosome, the features that cover a whole
 * circular chromosome. Each feature is then passed to toRecords together with that index and a
 * ProblemReport. Indexing and conversion route features to the transcript resolver or the parent
 * resolver by the same rule, so IDs are looked up consistently. toFeatureTrack separately copies a
 * statistical comparison track into a feature track of gene or mRNA features.
 */
package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackOfFeatures;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.base.algo.GffRecord;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class RecordConverter {

    /**
     * These single instances are shared by every call, in both indexing and conversion.
     */
    private static final ParentIdResolver parentResolver = new ParentIdResolver();
    private static final TranscriptIdResolver transcriptResolver = new TranscriptIdResolver();

    public final static List<GffRecord> toRecords(Feature feature, Chromosome chromosome, IndexedRecords index, ProblemReport report) {
        if (isTranscriptFeature(feature))
            return transcriptResolver.createRecords(feature, chromosome, index, report);
        else
            return parentResolver.createRecords(feature, chromosome, index, report);
    }

    /**
     * A feature is transcript-style only when it has neither an ID nor a Parent annotation; a gene
     * then needs gene_id, and any other type needs both gene_id and transcript_id. For example, an
     * exon with gene_id and transcript_id but no ID is transcript-style, while the same exon with
     * an ID goes to the parent resolver.
     */
    public static boolean isTranscriptFeature(Feature feature) {
        if (!Null.isEmpty(feature.getAnnotation("ID")))
            return false;
        if (!Null.isEmpty(feature.getAnnotation("Parent")))
            return false;
        if (feature.getType().equalsIgnoreCase(FeatureTypes.GENE))
            return !Null.isEmpty(feature.getAnnotation("gene_id"));
        else
            return !Null.isEmpty(feature.getAnnotation("gene_id")) && !Null.isEmpty(feature.getAnnotation("transcript_id"));
    }

    public static IndexedRecords buildIndex(List<TrackOfFeatures> tracks) {
        // The genome is taken from the first track and every track is read chromosome by
        // chromosome from it. An empty list therefore throws IndexOutOfBoundsException.
        Genome g = tracks.get(0).getGenome();
        Set<String> ids = new HashSet<>();
        MapOfLists<Chromosome, Feature> features = MapOfLists.createEmpty();
        for (Chromosome chr : g) {
            for (TrackOfFeatures track : tracks) {
                TrackCursor cursor = track.getTracklet(chr).getCursor();
                while (cursor.hasNext()) {
                    Feature f = (Feature) cursor.next().get();
                    String id = getFeatureId(f);
                    // Empty IDs are left out, so features without an ID never mark anything as
                    // taken.
                    if (!Null.isEmpty(id))
                        ids.add(id);

                    // Only features on a circular chromosome whose region size equals the
                    // chromosome length are indexed. On a 5000-base circular chromosome, a feature
                    // of size 5000 is kept and one of size 4999 is not.
                    if (spansCircularChromosome(chr, f))
                        features.add(chr, f);

                }
            }
        }

        // The allocator receives every ID seen on any chromosome of any track, so the IDs it
        // generates avoid all IDs present in the input.
        IdAllocator allocator = new IdAllocator(ids);
        return new IndexedRecords(allocator, features);
    }

    private static boolean spansCircularChromosome(Chromosome chr, Feature f) {
        if (!chr.isCircular())
            return false;
        return chr.getLength() == f.getRegion().getSize();
    }

    public static IndexedRecords buildIndexFromSequences(List<Sequence> seqs) {
        Set<String> ids = new HashSet<>();
        MapOfLists<Chromosome, Feature> features = MapOfLists.createEmpty();
        for (Sequence seq : seqs) {
            // Each sequence becomes its own chromosome, so the circular check uses the chromosome
            // built from that sequence.
            Chromosome chr = Chromosome.fromSequence(seq);
            for (Feature f : seq.getFeatures()) {
                String id = getFeatureId(f);
                if (!Null.isEmpty(id))
                    ids.add(id);

                if (spansCircularChromosome(chr, f))
                    features.add(chr, f);
            }
        }

        IdAllocator allocator = new IdAllocator(ids);
        return new IndexedRecords(allocator, features);
    }

    /**
     * Must use the same routing as toRecords, so the IDs placed in the allocator are the ones the
     * resolvers later read.
     */
    private static String getFeatureId(Feature feature) {
        if (isTranscriptFeature(feature))
            return transcriptResolver.getId(feature);
        else
            return parentResolver.getId(feature);
    }

    public static FeatureTrack toFeatureTrack(StatisticalComparisonTrack track) {
        FeatureTrackBuilder builder = FactoryManager.getInstance().getTrackFactory()
                .createFeatureTrackBuilder(track.getName(), track.getGenome());
        // Transcript-level views produce mRNA features; any other view produces genes.
        String type = track.getView().equals(ExpressionView.View.TRANCRIPT_LEVEL.toString()) ? FeatureTypes.MRNA : FeatureTypes.GENE;
        for (Chromosome chr: track.getGenome()) {
            FeatureTrackletBuilder t = FactoryManager.getInstance().getTrackFactory()
                    .createFeatureTrackletBuilder(chr, type);
            TrackCursor c = track.getTracklet(chr).getCursor();
            while(c.hasNext()) {
                StatisticalComparisonTrackItem item = (StatisticalComparisonTrackItem) c.next().get();
                // Each item becomes a feature with the six statistics as numeric annotations,
                // followed by copies of every annotation value the item carries.
                Feature feature = new Feature(item.getName(), item.getRegion(), type);
                addStatistic(feature, "pvalue", item.getPValue());
                addStatistic(feature, "bonferroni_pvalue", item.getBonferroniCorrectedPValue());
                addStatistic(feature, "fdr_pvalue", item.getFDRCorrectedPValue());
                addStatistic(feature, "max_group_means", item.getMaxGroupMeans());
                addStatistic(feature, "fold_change", item.getFoldChange());
                addStatistic(feature, "log2_fold_change", item.getLog2FoldChange());
                for (Object annotation : item.getAnnotationKeys()) {
                    Object[] annotationValues = item.getAnnotation(annotation);
                    for (Object annotationValue : annotationValues) {
                        feature.addAnnotation(annotation, annotationValue);
                    }
                }
                t.add(feature);
            }
            // A tracklet is finished and added for every chromosome, including chromosomes with no
            // items, before the whole track is finished.
            builder.add(t.finish());
        }
        return builder.finish();
    }

    private static void addStatistic(Feature feature, String key, double value){
        feature.addAnnotation(key, value);
    }

}
