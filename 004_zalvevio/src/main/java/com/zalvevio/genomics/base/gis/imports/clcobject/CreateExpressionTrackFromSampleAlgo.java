/*
 * Builds one expression track per experimental sample by matching the gene features of a chosen
 * gene track to the sample's rows by name. calculate expands the inputs into samples and loads the
 * gene track, then builds each sample's track in turn and posts it as soon as it is done. For one
 * sample, a map from probe id to row index is built first. Then every chromosome's gene tracklet
 * is walked, and each gene found in that map becomes an expression feature that carries every
 * column value from its row. Progress is split evenly over samples, then over chromosomes, then
 * 80/20 between collecting features and building the tracklet.
 */
package com.zalvevio.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionFeature;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.CustomColumnEnum;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.ExpressionArray;
import com.zalvevio.api.main.base.data.experiment.RnaSeqSample;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.TagBasedRnaSeqSample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
* Algo to create an Expression Track from a sample.
*/
public final class CreateExpressionTrackFromSampleAlgo extends Algo {

    /**
     * Sample types listed as supported: RNA-seq, tag-based RNA-seq and expression array samples.
     */
    public static final List<Class<?>> SUPPORTED_SAMPLE_CLASSES = Arrays.asList(
        RnaSeqSample.class,
        TagBasedRnaSeqSample.class,
        ExpressionArray.class);

    /**
     * Spec that loadGeneTrack checks the chosen track against: the track must be a feature track
     * of gene type.
     */
    public static final TrackSpec GENE_TRACK_SPEC = new TypeTrackSpec("Select gene track", FeatureTrackType.GENE);


    public CreateExpressionTrackFromSampleAlgo(final ApplicationContext ctx) {
        super(ctx);
    }


    @Override
    public String getName() {
        return "Create Expression Track From Sample";
    }

