/*
 * Stores amino acid sequences for one chromosome as features in a feature container that the lazy
 * base class supplies through checkOutData. Each feature carries its sequence under the
 * "AMINO_ACID_SEQUENCE" annotation and spans the sequence's reference region. Sequences enter in
 * two ways: through the builder from createBuilder, which wraps the given objects, or through
 * initAminoAcids, which wraps copies. They are read back by decoding that annotation in the
 * cursor, the mapped iterator and the track sessions. Serialization swaps the tracklet for an
 * AminoAcidFeatureContainerTrackletValue that restoreState reads back.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.ContainerFeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.AminoAcidFeatureContainerTrackletValue;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.datatypes.bioinformatics.aminoacid.AminoAcidSequenceImpl;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A tracklet based on a feature container (Aminoacid).
 * <p>
 * This tracklet is storing amino acids internally as features.
 * <p>
 * Each feature carries its amino acid sequence as an annotation and spans the sequence's reference region.
 * All other feature properties are ignored.
 */
public class AminoAcidFeatureContainerTracklet extends AbstractLazyTracklet<FeatureContainer, AminoAcidSequence> implements AminoAcidTracklet, Replaceable, LazyReferenceClcObjectContainer {

    /**
     * Serial uid
     */
    private static final long serialVersionUID = -8234691095054014427L;

    /**
     * The resolvable for this class. 
     */
    public static final Resolvable RESOLVABLE = new Resolvable() {
        
        // Gives the persistence layer an empty instance built with the private constructor;
        // restoreState then fills it from an AminoAcidFeatureContainerTrackletValue.
        public Replaceable getReplaceable() {
            return new AminoAcidFeatureContainerTracklet();
        }

        public Class<?> getValueObjectClass() {
            return AminoAcidFeatureContainerTrackletValue.class;
        }
    };

    /**
     * Creates a new amino acid tracklet for a chromosome.
     * @param c the chromosome.
     */
    public AminoAcidFeatureContainerTracklet ( Chromosome c ) {
        super( c );
    }

    private AminoAcidFeatureContainerTracklet() {
        super();
    }

