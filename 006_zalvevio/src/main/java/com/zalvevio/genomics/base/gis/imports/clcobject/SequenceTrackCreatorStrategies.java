/*
 * Supplies track-creation strategies that read Sequence objects. One strategy copies the residues
 * into a DNA symbol track. The other, made per feature type, copies that type's annotations into a
 * feature track. Each strategy makes one tracklet per chromosome from its input sequence, names
 * the track builder, and labels or post-processes the finished track.
 */
package com.zalvevio.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.genomics.base.algo.readmapping.indexcache.ReferenceHashAnnotator;
import com.zalvevio.api.genomics.base.gis.imports.clcobject.TrackCreatorStrategy;

import java.util.Collections;

/**
 * Aux. class that allows objects of {@link Sequence} to be translated into {@link Track}s.
 *
 */
final class SequenceTrackCreatorStrategies {

    private static final TrackFactory TRACK_FACTORY = FactoryManager.getInstance().getTrackFactory();

    private SequenceTrackCreatorStrategies() {
    }

    /**
     * This strategy is shared and stateless. Its description, workload and tracklet methods
     * require the input to be a Sequence.
     */
    final static TrackCreatorStrategy SYMBOLS = new TrackCreatorStrategy() {
        public String getId() {
            return "symbols";
        }

        public String getActivityDescription(AlgoParameters parameters, ClcObject input) {
            // %,d groups digits, so a length of 1234567 prints as "1,234,567bp" under a locale
            // that uses comma separators.
            return String.format("Extracting %,dbp from %s", ((Sequence) input).getLength(), input.getName());
        }

        public long getWorkload(ClcObject input) {
            // The workload is two units per base.
            return 2 * ((Sequence) input).getLength();
        }

        public Tracklet<?> createTracklet(AlgoParameters parameters, Chromosome chromosome, ClcObject input, Activity activity) throws InterruptedException {
            // Symbols are read through the DNA alphabet, the same alphabet that createTrackBuilder
            // gives to the symbol track builder.
            return TRACK_FACTORY.createSymbolTracklet(chromosome, ((Sequence) input).getSymbolIterator(), AlphabetTools.getDnaAlphabet(), activity);
        }

        public TrackBuilder<?, ?, ?> createTrackBuilder(AlgoParameters parameters, Genome genome) {
            // Every symbol track built by this strategy is named "Genome".
            return TRACK_FACTORY.createSymbolTrackBuilder("Genome", genome, AlphabetTools.getDnaAlphabet());
        }

        public Track<?> finishTrack(AlgoParameters parameters, TrackBuilder<?, ?, ?> trackBuilder) {
            SymbolTrack track = (SymbolTrack) ((SymbolTrackBuilder) trackBuilder).finish();
            try {
                // The finished track is annotated with a reference hash. NullActivity means this
                // step reports no progress. An InterruptedException is ignored, so the track is
                // still returned.
                ReferenceHashAnnotator.annotate(track, NullActivity.INSTANCE);
            } catch (InterruptedException ignore) {
            }
            return track;
        }

        public String getFinishTrackActivityDescription(AlgoParameters parameters, TrackBuilder<?, ?, ?> builder) {
            // This text describes the reference-hash annotation step that finishTrack runs.
            return "Precomputing reference index hash";
        }
    };


    /**
     * Builds a new strategy for one feature type. That type drives the id (e.g. "annotations
     * gene"), the feature count, the iterator and the track name.
     */
    final static TrackCreatorStrategy getAnnotationStrategy(final String featureType) {
        return new TrackCreatorStrategy() {
            public String getId() {
                return "annotations " + featureType;
            }

            public String getActivityDescription(AlgoParameters parameters, ClcObject input) {
                return String.format("Extracting %,d %s annotations from %s", ((Sequence) input).getFeatureCount(featureType), featureType, input.getName());
            }

            public long getWorkload(ClcObject input) {
                // The workload is 2000 units per feature of this type, so 50 features give 100,000
                // and a sequence with none gives zero.
                return 2000L * ((Sequence) input).getFeatureCount(featureType);
            }

            public Tracklet<?> createTracklet(AlgoParameters parameters, Chromosome chromosome, ClcObject input, Activity activity) throws InterruptedException {
                Sequence seq = (Sequence) input;
                // The feature count for this type is passed alongside the iterator over the same
                // type.
                return TRACK_FACTORY.createFeatureTracklet(chromosome, seq.getFeatureIterator(featureType), seq.getFeatureCount(featureType), activity);
            }

            public TrackBuilder<?, ?, ?> createTrackBuilder(AlgoParameters parameters, Genome genome) {
                return TRACK_FACTORY.createFeatureTrackBuilder(featureType, genome);
            }

            public Track<?> finishTrack(AlgoParameters parameters, TrackBuilder<?, ?, ?> trackBuilder) {
                // The feature track is finished with a single-element set holding only this
                // feature type.
                FeatureTrack track = ((FeatureTrackBuilder) trackBuilder).finish(Collections.singleton(featureType));
                track.startNoUndoBlock();
                // Labels the track, e.g. "gene annotation" for type "gene". The write sits between
                // paired no-undo calls.
                track.setTrackProperty("item name", featureType + " annotation");
                track.endNoUndoBlock();
                return track;
            }
        };
    }

}
