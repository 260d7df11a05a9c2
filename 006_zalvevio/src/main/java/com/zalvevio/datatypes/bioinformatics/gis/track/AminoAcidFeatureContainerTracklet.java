/*
 * Stores amino acid sequences for a chromosome as features in a lazily checked-out feature
 * container, each feature carrying its sequence as an annotation under one fixed key.
 * createTrackSession picks a session type by granularity, and the cursor and session turn features
 * back into sequences through fromSerializedFeature. createObjectInner builds a copy by feeding
 * this container's sequences through FeatureInitializer into a new instance. createBuilder fills a
 * new tracklet through FeatureContainerTrackletBuilder, and serialization goes through
 * AminoAcidFeatureContainerTrackletValue and the lazy-tracklet base state.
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

public class AminoAcidFeatureContainerTracklet extends AbstractLazyTracklet<FeatureContainer, AminoAcidSequence> implements
        AminoAcidTracklet, Replaceable, LazyReferenceClcObjectContainer {

    private static final long serialVersionUID = -8234691095054014427L;

    /**
     * The same key is used for writing and reading the annotation, so both sides must agree on it.
     */
    private static final String AMINO_ACID_KEY = "AMINO_ACID_SEQUENCE";

    /**
     * Pairs an empty instance from the private constructor with the value class that writeReplace
     * produces and restoreState reads.
     */
    public static final Resolvable RESOLVABLE = new Resolvable() {

        @Override
        public Replaceable getReplaceable() {
            return new AminoAcidFeatureContainerTracklet();
        }

        @Override
        public Class<?> getValueObjectClass() {
            return AminoAcidFeatureContainerTrackletValue.class;
        }
    };

    public AminoAcidFeatureContainerTracklet(final Chromosome chromosome) {
        super(chromosome);
    }

    /**
     * Creates an empty instance whose state is filled in afterwards, by copyFields in
     * createObjectInner or by restoreState.
     */
    private AminoAcidFeatureContainerTracklet() {
        super();
    }

    @Override
    public TrackSession<?> createTrackSession(final Executor exec, final Granularity maxGranularity) {
        final FeatureContainer container = checkOutData();
        switch (maxGranularity) {
            case ONE:
            case TEN:
                return new AminoAcidFeatureSourceTrackSession(exec, new ContainerFeatureSource(container, getLength()), this);
            case HUNDRED:
            case THOUSAND:
            case TEN_THOUSAND:
            case HUNDRED_THOUSAND:
                return new FeatureSourceTrackSession(exec, new ContainerFeatureSource(container, getLength()), "Amino acid", this);
            default:
                return new FeatureSourceCountTrackSession(exec, new ContainerFeatureSource(container, getLength()), "Amino acid", this, maxGranularity);
        }
    }

    @Override
    public String getClassKey() {
        // Returned as a literal, so renaming the class does not change the key.
        return "com.zalvevio.datatypes.bioinformatics.gis.track.AminoAcidFeatureContainerTracklet";
    }

    @Override
    protected FeatureContainer createDataObject() {
        // The new container is empty and sized to the tracklet length.
        return FactoryManager.getInstance().getFeatureContainerFactory().createFeatureContainer(getLength());
    }

    @Override
    public TrackCursor<AminoAcidSequence> getCursor() {
        return new FeatureTrackCursorMoveToPosition<AminoAcidSequence>(
                new ContainerFeatureSource(checkOutData(), getLength()), this,
                new FromFeatureConverter<AminoAcidSequence>() {

                    @Override
                    public AminoAcidSequence fromSerializedFeature(final Feature feature) {
                        return AminoAcidFeatureContainerTracklet.fromSerializedFeature(feature);
                    }
                }, new FeatureTrackCursorMoveToPosition.TrackItemConstructor<AminoAcidSequence>() {

                    @Override
                    public TrackItem<AminoAcidSequence> constructTrackItem(final AminoAcidSequence value) {
                        return new TrackItem<AminoAcidSequence>() {

                            @Override
                            public Tracklet<AminoAcidSequence> getTracklet() {
                                return AminoAcidFeatureContainerTracklet.this;
                            }

                            @Override
                            public int getStart() {
                                return value.getStart();
                            }

                            @Override
                            public int getEnd() {
                                return value.getEnd();
                            }

                            @Override
                            public AminoAcidSequence get() {
                                return value;
                            }
                        };
                    }
                }, "Amino acid");
    }

    @Override
    protected Tracklet<AminoAcidSequence> createObjectInner(final Activity activity)
            throws InterruptedException {
        final AminoAcidFeatureContainerTracklet clone = new AminoAcidFeatureContainerTracklet();
        super.copyFields(clone);
        final FeatureContainer fc = checkOutData();
        clone.initAminoAcids(featureToAminoAcidMappedIterator(fc.getIterator()), fc.getFeatureCount(), getLength(), activity);
        return clone;
    }

    /**
     * The converter copies each sequence before storing it, and FeatureInitializer uses each
     * sequence's end as its maximum position.
     */
    private void initAminoAcids(final Iterator<AminoAcidSequence> featureToVariantMappedIterator,
            final int featureCount, final int length, final Activity activity) throws InterruptedException {
        final FeatureInitializer<AminoAcidSequence> init = new FeatureInitializer<AminoAcidSequence>();
        init.initFromFeatures(featureToVariantMappedIterator, featureCount, length, activity, this, new ToFeatureConverter<AminoAcidSequence>() {

            @Override
            public Feature asSerializedFeature(final AminoAcidSequence value) {
                return AminoAcidFeatureContainerTracklet.this.cloneAndSerializeAsFeature(value);
            }
        }, new FeatureInitializer.ValueInformationProvider<AminoAcidSequence>() {

            @Override
            public int maxPositionForValue(final AminoAcidSequence value) {
                return (value).getEnd();
            }
        });
    }

    /**
     * Throws IllegalArgumentException when the feature has no annotation under the key or the
     * annotation is not a sequence.
     */
    public static AminoAcidSequence fromSerializedFeature(final Feature feature) {
        final Object annotation = feature.getFirstAnnotation(AMINO_ACID_KEY);
        if (annotation != null && annotation instanceof AminoAcidSequence) {
            final AminoAcidSequence sequence = (AminoAcidSequence) annotation;
            return sequence;
        }
        throw new IllegalArgumentException("Feature does not represent a valid amino acid sequence");
    }

    /**
     * The copy keeps the stored feature from sharing the caller's sequence object.
     */
    private Feature cloneAndSerializeAsFeature(AminoAcidSequence aminoAcid) {
        aminoAcid = aminoAcid.copy();
        final Feature feature = new Feature("", aminoAcid.getReferenceRegion(), "Amino acid");
        feature.addAnnotation(AMINO_ACID_KEY, aminoAcid);
        return feature;
    }

    /**
     * Unlike cloneAndSerializeAsFeature, this stores the given sequence itself; the builder uses
     * it.
     */
    private static Feature asSerializedFeature(final AminoAcidSequence aminoAcid) {
        final Feature feature = new Feature("", aminoAcid.getReferenceRegion(), "Amino acid");
        feature.addAnnotation(AMINO_ACID_KEY, aminoAcid);
        return feature;
    }

    /**
     * Package-private so the track session can use it; the mapping runs lazily, so an invalid
     * feature throws only when it is reached.
     */
    Iterator<AminoAcidSequence> featureToAminoAcidMappedIterator(final Iterator<Feature> iterator) {
        return IteratorTools.getMappedIterator(iterator, new Mapper<Feature,AminoAcidSequence>() {

            @Override
            public AminoAcidSequence getMappingOf(final Feature source) {
                return fromSerializedFeature(source);
            }
        });
    }

    /**
     * The builder fills a new tracklet for the chromosome; sequences added to it are stored
     * without copying.
     */
    public static AminoAcidTrackletBuilder createBuilder(final Chromosome chromosome) {
        final AminoAcidFeatureContainerTracklet tracklet = new AminoAcidFeatureContainerTracklet(chromosome);
        return new AminoAcidTrackletBuilder() {
            private FeatureContainerTrackletBuilder<AminoAcidSequence, AminoAcidFeatureContainerTracklet> featureBuilder =
                    new FeatureContainerTrackletBuilder<AminoAcidSequence, AminoAcidFeatureContainerTracklet>(tracklet, new ToFeatureConverter<AminoAcidSequence>() {

                        @Override
                        public Feature asSerializedFeature(final AminoAcidSequence aminoAcid) {
                            return AminoAcidFeatureContainerTracklet.asSerializedFeature(aminoAcid);
                        }
                    });

            @Override
            public void cleanup() {
                featureBuilder.cleanup();
            }

            @Override
            public AminoAcidTracklet finish() {
                return featureBuilder.finish();
            }

            @Override
            public void add(final AminoAcidSequence aminoAcid) {
                featureBuilder.add(aminoAcid);
            }

            @Override
            public AminoAcidSequence createAminoAcidSequence(final String proteinId, final byte[] reference, final Region referenceRegion, final List<AminoAcidVariant> variations) {
                return new AminoAcidSequenceImpl(proteinId, reference, referenceRegion, variations);
            }
        };
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final AminoAcidFeatureContainerTrackletValue value = new AminoAcidFeatureContainerTrackletValue();
        super.writeReplaceAbstractLazyTracklet(value);
        return value;
    }

    @Override
    public void restoreState(final Object state) throws ObjectStreamException {
        final AminoAcidFeatureContainerTrackletValue value = (AminoAcidFeatureContainerTrackletValue) state;
        super.restoreStateAbstractLazyTracklet(value);
    }

    @Override
    public List<ClcObject> getEagerContainedObjects() {
        return Collections.emptyList();
    }

    @Override
    public void effectEagerToLazyTransition() {
    }
}