    /**
     * Picks the session by zoom level: ONE and TEN get an AminoAcidFeatureTrackSession, HUNDRED
     * through HUNDRED_THOUSAND get a FeatureTrackSession2 labelled "Amino acid", and every other
     * granularity gets a FeatureCountTrackSession, which is also handed the granularity. Each
     * branch wraps the same checked-out container in a new ContainerFeatureSource bounded by the
     * tracklet length.
     */
    public TrackSession<?> createTrackSession( Executor executor, Granularity granularity ) {
        FeatureContainer fc = checkOutData();
        try {
            switch( granularity ) {
                case ONE:
                case TEN:
                    return new AminoAcidFeatureTrackSession(executor, new ContainerFeatureSource(fc, getLength()), this);
                case HUNDRED:
                case THOUSAND:
                case TEN_THOUSAND:
                case HUNDRED_THOUSAND:
                    return new FeatureTrackSession2(executor, new ContainerFeatureSource(fc, getLength()), "Amino acid",this);
                default:
                    return new FeatureCountTrackSession(executor, new ContainerFeatureSource(fc, getLength()), "Amino acid", this, granularity);
            }
        } catch ( IllegalArgumentException e ) {
            // wrapIllegalArgument returns its argument, so the original exception is rethrown
            // unchanged.
            throw wrapIllegalArgument( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getClassKey() {
        // The key is a fixed string rather than the class name, so moving or renaming the class
        // leaves it unchanged.
        return "com.zalvevio.datatypes.bioinformatics.gis.track.AminoAcidFeatureContainerTracklet";
    }

    /**
     * {@inheritDoc}
     */
    protected FeatureContainer createDataObject() {
        // The container is sized by the tracklet length, the same bound each
        // ContainerFeatureSource in this class is given.
        return FactoryManager.getInstance().getFeatureContainerFactory().createFeatureContainer( getLength() );
    }

    /**
     * {@inheritDoc}
     */
    public TrackCursor<AminoAcidSequence> getCursor() {
        // The converter pulls the sequence out of each feature's annotation. The mapper exposes
        // that sequence as a TrackItem whose start and end come from the sequence itself, not from
        // the feature region.
        return new FeatureWindowCursor<AminoAcidSequence>(new ContainerFeatureSource(checkOutData(), getLength()), this, new FeatureConverter<AminoAcidSequence>() {

            public AminoAcidSequence fromFeature( Feature f ) {
                return AminoAcidFeatureContainerTracklet.fromSerializedFeature( f );
            }
        
        }, new FeatureWindowCursor.ItemMapper<AminoAcidSequence>() {

            public TrackItem<AminoAcidSequence> toItem( final AminoAcidSequence value ) {
                return new TrackItem<AminoAcidSequence>() {

                    public Tracklet<AminoAcidSequence> getTracklet() {
                        return AminoAcidFeatureContainerTracklet.this;
                    }

                    public int getStart() {
                        return value.getStart();
                    }

                    public int getEnd() {
                        return value.getEnd();
                    }

                    public AminoAcidSequence get() {
                        return value;
                    }
                };
            }


        }, "Amino acid");
    }

    /**
     * {@inheritDoc}
     */
    protected Tracklet<AminoAcidSequence> createObjectInner( Activity monitor ) throws InterruptedException {
        // Base fields are copied first. Then every feature of this tracklet is decoded back to its
        // sequence and re-added to the new tracklet's container through copy(). The current
        // feature count is passed as the expected number of items.
        final AminoAcidFeatureContainerTracklet newTracklet = new AminoAcidFeatureContainerTracklet();
        super.copyFields( newTracklet );
        FeatureContainer oldDataObject = checkOutData();
        newTracklet.initAminoAcids(featureToAminoAcidMappedIterator(oldDataObject.getIterator()), oldDataObject.getFeatureCount(), getLength(), monitor);
        return newTracklet;
    }

    /**
     * Used to create the internal feature store.
     * @param iterator      The amino acid sequences to store.
     * @param size          The number of sequences.
     * @param length        The length.
     * @param monitor       The monitor.
     * @throws InterruptedException Thrown if the operation is interrupted. 
     */
    private void initAminoAcids( Iterator<AminoAcidSequence> iterator, int size, int length, Activity monitor) throws InterruptedException {
        // Each sequence is wrapped by cloneAndSerializeAsFeature, and the IntMapper hands the
        // filler each sequence's end position.
        new FeatureContainerFiller<AminoAcidSequence>().addAllItems(iterator, size, length, monitor, this, new FeatureProvider<AminoAcidSequence>() {

            public Feature toFeature( AminoAcidSequence value ) {
                return cloneAndSerializeAsFeature( value );
            }
            
        }, new FeatureContainerFiller.IntMapper<AminoAcidSequence>() {

            public int applyAsInt( AminoAcidSequence value ) {
                return value.getEnd();
            }
            
        });
    }

    /**
     * Reverses the feature encoding: returns the object under the "AMINO_ACID_SEQUENCE"
     * annotation. It throws IllegalArgumentException when that annotation is missing or holds
     * another type, so a feature not built this way fails in the cursor and in the mapped
     * iterator.
     */
    public static AminoAcidSequence fromSerializedFeature( Feature f ) {
        Object ann = f.getFirstAnnotation( "AMINO_ACID_SEQUENCE" );
        try {
            if (ann == null || !(ann instanceof AminoAcidSequence) ) {
                throw new IllegalArgumentException( "Feature does not represent a valid amino acid sequence" );
            } else {
                return (AminoAcidSequence)ann;
            }
        } catch ( IllegalArgumentException e ) {
            throw wrapIllegalArgument( e );
        }
    }

    /**
     * Copies the amino acid sequence and wraps the copy in a feature.
     */
    private Feature cloneAndSerializeAsFeature( AminoAcidSequence aas ) {
        // Used when filling from an existing tracklet. The feature gets an empty name, the copy's
        // reference region and the type "Amino acid", and the copy is stored as the annotation.
        AminoAcidSequence sequence = aas.copy();
        Feature f = new Feature( "", sequence.getReferenceRegion(), "Amino acid" );

        f.addAnnotation( "AMINO_ACID_SEQUENCE", sequence );
        return f;
    }
    
    /**
     * Wraps the amino acid sequence in a feature without copying it.
     */
    static private Feature asSerializedFeature( AminoAcidSequence aas ) {
        // Used by the builder; unlike cloneAndSerializeAsFeature it makes no copy, so the
        // annotation holds the same object the caller passed to add.
        Feature f = new Feature( "", aas.getReferenceRegion(), "Amino acid" );

        f.addAnnotation( "AMINO_ACID_SEQUENCE", aas );
        return f;
    }

    /**
     * Maps features to the amino acid sequences they carry.
     */
    Iterator<AminoAcidSequence> featureToAminoAcidMappedIterator( Iterator<Feature> iterator ) {
        // Every feature goes through fromSerializedFeature, so one without a valid annotation
        // raises IllegalArgumentException during iteration.
        return IteratorTools.getMappedIterator( iterator, new Mapper<Feature, AminoAcidSequence>() {

            public AminoAcidSequence getMappingOf( Feature f ) {
                return fromSerializedFeature( f );
            }});

    }
    
    /**
     * One tracklet is created up front and handed to a TrackletFeatureBuilder. add, finish and
     * cleanup all delegate to that driver. createAminoAcidSequence only constructs an
     * AminoAcidSequenceImpl and does not add it; the caller still has to pass it to add.
     */
    public static AminoAcidTrackletBuilder createBuilder( Chromosome chromosome ) {
        final AminoAcidFeatureContainerTracklet tracklet = new AminoAcidFeatureContainerTracklet(chromosome);
        return new AminoAcidTrackletBuilder() {
            private TrackletFeatureBuilder<AminoAcidSequence, AminoAcidFeatureContainerTracklet> driver = new TrackletFeatureBuilder<AminoAcidSequence, AminoAcidFeatureContainerTracklet>(tracklet, new FeatureProvider<AminoAcidSequence>() {

                public Feature toFeature( AminoAcidSequence value ) {
                    return AminoAcidFeatureContainerTracklet.asSerializedFeature( value );
                }
            });
            
            public void add( AminoAcidSequence value ) {
                driver.add(value );
            }

            public AminoAcidSequence createAminoAcidSequence( String ref, byte[] b, Region r, List<AminoAcidVariant> aminoAcidsVariants ) {
                return new AminoAcidSequenceImpl( ref, b, r, aminoAcidsVariants );
            }

            public AminoAcidTracklet finish() {
                return driver.finish();
            }

            public void cleanup() {
                driver.discard();
            }
        };
    }

    /**
     * Serialization writes this value object, filled by the base class, in place of the tracklet.
     */
    public Object writeReplace() throws ObjectStreamException {
        AminoAcidFeatureContainerTrackletValue ret = new AminoAcidFeatureContainerTrackletValue();
        super.writeReplaceAbstractLazyTracklet( ret );
        return ret;
    }

    public void restoreState( Object cloningRepresentation ) throws ObjectStreamException {
        // The cast requires an AminoAcidFeatureContainerTrackletValue; any other representation
        // raises ClassCastException.
        super.restoreStateAbstractLazyTracklet( (AminoAcidFeatureContainerTrackletValue) cloningRepresentation );
    }

    /**
     * No objects are held eagerly, so the list is always empty and the eager-to-lazy transition
     * below has nothing to do.
     */
    public List<ClcObject> getEagerContainedObjects() {
        return Collections.emptyList();
    }

    public void effectEagerToLazyTransition() {
        // Does nothing
    }
    
    private static IllegalArgumentException wrapIllegalArgument( IllegalArgumentException e ) {
        return e;
    }
}
