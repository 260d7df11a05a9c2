/*
 * Keeps one chromosome's graphlets as features in a FeatureContainer, turning each graphlet into a
 * feature named after its registered class and carrying its registered field values as
 * annotations, and turning features back into graphlets on read. initGraphlets fills the
 * checked-out container from an iterator while reporting progress, then checks the container back
 * in. createObjectInner builds a copy by mapping every stored feature back to a graphlet and
 * feeding the graphlets through initGraphlets of the new tracklet. Java serialization goes through
 * a GraphletFeatureContainerTrackletValue, and RESOLVABLE supplies the empty tracklet that
 * restoreState fills.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.GraphletRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.ContainerFeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.GraphletFeatureContainerTrackletValue;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.datatypes.bioinformatics.gis.track.GraphletClassRegistry.GraphletClassInfo;

import java.io.ObjectStreamException;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;

public final class GraphletFeatureContainerTracklet extends AbstractLazyTracklet<FeatureContainer, Graphlet> implements GraphletTracklet, Replaceable {

    private static final long serialVersionUID = 1L;

    /**
     * The cast runs when the class is initialised, so a GraphletRegistry.INSTANCE of any other
     * type fails there. The registry links graphlet classes and feature names to the
     * GraphletClassInfo that both conversion methods use.
     */
    private static GraphletClassRegistry registry = (GraphletClassRegistry) GraphletRegistry.INSTANCE;

    /**
     * Pairs the value class with a factory for an empty tracklet built through the private
     * constructor. The empty tracklet only gets its state when restoreState is called with a
     * GraphletFeatureContainerTrackletValue.
     */
    public static final Resolvable RESOLVABLE = new Resolvable() {
        @Override
        public Replaceable getReplaceable() {
            return new GraphletFeatureContainerTracklet();
        }

        @Override
        public Class<?> getValueObjectClass() {
            return GraphletFeatureContainerTrackletValue.class;
        }
    };

    GraphletFeatureContainerTracklet(Chromosome chr) {
        super(chr);
    }

    private GraphletFeatureContainerTracklet() {
        // Needed for deserialization
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.GraphletFeatureContainerTracklet";
    }

    /**
     * Copies the base fields, then goes over the current container, rebuilding each feature as a
     * graphlet that initGraphlets serialises again into the new tracklet's container. The feature
     * count is passed in, so progress there is the share of graphlets added so far.
     */
    @Override
    protected GraphletFeatureContainerTracklet createObjectInner(Activity problemReporter) throws InterruptedException {
        GraphletFeatureContainerTracklet result = new GraphletFeatureContainerTracklet();
        super.copyFields(result);
        FeatureContainer currentFeatureContainer = checkOutData();
        result.initGraphlets(IteratorTools.getMappedIterator(currentFeatureContainer.getIterator(), new Mapper<Feature, Graphlet>() {

            @Override
            public Graphlet getMappingOf(Feature obj) {
                return fromSerializedFeature(obj);
            }
        }), currentFeatureContainer.getFeatureCount(), getLength(), problemReporter);
        return result;
    }
    
    /**
     * Progress mode is picked once. With a known count of 200, adding the 50th graphlet reports
     * 0.25. With no count (or a count of 0) and a track length of 1000, a graphlet ending at 400
     * reports 0.4. With neither, progress is NaN until the final 1.0.
     */
    void initGraphlets(Iterator<Graphlet> graphletsIterator, Integer graphletsCount, Integer trackLength, Activity problemReporter) throws InterruptedException {
        FeatureContainer dataFC = checkOutData();
        final int totalCount;
        if (graphletsCount != null) {
            totalCount = graphletsCount;
        } else if (trackLength != null) {
            totalCount = 0;
        } else {
            problemReporter.setProgress(Double.NaN);
            totalCount = 0;
        }
        int addedCount = 0;
        // Holds the furthest end seen so far, so graphlets that arrive out of end order never make
        // progress go backwards.
        int seenAtPos = 0;
        while (graphletsIterator.hasNext()) {
            Graphlet next = graphletsIterator.next();
            Feature serializedFeature = asSerializedFeature(next);
            try {
                dataFC.add(serializedFeature);
                addedCount++;
                // An InterruptedException from checkStop is rethrown unchanged, which skips
                // checkInData and the final progress. A graphlet of an unregistered class also
                // ends the loop, with an IllegalArgumentException from asSerializedFeature.
                problemReporter.checkStop();
                if (0 < totalCount) {
                    problemReporter.setProgress((double) addedCount / (double) totalCount);
                    continue;
                }
            } catch (InterruptedException ex) {
                throw ex;
            }
            // Without a known count, report progress by position along the track
            if (trackLength != null) {
                seenAtPos = Math.max(seenAtPos, next.getRegion().getLastPos().getMax());
                problemReporter.setProgress((double) seenAtPos / (double) trackLength);
            }
        }
        // The container is checked in only once every graphlet has been added, and progress is
        // then forced to 1.0 whichever mode was used.
        checkInData(dataFC);
        problemReporter.setProgress(1.0);
    }

    @Override
    public GraphletTrack getTrack() {
        return (GraphletTrack) getContainerObject();
    }

    /**
     * Each graphlet is stored as exactly one feature, so the feature count is the graphlet count.
     */
    public int getGraphletCount() {
        return checkOutData().getFeatureCount();
    }

    @Override
    protected FeatureContainer createDataObject() {
        return FactoryManager.getInstance().getFeatureContainerFactory().createFeatureContainer(getLength());
    }

    @Override
    public TrackCursor<Graphlet> getCursor() {
        return new GraphletContainerCursor(checkOutData(), getLength());
    }

    /**
     * Wraps the feature iterator of a ContainerFeatureSource and rebuilds each graphlet only when
     * next is called. Start is the minimum of the region's first position and end is the maximum
     * of its last position. close has nothing to release.
     */
    class GraphletContainerCursor implements TrackCursor<Graphlet> {

        private final Iterator<Feature> features;

        public GraphletContainerCursor(FeatureContainer data, int trackLength) {
            features = new ContainerFeatureSource(data, trackLength).getFeatureIterator();
        }

        @Override
        public boolean hasNext() {
            return features.hasNext();
        }

        @Override
        public TrackItem<Graphlet> next() {
            final Graphlet graphlet = fromSerializedFeature(features.next());
            return new TrackItem<Graphlet>() {

                @Override
                public Graphlet get() {
                    return graphlet;
                }

                @Override
                public int getStart() {
                    return graphlet.getRegion().getFirstPos().getMin();
                }

                @Override
                public int getEnd() {
                    return graphlet.getRegion().getLastPos().getMax();
                }

                public Tracklet<Graphlet> getTracklet() {
                    return GraphletFeatureContainerTracklet.this;
                }
            };
        }

        @Override
        public void close() {
        }
    }

    /**
     * Granularity ONE gives a per-graphlet session restricted to the "Graphlet" type. Any other
     * granularity gives a FeatureCountSession at that granularity. Both match the type that
     * asSerializedFeature sets on every feature, and IllegalArgumentException passes through
     * unchanged.
     */
    public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
        ContainerFeatureSource source = new ContainerFeatureSource(checkOutData(), getLength());
        try {
            if (granularity == Granularity.ONE) {
                Set<String> qTypes = CreateSet.of("Graphlet");
                return new GraphletSingleTrackSession(executor, source, qTypes, this);
            } else {
                return new FeatureCountSession(executor, source, "Graphlet", this, granularity);
            }
        } catch (IllegalArgumentException iae) {
            throw iae;
        }
    }

    public Object writeReplace() throws ObjectStreamException {
        GraphletFeatureContainerTrackletValue value = new GraphletFeatureContainerTrackletValue();
        super.writeReplaceAbstractLazyTracklet(value);
        return value;
    }

    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        super.restoreStateAbstractLazyTracklet((GraphletFeatureContainerTrackletValue) obj);
    }

    public static GraphletTrackletBuilder createBuilder(Chromosome chrom) {
        GraphletFeatureContainerTracklet tr = new GraphletFeatureContainerTracklet(chrom);
        return new GraphletTrackletBuilderImpl(tr);
    }

    /**
     * Looks up the exact runtime class, so a subclass of a registered graphlet class is not
     * accepted unless it is registered itself. Each registered field becomes one annotation keyed
     * by the field name, and a field that cannot be read becomes a RuntimeException.
     */
    static Feature asSerializedFeature(Graphlet graphlet) {
        GraphletClassInfo info = registry.getInfo(graphlet.getClass());
        if (info == null) {
            throw new IllegalArgumentException("Graphlet class " + graphlet.getClass().getName() + " is not registered.");
        }
        Feature feature = new Feature(info.featureName, graphlet.getRegion(), "Graphlet");
        for (Field f : info.fields) {
            try {
                feature.addAnnotation(f.getName(), f.get(graphlet));
            } catch (IllegalAccessException ex) {
                throw new RuntimeException("Could not read graphlet parameter " + f.getName());
            }
        }
        return feature;
    }

    /**
     * Looks up the info by feature name (this failure is thrown as is), creates the graphlet with
     * its no-argument constructor, then sets the region and each field from its first annotation.
     * Optional fields with no annotation keep their constructor defaults. A failure inside the try
     * is wrapped again, so a missing required field x surfaces as "Error while creating graphlet
     * object: Missing value for required graphlet parameter x".
     */
    static Graphlet fromSerializedFeature(Feature feature) {
        GraphletClassInfo info = registry.getInfoByName(feature.getName());
        if (info == null) {
            throw new RuntimeException("Graphlet name " + feature.getName() + " is not registered.");
        }
        try {
            Graphlet graphlet = info.graphletClass.newInstance();
            graphlet.setRegion(feature.getRegion());
            for (Field field : info.fields) {
                Object value = feature.getFirstAnnotation(field.getName());
                if (value != null) {
                    field.set(graphlet, value);
                } else if (info.requiredFields.contains(field)) {
                    throw new RuntimeException("Missing value for required graphlet parameter " + field.getName());
                }
            }
            // Runs only after the region and all fields are set, so initialize sees the restored
            // values.
            graphlet.initialize();
            return graphlet;
        } catch (Exception ex) {
            throw new RuntimeException("Error while creating graphlet object: " + ex.getMessage(), ex);
        }
    }
}
