/*
 * Stores the cytobands of one chromosome as features in a feature container that the lazy base
 * class supplies through checkOutData. Each feature carries its cytoband under the "CYTOBAND"
 * annotation and spans that band's start to end. Bands enter in two ways: through the builder from
 * createBuilder, which wraps the given objects, or through initCytobands, which wraps copies. They
 * are read back by the cursor, the mapped iterator and a single session type. Serialization uses
 * FeatureContainerBandTrackletValue, and RESOLVABLE supplies empty instances for restoreState.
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

/**
 * This class defines a tracklet where cytobands are stored as features in a feature container.
 */
final class BandFeatureContainerTracklet extends AbstractLazyTracklet<FeatureContainer, Cytoband> implements Replaceable, BandTracklet {
    
    /**
     * The serial id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new band tracklet.
     * @param chromosome The chromosome the tracklet belongs to.
     */
    BandFeatureContainerTracklet ( Chromosome chromosome ) {
        super( chromosome );
    }

    /**
     * Creates an empty band tracklet, used when restoring or copying.
     */
    private BandFeatureContainerTracklet() {
        super();
    }

    /** {@inheritDoc} */
    @Override
    public BandTrack getTrack() {
        // The cast expects the container object to be a BandTrack; any other type raises
        // ClassCastException.
        return (BandTrack) getContainerObject();
    }

    /** {@inheritDoc} */
    @Override
    protected BandFeatureContainerTracklet createObjectInner( Activity monitor ) throws InterruptedException {
        // Only base-class fields reach the new tracklet; no features are re-added here.
        BandFeatureContainerTracklet ret = new BandFeatureContainerTracklet();
        super.copyFields( ret );
        return ret;
    }

    /**
     * Granularity is not consulted: every zoom level gets a CytobandFeatureTrackSession over the
     * container, bounded by the tracklet length.
     */
    public TrackSession<?> createTrackSession( Executor executor, Granularity granularity ) {
        FeatureContainer fc = checkOutData();
        return new CytobandFeatureTrackSession(executor, new ContainerFeatureSource(fc, getLength()), this);
    }

    /** {@inheritDoc} */
    @Override
    public String getClassKey() {
        // The key is a fixed string, independent of this class's current name and package, so
        // moving the class leaves it unchanged.
        return "com.zalvevio.api.free.datatypes.bioinformatics.gis.trackimpl.FeatureContainerBandTracklet";
    }

    /** {@inheritDoc} */
    public void restoreState( Object cloningRepresentation ) throws ObjectStreamException {
        // The cast requires a FeatureContainerBandTrackletValue; any other representation raises
        // ClassCastException.
        super.restoreStateAbstractLazyTracklet( (FeatureContainerBandTrackletValue) cloningRepresentation );
    }

