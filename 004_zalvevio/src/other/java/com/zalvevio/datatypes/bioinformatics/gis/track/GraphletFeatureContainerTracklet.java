/*
 * Stores the graphlets of one chromosome as features in a lazily loaded feature container. Each
 * graphlet becomes a feature named after its registered spec, with one annotation per parameter
 * field, and fromSerializedFeature reverses this through the same registry. Data reaches the
 * container through initGraphlets or the builder from createBuilder, and getCursor and
 * createTrackSession read it back. Persistence swaps the object for a
 * GraphletFeatureContainerTrackletValue through writeReplace and restoreState, and RESOLVABLE
 * supplies the empty instance to restore into.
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

/**
 * This class stores a list of Graphlets on a single Chromosome.
 * <p>
 * Graphlets are stored in a persisted list of annotated Features.
 */
public final class GraphletFeatureContainerTracklet extends
        AbstractLazyTracklet<FeatureContainer, Graphlet> implements
        GraphletTracklet, Replaceable {
    private static final long serialVersionUID = 1L;

    /**
     * The cast needs GraphletRegistry.INSTANCE to be a GraphletClassRegistry, or class
     * initialization fails with a ClassCastException; its specs drive both directions of feature
     * conversion.
     */
    private static GraphletClassRegistry registry = (GraphletClassRegistry) GraphletRegistry.INSTANCE;

    GraphletFeatureContainerTracklet(Chromosome chromosome) {
        super(chromosome);
    }

    /**
     * Creates an empty instance for createObjectInner and RESOLVABLE, whose fields are filled in
     * afterwards.
     */
    private GraphletFeatureContainerTracklet() {

    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.GraphletFeatureContainerTracklet";
    }

    @Override
    protected GraphletFeatureContainerTracklet createObjectInner(
            Activity activity) throws InterruptedException {
        // The copy gets the shared fields from copyFields, then its own container, filled by
        // turning each stored feature back into a graphlet and writing it out again.
        final GraphletFeatureContainerTracklet result = new GraphletFeatureContainerTracklet();
        super.copyFields(result);
        final FeatureContainer data = checkOutData();
        result.initGraphlets(
                IteratorTools.getMappedIterator(data.getIterator(),
                        new Mapper<Feature, Graphlet>() {
                            @Override
                            public Graphlet getMappingOf(Feature feature) {
                                return fromSerializedFeature(feature);
                            }
                        }), data.getFeatureCount(), getLength(), activity);
        return result;
    }

    /**
     * Writes every graphlet from the iterator into this tracklet's container and checks the
     * container back in at the end. Progress comes from the count when expectedCount is known,
     * from the largest end position over tkLength when only the length is known, and is NaN
     * otherwise.
     */
    void initGraphlets(Iterator<Graphlet> graphletIterator,
            Integer expectedCount, Integer tkLength, Activity activity)
            throws InterruptedException {
        final FeatureContainer data = checkOutData();
        int count = 0;
        int maxPos = 0;
        
        int expectedCountInternal;
        if (expectedCount != null) {
            expectedCountInternal = expectedCount;
        } else if (tkLength != null) {
            // count is still 0 here, so the loop takes the position-based branch.
            expectedCountInternal = count;
        } else {
            // neither count nor length known: indeterminate progress
            expectedCountInternal = 0;
            activity.setProgress(Double.NaN);
        }
        
        while (graphletIterator.hasNext()) {
            Graphlet graphlet = graphletIterator.next();
            data.add(asSerializedFeature(graphlet));
            count++;
            // Checks for a stop request after each insert, so a stopped activity throws
            // InterruptedException before the rest of the graphlets are added.
            activity.checkStop();
            if (0 < expectedCountInternal) {
                activity.setProgress(((double)count)/expectedCountInternal);                
            } else {
                if (tkLength != null) {
                    // For example, with tkLength 1000 and graphlets ending at 250 and then 180,
                    // maxPos stays at 250, so progress stays at 0.25 instead of moving back.
                    maxPos = Math.max(maxPos, graphlet.getRegion().getLastPos().getMax());
                    activity.setProgress(((double)maxPos)/tkLength);
                } // if tkLength != null
            } // if count known else ...
        } // loop inserting graphlet features
        // Checks the container back in only after the whole loop, so an interruption leaves the
        // data checked out.
        checkInData(data);
        activity.setProgress(1.0);
    } // initGraphlets()

    @Override
    public GraphletTrack getTrack() {
        return (GraphletTrack) getContainerObject();
    }

    public int getGraphletCount() {
        return checkOutData().getFeatureCount();
    }

    @Override
    protected FeatureContainer createDataObject() {
        return FactoryManager.getInstance().getFeatureContainerFactory()
                .createFeatureContainer(getLength());
    }

    @Override
    public TrackCursor<Graphlet> getCursor() {
        // Reads the checked-out container through a ContainerFeatureSource and builds each
        // Graphlet only when next is called.
        return new TrackCursor<Graphlet>() {
            final Iterator<Feature> features = new ContainerFeatureSource(
                    checkOutData(), getLength()).getFeatureIterator();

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
                        // The start is the smallest possible first position and the end the
                        // largest possible last position, so the item covers any fuzzy region
                        // bounds.
                        return graphlet.getRegion().getFirstPos().getMin();
                    }

                    @Override
                    public int getEnd() {
                        return graphlet.getRegion().getLastPos().getMax();
                    }

                    @Override
                    public Tracklet<Graphlet> getTracklet() {
                        return GraphletFeatureContainerTracklet.this;
                    }
                };
            }

            @Override
            public void close() {
                // nothing
            }
        };
    }

    public TrackSession<?> createTrackSession(Executor executor,
            Granularity granularity) {
        final ContainerFeatureSource source = new ContainerFeatureSource(
                checkOutData(), getLength());
        // granularity ONE gets a session of single graphlet features
        if (granularity == Granularity.ONE) {
            return new GraphletFeatureTrackSession(executor, source, CreateSet.of("Graphlet"), this);
        } // if one?
        return new FeatureCountTrackSession(executor, source, "Graphlet", this,
                granularity);
    }

    /**
     * Persistence uses this to make an empty tracklet and to learn which value class restoreState
     * will be given.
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

    @Override
    public Object writeReplace() throws ObjectStreamException {
        GraphletFeatureContainerTrackletValue value = new GraphletFeatureContainerTrackletValue();
        super.writeReplaceAbstractLazyTracklet(value);
        return value;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        super.restoreStateAbstractLazyTracklet((GraphletFeatureContainerTrackletValue) value);
    }

    /**
     * The builder checks out the new tracklet's container once and fills it in batches. finish
     * returns the tracklet, and finish, add and cleanup throw IllegalStateException once finish or
     * cleanup has run.
     */
    public static GraphletTrackletBuilder createBuilder(
            Chromosome chromosome) {
        final GraphletFeatureContainerTracklet tracklet = new GraphletFeatureContainerTracklet(
                chromosome);
        return new GraphletTrackletBuilder() {
            FeatureContainer container = tracklet.checkOutData();
            List<Feature> buffer = new ArrayList<Feature>(1000);
            boolean finished = false;
            
            private void checkNotFinished() {
                if (finished) {
                    throw new IllegalStateException("builder is finished/cleaned up");
                }
            } // checkNotFinished();
            
            private void flush(boolean force) {
                // Flushes when the buffer reaches 1000 entries. Since add flushes after each
                // insert, the buffer never holds more than 1000 features.
                if (!force && buffer.size() < 1000) {
                    return;
                } // no need to flush yet
                container.addAll(buffer);
                buffer.clear();
            } // flush()

            @Override
            public void add(Graphlet graphlet) {
                checkNotFinished();
                buffer.add(asSerializedFeature(graphlet));
                flush(false);
            }

            @Override
            public GraphletTracklet finish() {
                checkNotFinished();
                // Forces a flush so a last partial batch, such as the final 500 after 2500 adds,
                // reaches the container before it is checked in.
                flush(true);
                buffer = null;
                tracklet.checkInData(container);
                container = null;
                finished = true;
                return tracklet;
            }

            // Discards buffered and stored features without checking the container in, and marks
            // the builder finished.
            public void cleanup() {
                checkNotFinished();
                buffer.clear();
                buffer = null;
                container.cleanup();
                tracklet.increaseUsage();
                tracklet.decreaseUsage();
                finished = true;
            }
        };
    } // create builder

    /**
     * Fails with IllegalArgumentException for unregistered graphlet classes. The feature type is
     * always "Graphlet", and each parameter field is read reflectively and stored as an annotation
     * under the field's name.
     */
    static Feature asSerializedFeature(Graphlet graphlet) {
        GraphletClassRegistry.GraphletSpec spec = registry.getSpecByClass(graphlet.getClass());
        if (spec == null) {
            throw new IllegalArgumentException("Graphlet class " + graphlet.getClass().getName() + " is not registered." );
        }
        Feature feature = new Feature(spec.name, graphlet.getRegion(), "Graphlet");
        Field fa[] = spec.parameters;
        for (Field f : fa) {
            try {
                feature.addAnnotation(f.getName(), f.get(graphlet));
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Could not read graphlet parameter " + f.getName());
            }
        } // loop over fields
        return feature;
    } // asSerializedFeature()

    /**
     * Reverses asSerializedFeature: it looks up the spec by feature name, creates an instance with
     * the spec's constructor, then sets the region and parameter fields before calling initialize.
     */
    static Graphlet fromSerializedFeature(Feature feature) {
        GraphletClassRegistry.GraphletSpec spec = registry.getSpecByName(feature.getName());
        if (spec == null) {
            throw new RuntimeException( "Graphlet name " + feature.getName() + " is not registered." );
        }

        Graphlet graphlet = null;
        try {
            graphlet = spec.constructor.newInstance();
            graphlet.setRegion(feature.getRegion());

            // set fields
            Field fa[] = spec.parameters;
            for (Field f : fa) {
                String key = f.getName();
                Object value = feature.getFirstAnnotation(key);
                // A missing annotation leaves the field at its constructed default unless the spec
                // lists it as required.
                if (value != null) {
                    f.set(graphlet, value);
                } else if (spec.requiredParameters.contains(f)) {
                    throw new RuntimeException("Missing value for required graphlet parameter " + f.getName());
                } // field wasn't set
            } // loop over parameter fields

            graphlet.initialize();
        } catch (Exception ex) {
            throw new RuntimeException("Error while creating graphlet object: "
                                       + ex.getMessage(), ex);
        }
        return graphlet;
    } // fromSerializedFeature()

} // class
