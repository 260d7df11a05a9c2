/*
 * Reads GFF or GTF annotations through GffTools.getFeatures and keeps the import result for later
 * lookups. Sequence names and feature names, types and annotations are returned after decoding
 * with GffTools.decodeString. Callers must call read before getFeatures, getErrors or
 * getSkippedFeatures. cleanup releases the stored result once the caller is done.
 */
package com.zalvevio.progene.base.algo.annotate.gff;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.GffTools;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class GffGtfFileReader implements AnnotationFileReader, Cleanupable {

    private final GffTools.SequenceLengthProvider lengthProvider;
    private final GffTools.FeatureInfoProvider featureInfoProvider;
    /**
     * Null until read completes. getChromosomes and getNumberOfChromosomes return empty values
     * while it is null.
     */
    private GffTools.GffImportResult results = null;

    public GffGtfFileReader(GffTools.SequenceLengthProvider lengthProvider, GffTools.FeatureInfoProvider featureInfoProvider) {
        this.lengthProvider = lengthProvider;
        this.featureInfoProvider = featureInfoProvider;
    }


    public void read(File annotationFile, Filter<String> sequenceNameFilter, Activity activity)
            throws IOException, ParseException, InterruptedException {


        // A second read replaces the earlier result without cleaning it up.
        results = GffTools.getFeatures(annotationFile, activity, sequenceNameFilter, featureInfoProvider, lengthProvider);

    }

    public List<GffTools.Error> getErrors() {
        return results.getErrors();
    }

    public MapOfCounts<String> getSkippedFeatures() {
        return results.getSkippedFeatures();
    }

    public void cleanup() {
        if (results != null) {
            results.cleanup();
        }
    }


    public List<Feature> getFeatures(String chromosome) {
        // Stored chromosome names are compared after decoding, which needs a linear scan over all
        // of them. Null is returned when no decoded name matches.
        for (String resultsChromosome : results.getChromosomes()) {
            if (GffTools.decodeString(resultsChromosome).equals(chromosome)) {
                return gff3DecodedFeatures(results.getFeatures(resultsChromosome));
            }
        }

        return null;
    }

    public Set<String> getChromosomes() {
        if (results != null) {
            return results.getChromosomes();
        }
        return Collections.emptySet();
    }

    @Override
    public int getNumberOfChromosomes() {
        if (results != null) {
            return results.numberOfChromosome();
        }
        return 0;
    }

    private List<Feature> gff3DecodedFeatures(List<Feature> features) {
        List<Feature> output = new ArrayList<Feature>();
        for (Feature feature : features) {
            // Builds a new feature with the same region and a decoded name and type, so the stored
            // features are left unchanged.
            Feature outputFeature = new Feature(GffTools.decodeString(feature.getName()), feature.getRegion(), GffTools.decodeString(feature.getType()));
            for (ClcKeyValue annotation : IteratorTools.foreach(feature.getAnnotationIterator())) {
                outputFeature.addAnnotation(decodeStringLike(annotation.getKey()), decodeStringLike(annotation.getValue()));
            }
            output.add(outputFeature);
        }
        return output;
    }

    private Object decodeStringLike(Object in) {
        if (in == null) {
            return null;
        }

        // Numbers pass through unchanged. Any other non-null value is decoded from its toString
        // form.
        if (in instanceof Number) {
            return in;
        }
        return GffTools.decodeString(in.toString());


    }


}
