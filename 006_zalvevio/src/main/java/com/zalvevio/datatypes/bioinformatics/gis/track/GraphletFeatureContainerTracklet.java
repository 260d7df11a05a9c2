/*
 * Stores the graphlets of one chromosome as features in a lazily loaded feature container, turning
 * each graphlet into a feature and back through the registry's reflected parameter fields. Data is
 * taken with checkOutData and handed back with checkInData; graphlets are written by
 * initGraphlets, by createObjectInner when copying, or by the builder from createBuilder, and read
 * back through the cursor or a track session. Reading decodes each feature into a new graphlet
 * every time. Persistence goes through a separate value object via writeReplace, restoreState and
 * RESOLVABLE.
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

import java.io.ObjectStreamException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

public final class GraphletFeatureContainerTracklet
    extends AbstractLazyTracklet<FeatureContainer,Graphlet>
    implements GraphletTracklet, Replaceable
{

    private static final long   serialVersionUID  = 1L;

    private static final int    MAX_FEATURE_BUFFER_SIZE  = 1000;

    /**
     * Relies on the shared registry instance being this implementation, since the cast fails
     * otherwise.
     */
    private static GraphletRegistryImpl registry = (GraphletRegistryImpl) GraphletRegistry.INSTANCE;

    GraphletFeatureContainerTracklet(Chromosome chromosome) {
        super(chromosome);
    }

    /**
     * Creates an empty tracklet with no chromosome; used for copies and when restoring from a
     * stored value.
     */
    private GraphletFeatureContainerTracklet() {
    }

    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.GraphletFeatureContainerTracklet";
    }

    @SuppressWarnings("unchecked")
	@Override
    protected GraphletFeatureContainerTracklet createObjectInner(Activity activity) throws InterruptedException {
        // Copies by creating a fresh tracklet and re-adding every graphlet decoded from this
        // container, so the clone fills its own container through initGraphlets.
        GraphletFeatureContainerTracklet clone = new GraphletFeatureContainerTracklet();
        super.copyFields(clone);

        FeatureContainer fc = checkOutData();
        clone.initGraphlets( IteratorTools.getMappedIterator( fc.getIterator(), new Mapper<Feature, Graphlet>() {
            public Graphlet getMappingOf( Feature feature ) {
                return fromSerializedFeature( feature );
            }
        } ),
                fc.getFeatureCount(),
                getLength(),
                activity);
        return clone;

    }


    /**
     * Appends graphlets to this tracklet's container and reports progress one of three ways:
     * done/count when a count is given, the furthest end position over the chromosome length when
     * only the length is known, or indeterminate (NaN) when neither is.
     */
    void initGraphlets(Iterator<Graphlet> graphlets, Integer graphletCount, Integer chromosomeLength, Activity activity) throws InterruptedException {
        FeatureContainer fc = checkOutData();

        int count;
        // A given count of 0 leaves count at 0, so inside the loop progress falls to the
        // length-based branch when a length is present.
        if (graphletCount != null)
            count = graphletCount;
        else if (chromosomeLength != null)
            count = 0;
        else {
            activity.setProgress(Double.NaN);
            count = 0;
        }
        int done = 0;
        int maxPosSeen = 0;
        while (graphlets.hasNext()) {
            Graphlet graphlet = graphlets.next();
            fc.add(asSerializedFeature(graphlet));
            done++;
            // Checked after each graphlet so a stop request ends the loop between adds.
            activity.checkStop();
            if (0 < count) {
                activity.setProgress((double)done / count);
            } else if (chromosomeLength != null) {
                // E.g. with length 1000 and the furthest end so far at 250, progress is 0.25;
                // taking the maximum keeps progress from going back when graphlets end out of
                // order.
                maxPosSeen = Math.max(maxPosSeen, graphlet.getRegion().getLastPos().getMax());
                activity.setProgress((double)maxPosSeen / chromosomeLength);
            }
        }
        // Hands the filled container back before the final progress of 1.0 is reported.
        checkInData(fc);
        activity.setProgress(1.0);
    }

    public GraphletTrack getTrack() {
        return (GraphletTrack)getContainerObject();
    }

    public int getGraphletCount() {
        return checkOutData().getFeatureCount();
    }


    protected FeatureContainer createDataObject() {
        return FactoryManager.getInstance().getFeatureContainerFactory().createFeatureContainer(getLength());
    }


    /**
     * Walks every feature over the whole chromosome length; each item's start and end are its
     * region's first minimum and last maximum positions.
     */
    public TrackCursor<Graphlet> getCursor() {
        return new TrackCursor<Graphlet>() {

            final Iterator<Feature> it = new ContainerFeatureSource(checkOutData(), getLength()).getFeatureIterator();

            public boolean hasNext() {
                return it.hasNext();
            }

            public TrackItem<Graphlet> next() {
                final Graphlet graphlet = fromSerializedFeature( it.next() );
                return new TrackItem<Graphlet>() {

                    public Graphlet get() {
                        return graphlet;
                    }

                    public int getStart() {
                        return graphlet.getRegion().getFirstPos().getMin();
                    }

                    public int getEnd() {
                        return graphlet.getRegion().getLastPos().getMax();
                    }

                    public Tracklet<Graphlet> getTracklet() {
                        return GraphletFeatureContainerTracklet.this;
                    }

                };
            }

            public void close() {
            }
        };
    }


    public TrackSession<?> createTrackSession( Executor executor, Granularity granularity ) {
        ContainerFeatureSource source = new ContainerFeatureSource(checkOutData(), getLength());
        // Single-base granularity yields the graphlets themselves, filtered to the "Graphlet"
        // feature type that asSerializedFeature gives every stored feature; coarser granularities
        // yield counts of those features.
        if ( granularity == Granularity.ONE ) {
            return new GraphletFeatureSourceTrackSession( executor, source, CreateSet.of("Graphlet"), (Tracklet<?>) this );
        } else {
            return new FeatureSourceCountTrackSession( executor, source, "Graphlet", (Tracklet<?>) this, granularity );
        }
    }


    // --- Persistence implementation ---
    public static final Resolvable RESOLVABLE = new Resolvable() {
        // Restoring creates an empty tracklet here, which then takes its state from a
        // GraphletFeatureContainerTrackletValue through restoreState.
        public Replaceable getReplaceable() {
            return new GraphletFeatureContainerTracklet();
        }
        public Class<?> getValueObjectClass() {
            return GraphletFeatureContainerTrackletValue.class;
        }
    };

    /**
     * Serialises as a value object holding the lazy tracklet state rather than this object.
     */
    public Object writeReplace() throws ObjectStreamException {
        GraphletFeatureContainerTrackletValue value = new GraphletFeatureContainerTrackletValue();
        super.writeReplaceAbstractLazyTracklet(value);
        return value;
    }

    public void restoreState(Object o) throws ObjectStreamException {
        GraphletFeatureContainerTrackletValue value = (GraphletFeatureContainerTrackletValue)o;
        super.restoreStateAbstractLazyTracklet(value);
    }

    // --- GraphletTrackletBuilder ---
    public static GraphletTrackletBuilder createBuilder(Chromosome chromosome) {
        // The builder holds the tracklet's container from creation until finish or cleanup; either
        // call ends it, and any later call throws IllegalStateException.
        final GraphletFeatureContainerTracklet tracklet = new GraphletFeatureContainerTracklet(chromosome);
        return new GraphletTrackletBuilder() {

            FeatureContainer featureContainer = (FeatureContainer) tracklet.checkOutData();
            List<Feature> featureBuffer = new ArrayList<Feature>(MAX_FEATURE_BUFFER_SIZE);

            boolean isFinished = false;

            private void checkState() {
                if (isFinished)
                    throw new IllegalStateException("builder is finished/cleaned up");
            }

            // Writes the buffer into the container when forced or once it holds 1000 features, so
            // adds reach the container in batches of 1000.
            private void flush(boolean force) {
                if (force || MAX_FEATURE_BUFFER_SIZE <= featureBuffer.size()) {
                    featureContainer.addAll(featureBuffer);
                    featureBuffer.clear();
                }
            }

            public void add(Graphlet graphlet) {
                checkState();
                featureBuffer.add(asSerializedFeature(graphlet));
                flush(false);
            }

            public GraphletTracklet finish() {
                checkState();
                // Forces out the last partial batch before the container is handed back to the
                // tracklet.
                flush(true);
                featureBuffer = null;
				tracklet.checkInData( featureContainer );
                featureContainer = null;
                isFinished = true;
                return tracklet;
            }

            public void cleanup() {
                checkState();
                featureBuffer.clear();
                featureBuffer = null;
                // Cleans up the container instead of checking it in, and no tracklet is returned.
                featureContainer.cleanup();
				tracklet.increaseUsage();
				tracklet.decreaseUsage();
                isFinished = true;
            }

        };
    }

    // --- Feature utils ---

    // A graphlet is stored as a feature named after its registry entry,
    // with its parameters as annotations
    static Feature asSerializedFeature(Graphlet graphlet) {
        // Looks up by the exact runtime class, so an unregistered subclass of a registered
        // graphlet is rejected.
        GraphletRegistryImpl.Entry entry = registry.forClass(graphlet.getClass());
        if (entry == null)
            throw new IllegalArgumentException("Graphlet class " + graphlet.getClass().getName() + " is not registered.");
        // The registry name becomes the feature name so fromSerializedFeature can find the entry
        // again; each parameter field is stored as an annotation under its field name.
        Feature feature = new Feature(entry.name, graphlet.getRegion(), "Graphlet");
        for (Field f : entry.parameters) {
            try {
                feature.addAnnotation(f.getName(), f.get(graphlet));
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Could not read graphlet parameter " + f.getName());
            }
        }
        return feature;
    }

    static Graphlet fromSerializedFeature( Feature feature ) {
        // Rebuilds a graphlet with the registered no-arg constructor, sets its region, copies each
        // non-null annotation into the matching parameter field and calls initialize only after
        // all fields are set.
        GraphletRegistryImpl.Entry entry = registry.forName(feature.getName());
        if (entry == null)
            throw new RuntimeException("Graphlet name " + feature.getName() + " is not registered.");
        try{
	        Graphlet graphlet = entry.constructor.newInstance();
	        graphlet.setRegion(feature.getRegion());
	
	        for (Field f : entry.parameters) {
	            Object value = feature.getFirstAnnotation(f.getName());
	            // A missing optional parameter keeps whatever the constructor set; a missing
	            // required one fails.
	            if (value!=null)
	                f.set(graphlet, value);
	            else if (entry.required.contains(f))
	                throw new RuntimeException("Missing value for required graphlet parameter " + f.getName());
	        }
	        graphlet.initialize();
	        return graphlet;
        } catch (Exception e) {
        	// Every failure, including the missing-parameter error above, is rethrown wrapped with
        	// the prefix "Error while creating graphlet object:".
        	throw new RuntimeException("Error while creating graphlet object: "+e.getMessage(), e);
        }
    }


}
