/*
 * Builds a gene-level CNV track by intersecting every gene with the CNV features that overlap it,
 * chromosome by chromosome. Each overlap becomes a new feature named after the gene, clipped to
 * the gene's bounds, typed like the CNV, and carrying the gene's annotations followed by the CNV's
 * annotations. While scanning, each gene touched by a Loss or Gain CNV is counted once per kind in
 * the supplied helper. The result shares the CNV track's genome and track type.
 */
package com.zalvevio.plugins.cnvdetection.tools;

import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.SynchronousExecutor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.plugins.cnvdetection.algo.report.GenesAffectedByCnvsHelper;

import java.util.Iterator;

public class CnvTrackTools {

    private static final String GAIN = "Gain";
    private static final String LOSS = "Loss";

    /**
     * Names the result by retagging the CNV track's name with trackName. It propagates
     * InterruptedException from the per-gene data queries.
     */
    public static FeatureTrack createGeneIntersectionTrack(FeatureTrack cnvTrack, FeatureTrack geneTrack, String trackName, GenesAffectedByCnvsHelper genesAffectedByCnvsHelper, Activity activity) throws InterruptedException {
        FeatureTrackBuilder ftb;
        TrackFactory tf = FactoryManager.getInstance().getTrackFactory();{
            ftb = tf.createFeatureTrackBuilder(AlgoOutputNamingTools.createRetaggedName(cnvTrack.getName(), trackName), cnvTrack.getGenome());
            // Walks the CNV track's chromosomes and reads the gene tracklet of the same
            // chromosome, so both tracks must cover these chromosomes.
            for(Chromosome chr : cnvTrack.getGenome()){
                FeatureTracklet cnvTracklet = cnvTrack.getTracklet(chr);
                FeatureTrackletBuilder ftlb = tf.createFeatureTrackletBuilder(chr);
                TrackCursor<Feature> cursor = geneTrack.getTracklet(chr).getCursor();
                while (cursor.hasNext()) {
                    Feature gene = cursor.next().get();
                    Region geneRegion = gene.getRegion();
                    int geneRegionMin = geneRegion.getFirstPos().getMin();
                    int geneRegionMax = geneRegion.getLastPos().getMax();
                    boolean geneDeleted = false;
                    boolean geneAmplified = false;
                    // A fresh session is opened for each gene, at single-position granularity, to
                    // fetch only the CNVs within the gene's span.
                    TrackSession<?> session = cnvTracklet.createTrackSession(SynchronousExecutor.INSTANCE, Granularity.ONE);
                    Iterator<Feature> cnvIterator = (Iterator)session.getData(geneRegionMin, geneRegionMax, activity);
                    while (cnvIterator.hasNext()) {
                        Feature cnvFeature = cnvIterator.next();
                        Region cnvRegion = cnvFeature.getRegion();
                        int cnvRegionMin = cnvRegion.getFirstPos().getMin();
                        int cnvRegionMax = cnvRegion.getLastPos().getMax();
                        int newCnvRegionMin = cnvRegionMin;
                        int newCnvRegionMax = cnvRegionMax;
                        // Clips the CNV to the gene. For example, a CNV spanning 100–500 and a
                        // gene spanning 300–800 give 300–500.
                        if (cnvRegionMin < geneRegionMin) {
                            newCnvRegionMin = geneRegionMin;
                        }
                        if (cnvRegionMax > geneRegionMax) {
                            newCnvRegionMax = geneRegionMax;
                        }
                        // The strand comes from the gene, not the CNV.
                        Region region = new Region(newCnvRegionMin, newCnvRegionMax, gene.getRegion().getStrand());
                        Feature newFeature = new Feature(gene.getName(), region);
                        newFeature.setType(cnvFeature.getType());
                        newFeature.setName(gene.getName());
                        // Region length is the clipped size. The full CNV length is added
                        // separately in addCnvAnnotations.
                        newFeature.addAnnotation("Region length", newFeature.getRegion().getSize());
                        Iterator<ClcKeyValue>iter = gene.getAnnotationIterator();
                        while(iter.hasNext()){
                            ClcKeyValue keyVal = iter.next();
                            newFeature.addAnnotation(keyVal.getKey(), keyVal.getValue());
                        }
                        // CNV annotations are appended after the gene's own annotations.
                        addCnvAnnotations(newFeature, cnvFeature);
                        Feature clonedAndClippedFeature = newFeature;
                        ftlb.add(clonedAndClippedFeature);
                        // The flags only mark whether a gene was hit, so several Loss CNVs count
                        // the gene once, while a gene hit by both a Loss and a Gain counts in both
                        // totals.
                        Object consequence = cnvFeature.getFirstAnnotation("Consequence");
                        if (consequence instanceof String) {
                            String stringConsequence = (String)consequence;
                            if (stringConsequence.equals("Loss")) {
                                geneDeleted = true;
                            } else if (stringConsequence.equals("Gain")) {
                                geneAmplified = true;
                            }
                        }
                    }
                    if (geneDeleted) {
                        genesAffectedByCnvsHelper.addGeneAffectedByDeletion();
                    }
                    if (geneAmplified) {
                        genesAffectedByCnvsHelper.addGeneAffectedByAmplification();
                    }
                }
                // One tracklet is finished for every chromosome, even when it holds no features.
                ftb.add(ftlb.finish());
            }
        }
        // The result takes the CNV track's type, so it behaves like a CNV track.
        FeatureTrack resultTrack = ftb.finish((FeatureTrackType) cnvTrack.getTrackType());
        return resultTrack;
    }

    /**
     * Records the unclipped CNV region and its length, then copies each listed CNV annotation that
     * is present.
     */
    private static void addCnvAnnotations(Feature f, Feature cnvFeature) {
        f.addAnnotation("CNV region", cnvFeature.getRegion().toUserString());
        f.addAnnotation("CNV region length", cnvFeature.getRegion().getSize());
        annotateIfNotNullAnnotation(f, cnvFeature, "Consequence");
        annotateIfNotNullAnnotation(f, cnvFeature, "Fold-change (adjusted)");
        annotateIfNotNullAnnotation(f, cnvFeature, "Confidence");
        annotateIfNotNullAnnotation(f, cnvFeature, "p-value");
        annotateIfNotNullAnnotation(f, cnvFeature, "FDR-corrected P-value");
        annotateIfNotNullAnnotation(f, cnvFeature, "Number of targets");
        annotateIfNotNullAnnotation(f, cnvFeature, "Comments");
        annotateIfNotNullAnnotation(f, cnvFeature, "Targets");
    }

    /**
     * Presence is judged by the first value, and then every value of that key is copied, so
     * multi-valued annotations keep all their entries.
     */
    private static void annotateIfNotNullAnnotation(Feature f, Feature cnvFeature, String annotation) {
        if (cnvFeature.getFirstAnnotation(annotation) != null) {
            Object[] annotations = cnvFeature.getAnnotation(annotation);
            for (Object a : annotations) {
                f.addAnnotation(annotation, a);
            }
        }
    }

}