    /** {@inheritDoc} */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        FeatureContainerBandTrackletValue fcbv = new FeatureContainerBandTrackletValue();
        super.writeReplaceAbstractLazyTracklet( fcbv );
        return fcbv;
    }

    /** {@inheritDoc} */
    @Override
    protected FeatureContainer createDataObject() {
        // The container is sized by the tracklet length, the same bound each
        // ContainerFeatureSource here is given.
        return FactoryManager.getInstance().getFeatureContainerFactory().createFeatureContainer( getLength() );
    }
    
    /**
     * Gives the persistence layer an empty instance from the private constructor, which
     * restoreState then fills.
     */
    public static final Resolvable RESOLVABLE = new Resolvable() {

        public Replaceable getReplaceable() {
            return new BandFeatureContainerTracklet();
        }

        public Class<?> getValueObjectClass() {
            return FeatureContainerBandTrackletValue.class;
        }
    };
    
    /**
     * {@inheritDoc}
     */
    @Override
    public TrackCursor<Cytoband> getCursor() {
        return new TrackCursor<Cytoband>() {
            // The feature iterator is built when the cursor is created, so the data is checked out
            // in getCursor. The cursor then walks every feature in the order the source yields
            // them.
            final Iterator<Feature> features = new ContainerFeatureSource( checkOutData(), getLength() ).getFeatureIterator();

            /**
             * {@inheritDoc}
             */
            public void close() {
            }

            /**
             * {@inheritDoc}
             */
            public boolean hasNext() {
                return features.hasNext();
            }

            /**
             * {@inheritDoc}
             */
            public TrackItem<Cytoband> next() {
                // Each call decodes one feature; a missing or wrongly typed annotation raises
                // IllegalArgumentException. The item's start and end come from the cytoband.
                final Cytoband cytoband = fromSerializedFeature( features.next() );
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

        };
    }
    
    /**
     * Fills the internal feature store with copies of the given cytobands.
     */
    public void initCytobands( Iterator<Cytoband> iterator, Integer size, int length, Activity monitor) throws InterruptedException {
        // Each band is stored as a copy through cloneAndSerializeAsFeature, and the IntMapper
        // hands the filler each band's end position.
        new FeatureContainerFiller<Cytoband>().addAllItems(iterator, 0, length, monitor, this, new FeatureProvider<Cytoband>() {

            public Feature toFeature( Cytoband value ) {
                return cloneAndSerializeAsFeature( value );
            }
            
        }, new FeatureContainerFiller.IntMapper<Cytoband>() {

            public int applyAsInt( Cytoband value ) {
                return value.getEnd();
            }
            
        });
    }

    /**
     * Maps features to the cytobands they carry.
     */
    public Iterator<Cytoband> featureToCytobandMappedIterator( Iterator<Feature> iterator ) {
        // Every feature goes through fromSerializedFeature, so one without a valid "CYTOBAND"
        // annotation raises IllegalArgumentException during iteration.
        return IteratorTools.getMappedIterator( iterator, new Mapper<Feature, Cytoband>() {

            public Cytoband getMappingOf( Feature f ) {
                return fromSerializedFeature( f );
            }});

    }

    /**
     * Returns the object under the "CYTOBAND" annotation, or throws IllegalArgumentException when
     * it is missing or not a Cytoband.
     */
    private Cytoband fromSerializedFeature( Feature f ) {
        Object ann = f.getFirstAnnotation( "CYTOBAND" );
        try {
            if (ann == null || !(ann instanceof Cytoband) ) {
                throw new IllegalArgumentException( "Feature does not represent a valid cytoband" );
            } else {
                return (Cytoband)ann;
            }
        } catch ( IllegalArgumentException e ) {
            throw wrapIllegalArgument( e );
        }
    }

    private Feature cloneAndSerializeAsFeature( Cytoband cb ) {
        Cytoband sequence = cb.copy();
        // The region is built from the copy's start and end, so a band at 100 to 250 yields a
        // feature over SimpleInterval(100, 250) with an empty name and the type "Cytoband".
        Feature f = new Feature( "", new Region(new SimpleInterval(sequence.getStart(), sequence.getEnd()) ), "Cytoband" );

        f.addAnnotation( "CYTOBAND", sequence );
        return f;
    }
    
    static private Feature asSerializedFeature( Cytoband cb ) {
        // Used by the builder; unlike cloneAndSerializeAsFeature it makes no copy, so the
        // annotation holds the object passed to add.
        Feature f = new Feature( "", new Region(new SimpleInterval(cb.getStart(), cb.getEnd()) ), "Cytoband" );

        f.addAnnotation( "CYTOBAND", cb );
        return f;
    }

    /**
     * One tracklet is created up front and handed to a TrackletFeatureBuilder. add, finish and
     * cleanup delegate to that driver, with cleanup discarding what was built.
     */
    public static BandTrackletBuilder createBuilder( Chromosome chromosome ) {
        final BandFeatureContainerTracklet tracklet = new BandFeatureContainerTracklet(chromosome);
        return new BandTrackletBuilder() {
            private TrackletFeatureBuilder<Cytoband, BandFeatureContainerTracklet> driver = new TrackletFeatureBuilder<Cytoband, BandFeatureContainerTracklet>(tracklet, new FeatureProvider<Cytoband>() {

                public Feature toFeature( Cytoband value ) {
                    return BandFeatureContainerTracklet.asSerializedFeature( value );
                }
            });
            
            public void cleanup() {
                driver.discard();               
            }

            public BandTracklet finish() {
                return driver.finish();
            }

            public void add( Cytoband value ) {
                driver.add(value );
            }

            public Cytoband createCytoband( String name, int length, int cpid, String label ) {
                // Only constructs a CytobandImpl; it is not stored until the caller passes it to
                // add.
                return new CytobandImpl( name, length, cpid, label );
            }

        };
    }

    private static IllegalArgumentException wrapIllegalArgument( IllegalArgumentException e ) {
        return e;
    }

}
