/*
 * Stores the cytobands of one chromosome as features in a lazily created feature container. Each
 * feature spans its cytoband's start and end and carries the cytoband itself as a "CYTOBAND"
 * annotation. Bands are written through createBuilder or initCytobands, which turn cytobands into
 * features. They are read back through getCursor, createTrackSession or
 * featureToCytobandMappedIterator, which all recover each cytoband from that annotation.
 * Persistence swaps the tracklet for a FeatureContainerBandTrackletValue through writeReplace and
 * restoreState. getClassKey returns a fixed string that does not depend on the class name.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.ContainerFeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.FeatureContainerBandTrackletValue;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.datatypes.bioinformatics.cytoband.CytobandImpl;

import java.io.ObjectStreamException;
import java.util.Iterator;
import java.util.concurrent.Executor;

final class BandFeatureContainerTracklet extends AbstractLazyTracklet<FeatureContainer, Cytoband> implements Replaceable, BandTracklet {

    private static final long serialVersionUID = 1L;
    /**
     * Annotation key that links a feature to its cytoband. The writing methods and
     * fromSerializedFeature must use the same key.
     */
    private static final String CYTOBAND_KEY = "CYTOBAND";

    BandFeatureContainerTracklet(Chromosome chromosome) {
        super(chromosome);
    }

    /**
     * Empty instance used for cloning and by RESOLVABLE, whose state is filled in afterwards.
     */
    private BandFeatureContainerTracklet() {
        super();
    }

    public BandTrack getTrack() {
        // Assumes the owning container object is a BandTrack; the cast throws otherwise.
        return (BandTrack) super.getContainerObject();
    }

    @Override
    protected BandFeatureContainerTracklet createObjectInner(Activity activity) throws InterruptedException {
        final BandFeatureContainerTracklet clone = new BandFeatureContainerTracklet();
        super.copyFields(clone);
        return clone;
    }

    @Override
    public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
        // The granularity argument is ignored. The session reads from the container through a
        // feature source bounded by the tracklet length.
        FeatureContainer container = checkOutData();
        return new BandFeatureSourceTrackSession(executor, new ContainerFeatureSource(container, getLength()), this);
    }

    @Override
    public String getClassKey() {
        // Fixed key, independent of this class's name
        return "com.zalvevio.api.free.datatypes.bioinformatics.gis.trackimpl.FeatureContainerBandTracklet";
    }

    public static final Resolvable RESOLVABLE = new Resolvable() {

        public Replaceable getReplaceable() {
            return new BandFeatureContainerTracklet();
        }

        public Class<?> getValueObjectClass() {
            return FeatureContainerBandTrackletValue.class;
        }
    };

    public void restoreState(final Object o) throws ObjectStreamException {
        FeatureContainerBandTrackletValue value = (FeatureContainerBandTrackletValue) o;
        super.restoreStateAbstractLazyTracklet(value);
    }

    public Object writeReplace() throws ObjectStreamException {
        FeatureContainerBandTrackletValue value = new FeatureContainerBandTrackletValue();
        super.writeReplaceAbstractLazyTracklet(value);
        return value;
    }

    @Override
    protected FeatureContainer createDataObject() {
        // A new, empty container sized to the chromosome length.
        return FactoryManager.getInstance().getFeatureContainerFactory().createFeatureContainer(getLength());
    }

    @Override
    public TrackCursor<Cytoband> getCursor() {
        return new TrackCursor<Cytoband>() {
            // The iterator over all stored features is created once, when the cursor is created,
            // and not on the first call to hasNext.
            final Iterator<Feature> it = new ContainerFeatureSource(checkOutData(), getLength()).getFeatureIterator();

            public boolean hasNext() {
                return it.hasNext();
            }

            public TrackItem<Cytoband> next() {
                // Each item's start and end come from the cytoband, not from the feature region,
                // although both are written with the same values.
                final Cytoband cytoband = fromSerializedFeature(it.next());
                return new TrackItem<Cytoband>() {
                    public Cytoband get() {
                        return cytoband;
                    }

                    public int getStart() {
                        return cytoband.getStart();
                    }

                    public int getEnd() {
                        return cytoband.getEnd();
                    }

                    public Tracklet<Cytoband> getTracklet() {
                        return BandFeatureContainerTracklet.this;
                    }
                };
            }

            // The cursor holds no resources of its own, so closing it does nothing.
            public void close() {
                // NOOP
            }
        };
    }

    /**
     * Fills the tracklet from cytobands, starting at position 0. Each value's end is taken as its
     * maximum position. Every cytoband is copied before it is stored, so later changes to the
     * caller's objects do not reach the stored data.
     */
    public void initCytobands(Iterator<Cytoband> cytoBands, Integer cytoBandCountIfKnown, int length, Activity activity) throws InterruptedException {
        FeatureInitializer<Cytoband> init = new FeatureInitializer<>();
        init.initFromFeatures(cytoBands, 0, length, activity, this, new ToFeatureConverter<Cytoband>() {
            public Feature asSerializedFeature(Cytoband value) {
                return cloneAndSerializeAsFeature(value);
            }
        }, new FeatureInitializer.ValueInformationProvider<Cytoband>() {
            public int maxPositionForValue(Cytoband value) {
                return value.getEnd();
            }
        });
    }

    public Iterator<Cytoband> featureToCytobandMappedIterator(Iterator<Feature> iterator) {
        return IteratorTools.getMappedIterator(iterator, new Mapper<Feature, Cytoband>() {
            public Cytoband getMappingOf(final Feature source) {
                return fromSerializedFeature(source);
            }
        });
    }

    private Cytoband fromSerializedFeature(Feature feature) {
        Object annotation = feature.getFirstAnnotation(CYTOBAND_KEY);
        // A feature without a Cytoband annotation under CYTOBAND_KEY, for example one not written
        // by this class, is rejected.
        if (annotation != null && annotation instanceof Cytoband) {
            return (Cytoband) annotation;
        } else {
            throw new IllegalArgumentException("Feature does not represent a valid cytoband");
        }

    }

    private Feature cloneAndSerializeAsFeature(Cytoband cytoband) {
        // The copy, not the caller's instance, is attached to the feature.
        cytoband = cytoband.copy();
        Feature feature = new Feature("", new Region(new SimpleInterval(cytoband.getStart(), cytoband.getEnd())), "Cytoband");
        feature.addAnnotation(CYTOBAND_KEY, cytoband);
        return feature;
    }

    /**
     * Used by the builder path. Unlike cloneAndSerializeAsFeature, it attaches the caller's
     * cytoband without copying it.
     */
    private static Feature asSerializedFeature(Cytoband cytoband) {
        Feature feature = new Feature("", new Region(new SimpleInterval(cytoband.getStart(), cytoband.getEnd())), "Cytoband");
        feature.addAnnotation(CYTOBAND_KEY, cytoband);
        return feature;
    }

    /**
     * The tracklet is created up front. Additions, finishing and cleanup are all passed to a
     * FeatureContainerTrackletBuilder that converts each cytoband with asSerializedFeature.
     */
    public static BandTrackletBuilder createBuilder(final Chromosome chromosome) {
        final BandFeatureContainerTracklet tracklet = new BandFeatureContainerTracklet(chromosome);
        return new BandTrackletBuilder() {
            private FeatureContainerTrackletBuilder<Cytoband, BandFeatureContainerTracklet> featureBuilder =
                    new FeatureContainerTrackletBuilder<>(tracklet, new ToFeatureConverter<Cytoband>() {
                        public Feature asSerializedFeature(final Cytoband cytoband) {
                            return BandFeatureContainerTracklet.asSerializedFeature(cytoband);
                        }
                    });

            public void cleanup() {
                featureBuilder.cleanup();
            }

            @Override
            public BandTracklet finish() {
                return featureBuilder.finish();
            }

            @Override
            public void add(Cytoband value) {
                featureBuilder.add(value);
            }

            // Only constructs a cytoband; it is stored only if the caller then passes it to add.
            public Cytoband createCytoband(String name, int start, int end, String gieStain) {
                return new CytobandImpl(name, start, end, gieStain);
            }

        };
    }

}
