/*
 * Builds a statistical comparison track: tracklets are collected through the inherited builder,
 * while non-track items and factor data are kept here until the track is finished. The track can
 * be finished as is, or with multiple-testing correction. Correction gathers p-values from every
 * track item, chromosome by chromosome, then from the non-track items, into one array. It computes
 * FDR and Bonferroni values from that array and rebuilds a new track whose items get the corrected
 * values by position. Extraction and rebuilding must walk items in the same order, and afterwards
 * the builder's track field points to the rebuilt track.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonNonTrackItemBuilderImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonNonTrackItemImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackFactory;
import com.zalvevio.api.clc.math.basicstats.PValueCorrector;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparisonTrackItemFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonNonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

public class StatisticalComparisonTrackBuilderImpl
        extends AbstractTrackBuilder<StatisticalComparisonTrackItem, StatisticalComparisonTrack, StatisticalComparisonTracklet>
        implements StatisticalComparisonTrackBuilder {

    /**
     * Held until finish() attaches them to the track; when p-values are gathered they come after
     * all track items, so their corrected values are read from the tail of the arrays.
     */
    private final List<StatisticalComparisonNonTrackItemImpl> nonTrackItems = new ArrayList<>();
    private String factor;
    private Pair<String,String> pairwiseFactorValues;

    /**
     * Package-private, so callers outside this package obtain a builder through the factory in
     * this package.
     */
    StatisticalComparisonTrackBuilderImpl(String name, Genome genome, ExpressionView.View view) {
        super(name, new StatisticalComparisonTrackImpl(genome, view));
    }

    @Override
    public StatisticalComparisonTrackBuilder addNonTrackItem(StatisticalComparisonNonTrackItem item) {
        // The cast requires the implementation type; any other implementation of the interface
        // fails here with a ClassCastException.
        nonTrackItems.add((StatisticalComparisonNonTrackItemImpl) item);
        return this;
    }

    @Override
    public StatisticalComparisonTrackBuilder factor(String factor) {
        this.factor = factor;
        return this;
    }

    @Override
    public StatisticalComparisonTrackBuilder pairwiseFactorValues(String left, String right) {
        if( left == null || right == null ){
            throw new IllegalArgumentException("It is not permitted to set null pair values ("+left+" and then "+right+")");
        }
        this.pairwiseFactorValues = Pair.of(left, right);
        return this;
    }

    public void setFactor(String factor) {
        this.factor = factor;
    }

    public void setPairwiseFactorValues( Pair<String,String> pairwiseFactorValues) {
        this.pairwiseFactorValues = pairwiseFactorValues;
    }

    /**
     * Both public finish paths call this first, so the inherited track is complete and carries its
     * non-track items and factor data before any p-values are read from it.
     */
    private StatisticalComparisonTrack finish() {
        super.finish(StatisticalComparisonTrackType.INSTANCE);
        // With an empty list, setNonTrackItems is not called at all.
        if ( nonTrackItems.size() > 0 ) {
            StatisticalComparisonTrackImpl trackImpl = (StatisticalComparisonTrackImpl) track;
            trackImpl.setNonTrackItems(nonTrackItems);
        }
        populateFactors((StatisticalComparisonTrack) track);
        return (StatisticalComparisonTrack) track;
    }

    /**
     * A null factor or pair leaves the track's value unset rather than overwriting it with null.
     */
    private void populateFactors( StatisticalComparisonTrack track) {
        StatisticalComparisonTrackImpl impl = (StatisticalComparisonTrackImpl) track;
        if( factor != null ){
            impl.setFactor(factor);
        }
        if( pairwiseFactorValues != null ){
            impl.setPairwiseFactorValues(pairwiseFactorValues);
        }
    }

    @Override
    public StatisticalComparisonTrack finishWithoutPvalueCorrection() {
        return finish();
    }


    @Override
    public StatisticalComparisonTrack finishWithPValueCorrection(double targetFdr, Map<StatisticalComparisonItem, Double> itemToIndependentFilteringValue, Activity activity) throws InterruptedException {
        finish();
        List<Chromosome> chromosomes = new ArrayList<>(((StatisticalComparisonTrack) track).getGenome().getChromosomes());
        List<Double> independentFilteringList = extractValuesInIterationOrder(chromosomes, itemToIndependentFilteringValue::get);
        double[] independentStatistic = independentFilteringList.stream().mapToDouble(d -> d).toArray();
        return finishWithPValueCorrection(x -> PValueCorrector.getFdrValuesFilteredByIndependentStatistic(targetFdr, x, independentStatistic), activity);
    }


    @Override
    public StatisticalComparisonTrack finishWithPValueCorrection(Activity activity) throws InterruptedException {
        finish();
        return finishWithPValueCorrection(PValueCorrector::getFdrValues, activity);
    }

    /**
     * The old track is registered with the TemporaryObjectManager, so disposeAll in the finally
     * block releases it on success or failure. The new builder is registered for cleanup only
     * until it has finished, then deregistered so that its finished track survives disposeAll.
     */
    private StatisticalComparisonTrack finishWithPValueCorrection(UnaryOperator<double[]> fdrCorrection, Activity activity) throws InterruptedException {
        TemporaryObjectManager tom = new TemporaryObjectManager();
        StatisticalComparisonTrack newTrack;
        StatisticalComparisonTrack oldTrack = (StatisticalComparisonTrack) track;
        tom.registerClcObject(oldTrack);
        try {
            activity.checkStop();
            activity.setProgress(0.1);

            List<Chromosome> chromosomes = new ArrayList<>(oldTrack.getGenome().getChromosomes());
            // This order fixes the index of each item in the p-value, FDR and Bonferroni arrays.
            List<Double> pValueList = extractValuesInIterationOrder(chromosomes, StatisticalComparisonItem::getPValue);

            activity.checkStop();
            activity.setProgress(0.5);

            double[] pValues = new double[pValueList.size()];
            for (int i = 0; i < pValues.length; i++) {
                pValues[i] = pValueList.get(i);
            }
            // The FDR function receives the whole array at once, while Bonferroni is always
            // computed from the raw p-values.
            double[] fdrCorrected = fdrCorrection.apply(pValues);
            double[] bonferroniCorrected = PValueCorrector.getBonferroniValues(pValues);
            activity.checkStop();
            activity.setProgress(0.6);
            // make new track
            StatisticalComparisonTrackBuilderImpl builder = new StatisticalComparisonTrackBuilderImpl(oldTrack.getName(), oldTrack.getGenome(), ExpressionView.View.valueOfName(((StatisticalComparisonTrack) track).getView()));
            tom.registerCleanupable(builder);

            // One running index spans all chromosomes and then the non-track items; with 3 items
            // on the first chromosome, 2 on the second and 1 non-track item, they get indices 0-2,
            // 3-4 and 5.
            int i = 0;
            StatisticalComparisonTrackFactory trackFactory = StatisticalComparisonTrackFactory.INSTANCE;
            // iterate over all oldTrack items
            for (Chromosome c : chromosomes) {
                StatisticalComparisonTracklet tracklet = oldTrack.getTracklet(c);
                Integer featureCount = tracklet.getFeatureCountIfKnown();
                // Uses 1000 as the initial capacity when the tracklet does not know its feature
                // count.
                List<StatisticalComparisonTrackItem> features = new ArrayList<>(featureCount != null ? featureCount : 1000);
                TrackCursor<StatisticalComparisonTrackItem> cursor = tracklet.getCursor();
                while (cursor.hasNext()) {
                    StatisticalComparisonTrackItem f = cursor.next().get();
                    StatisticalComparisonTrackItem newItem = StatisticalComparisonTrackItemFactory.getInstance().createBuilder(f)
                            .withFdrCorrectedPValue(fdrCorrected[i])
                            .withBonferroniCorrectedPValue(bonferroniCorrected[i]).finish();
                    features.add(newItem);
                    i++;
                }
                // NullActivity keeps tracklet creation from reporting progress or stop requests
                // through the caller's activity.
                StatisticalComparisonTracklet newTracklet = trackFactory.createStatisticalComparisonTracklet(c, features.iterator(), features.size(), NullActivity.INSTANCE);
                builder.add(newTracklet);
            }
            // Also do non-trackitems.
            List<? extends StatisticalComparisonNonTrackItem> oldNonTrackItems = oldTrack.getNonTrackItems();
            // Non-track items are matched by position, in the order they were appended during
            // extraction.
            if ( nonTrackItems.size() > 0) {
                for (int j = 0; j < nonTrackItems.size(); j++) {
                    StatisticalComparisonNonTrackItem oldNonTrackItem = oldNonTrackItems.get(j);
                    StatisticalComparisonNonTrackItemImpl newNonTrackItem = StatisticalComparisonNonTrackItemBuilderImpl.buildFrom(oldNonTrackItem)
                        .withFdrCorrectedPValue(fdrCorrected[i]).withBonferroniCorrectedPValue(bonferroniCorrected[i]).finish();
                    builder.addNonTrackItem(newNonTrackItem);
                    i++;
                }
            }
            activity.checkStop();
            activity.setProgress(0.95);
            // The old track is disposed before the new one is finished.
            tom.disposeClcObject(oldTrack);
            newTrack = builder.finishWithoutPvalueCorrection();
            tom.deregisterCleanupable(builder);
            activity.setProgress(1.0);
            // The fresh builder holds no factor data, so it is copied onto the rebuilt track here.
            populateFactors(newTrack);
        } finally {
            tom.disposeAll();
        }
        // Later reads of this builder's track see the corrected track.
        this.track = newTrack;
        return newTrack;
    }

    /**
     * Walks the given chromosomes in order, each tracklet's cursor from start to end, then this
     * builder's non-track items. A null value throws IllegalStateException naming the item, so
     * every item must yield a value.
     */
    private List<Double> extractValuesInIterationOrder(List<Chromosome> chromosomes, Function<StatisticalComparisonItem,Double> valueFinder) {
        List<Double> pValueList = new ArrayList<>();
        for(Chromosome c : chromosomes) {
            StatisticalComparisonTracklet tracklet= ((StatisticalComparisonTrack)track).getTracklet(c);
            TrackCursor<StatisticalComparisonTrackItem> cursor = tracklet.getCursor();
            while( cursor.hasNext() ){
                StatisticalComparisonTrackItem item = cursor.next().get();
                Double value = valueFinder.apply(item);
                if( value == null ) {
                    throw new IllegalStateException("Could not find value for "+item.getName());
                }
                pValueList.add(value);
            }
        }
        if ( nonTrackItems.size() > 0) {
            for( StatisticalComparisonNonTrackItem item : nonTrackItems ){
                Double value = valueFinder.apply(item);
                if( value == null ) {
                    throw new IllegalStateException("Could not find value for "+item.getName());
                }
                pValueList.add(value);
            }
        }
        return pValueList;
    }
}