    @Override
    public boolean isSuspendable() {
        return true;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(final AlgoParameters params) {
        // The same parameter type is built again in loadGeneTrack to read the gene track key.
        return new CreateTrackFromExperimentalSampleParameters(params);
    }

    @Override
    public void calculate(final OutputHandler handler, final CallableExecutor exec)
        throws AlgoException, InterruptedException {

        // Samples are gathered and the gene track checked before any output, so a missing or
        // unsuitable gene track fails with AlgoException before any track is posted.
        List<ExperimentalSample> samples = collectSamples();
        FeatureTrack geneTrack = loadGeneTrack();
        for (ExperimentalSample sample : samples) {
            // Each sample gets an equal share of the activity, so four samples get 0.25 each; with
            // no samples the loop never runs.
            handler.postOutputObjects(
                CreateList.of(
                    createExpressionTrack(
                        sample,
                        geneTrack,
                        getActivity().getChildActivity(1.0 / samples.size()))),
                this);
        }
    }

    private ExpressionTrack createExpressionTrack(
        final ExperimentalSample sample,
        final FeatureTrack geneTrack,
        final Activity act)
        throws AlgoException, InterruptedException {

        // Maps each probe id to its zero-based row; for a duplicate id the later row wins, so ids
        // A, B, A give A to 2 and B to 1.
        Map<String, Integer> rowMap = new HashMap<String, Integer>();
        Column geneKeys = sample.getSampleColumn(SampleColumnEnum.PROBE_ID);
        int idx = 0;
        for (Iterator<String> keyI = geneKeys.getMovableObjectIterator(); keyI.hasNext(); ) {
            String key = keyI.next();
            rowMap.put(key, idx++);
        }

        // The output covers the gene track's genome and is named from the sample name tagged with
        // "Expression".
        Genome g = geneTrack.getGenome();
        ExpressionTrackBuilder b = FactoryManager
            .getInstance()
            .getTrackFactory()
            .createExpressionTrackBuilder(
                AlgoOutputNamingTools.createTaggedName(sample.getName(), "Expression"),
                g,
                ExpressionView.View.DEFAULT);
        // cleanup runs in finally, so the builder is released whether finish returns or a tracklet
        // step throws or is interrupted.
        try {
            // Each chromosome gets 1/g.size() of this sample's activity, whether or not it holds
            // any matching genes.
            for (Chromosome c : g) {
                b.add(
                    createExpressionTracklet(
                        sample,
                        rowMap,
                        geneTrack.getTracklet(c),
                        act.getChildActivity(1.0 / g.size())));
            }
            return b.finish();
        }
        finally {
            b.cleanup();
        }
    }


    private ExpressionTracklet createExpressionTracklet(
        final ExperimentalSample sample,
        final Map<String, Integer> rowMap,
        final FeatureTracklet geneTracklet,
        final Activity act)
        throws AlgoException, InterruptedException {

        TrackFactory fac = FactoryManager.getInstance().getTrackFactory();
        // The features are gathered into a list first, so their count can be passed to the factory
        // with the iterator; collecting takes 0.8 of the activity and tracklet creation takes 0.2.
        List<Feature> geneFeatures = collectFeatures(sample, rowMap, geneTracklet, act.getChildActivity(0.8));
        return fac.createExpressionTracklet(
            geneTracklet.getChromosome(),
            geneFeatures.iterator(),
            geneFeatures.size(),
            act.getChildActivity(0.2));
    }


    private List<Feature> collectFeatures(
        final ExperimentalSample sample,
        final Map<String, Integer> rowMap,
        final FeatureTracklet geneTracklet,
        final Activity act)
        throws InterruptedException {

         List<Feature> ret = new ArrayList<Feature>();
         int idx = 0;
         // The count may be null when the tracklet does not know it; progress is then not set, but
         // checkStop is still called for every feature.
         Integer size = geneTracklet.getFeatureCountIfKnown();
         TrackCursor cursor = geneTracklet.getCursor();
         while (cursor.hasNext()) {
            act.checkStop();
            if (size != null) {
                act.setProgress(1.0 * idx / size);
            }
            Feature gene = (Feature) cursor.next().get();

            // Genes are matched to rows by feature name against the probe ids; genes without a row
            // are dropped, but idx still advances so progress counts every feature.
            Integer row = rowMap.get(gene.getName());
            if (row != null) {
                Feature annotatedFeature = ExpressionFeature.createFeature(gene);
                // For each standard column, a fresh iterator is moved to the gene's row and the
                // value there is added as an annotation under the column's id.
                for (Map.Entry<SampleColumnEnum<?>, Column<?>> e : sample.getSampleColumns().entrySet()) {
                    SampleColumnEnum key = e.getKey();
                    Column col = e.getValue();
                    MovableObjectIterator mi = col.getMovableObjectIterator();
                    mi.moveTo(Integer.valueOf(row));
                    annotatedFeature.addAnnotation(key.getId(), mi.next());
                }
                // Custom columns are copied the same way after the standard ones, keyed by their
                // own ids.
                for (Map.Entry<CustomColumnEnum<?>, Column<?>> e : sample.getCustomColumns().entrySet()) {
                    CustomColumnEnum key = e.getKey();
                    Column col = e.getValue();
                    MovableObjectIterator mi = col.getMovableObjectIterator();
                    mi.moveTo(Integer.valueOf(row));
                    annotatedFeature.addAnnotation(key.getId(), mi.next());
                }
                ret.add(annotatedFeature);
            }
            ++idx;
        }

        return ret;
    }


    private FeatureTrack loadGeneTrack() throws AlgoException {

        // The gene key parameter is resolved to an object through the application context and used
        // as the gene track.
        FeatureTrack geneTrack = (FeatureTrack)
            new CreateTrackFromExperimentalSampleParameters(getParameters())
                .geneKey
                .getClcObject(getApplicationContext());

        // A track that does not satisfy the gene spec stops the run with AlgoException.
        if (!GENE_TRACK_SPEC.isSatisfied(geneTrack)) {
            throw new AlgoException("Cannot run without a gene track");
        }
        return geneTrack;
    }

    private List<ExperimentalSample> collectSamples() {
        List<ExperimentalSample> ret = new ArrayList<ExperimentalSample>();
        // An input that is not a sample is cast to Experiment and all its samples are added, so an
        // experiment with three samples gives three entries, in input order.
        for (ClcObject obj : getInputObjectsIteratorProvider()) {
            if (obj instanceof ExperimentalSample) {
                ret.add((ExperimentalSample) obj);
            }
            else {
                Experiment exp = (Experiment) obj;
                ret.addAll(exp.getSamples());
            }
        }
        return ret;
    }

    public HistoryEntry createHistoryEntry(final AlgoLog log) {
        // The history entry is built by the shared tool, which also records the objects this run
        // refers to.
        return AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(log, this);
    }

    @Override
    public String getClassKey() {
        return "CreateTrackFromExperimentalSampleAlgo";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }
}
