/*
 * Stores the variants of one chromosome as serialized features in a FeatureContainer. Each Variant
 * becomes a Feature on the way in and is decoded back on the way out. Data enters either through
 * the builder returned by createBuilder, which hands variants to a
 * FeatureContainerTrackletBuilder, or through initVariants, which streams an iterator through
 * FeatureInitializer using the same conversion. The cursor, track sessions, counts and content
 * comparison all read the container through checkOutData, and variants read back through the
 * mapper or the cursor are frozen when they are AbstractVariant instances. For persistence, the
 * object is swapped for a VariantFeatureContainerTrackletValue, and RESOLVABLE supplies the empty
 * instance that restoreState fills.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursorMoveToPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.ContainerFeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureVariantFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.AbstractVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.VariantFeatureContainerTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Iterator;
import java.util.concurrent.Executor;

/**
   Implementation of VariantTracklet based on FeatureContainer
*/
public final class VariantFeatureContainerTracklet
    extends AbstractLazyTracklet<FeatureContainer,Variant>
    implements VariantTracklet, Replaceable {

    /**
     * Package-private; createBuilder uses it to bind a new, empty tracklet to its chromosome
     * before any variants are added.
     */
    VariantFeatureContainerTracklet(Chromosome chromosome) {
        super(chromosome);
    }

    /**
     * Yields an instance with no chromosome, used for clones in createObjectInner and as the blank
     * object RESOLVABLE returns for restoreState to fill.
     */
    private VariantFeatureContainerTracklet() {
    }

    public String getClassKey() {
        return CLASS_KEY;
    }

    /**
     * The clone gets no shared container: this tracklet's features are decoded back into Variants
     * and re-encoded into the clone's own data through initVariants.
     */
    protected VariantFeatureContainerTracklet createObjectInner(Activity activity) throws InterruptedException {
        VariantFeatureContainerTracklet clone = new VariantFeatureContainerTracklet();
        // Base fields are copied before the variant data is rebuilt, so the clone's own getLength
        // and chromosome settings exist when initVariants runs.
        super.copyFields(clone);
        FeatureContainer fc = checkOutData();
        // The known feature count and this tracklet's length are passed along with the decoded,
        // unmodifiable variants.
        clone.initVariants(featureToVariantMappedIterator(fc.getIterator()),
                           fc.getFeatureCount(),
                           getLength(),
                           activity);
        return clone;
    }

    /**
       Initialize this VariantFeatureContainerTracklet with an Iterator
       over the variants in the tracklet, and a number of other related parameters.
       @param variants An Iterator over the variants in the tracklet. Mustn't be null.
       @param featureCount The number of variants in this Tracklet, or null if it is not known.
       @param chromosomeLength The length of the Chromosome belonging to this tracklet,
       or null if it is not known.
       @param activity The activity reporting progress.
    */
    void initVariants(Iterator<Variant> variants,
                                     Integer featureCount,
                                     Integer chromosomeLength,
                                     Activity activity) throws InterruptedException {
        FeatureInitializer<Variant> init = new FeatureInitializer<Variant>();
        // Supplies the two callbacks FeatureInitializer needs: how to encode each Variant as a
        // Feature, and the furthest position each one reaches.
        init.initFromFeatures(variants,featureCount,chromosomeLength,activity,this,
                              new ToFeatureConverter<Variant>() {
                                  public Feature asSerializedFeature(Variant o) {
                                      return VariantFeatureContainerTracklet.asSerializedFeature(o);
                                  }
                              },
                              new FeatureInitializer.ValueInformationProvider<Variant>() {
                                  public int maxPositionForValue(Variant variant) {
                                      // The end of the sequence alteration counts as the variant's
                                      // maximum position; an alteration spanning 100 to 105
                                      // reports 105.
                                      return variant.getSequenceAlteration().getEnd();
                                  }
                              });
    }

    public VariantTrack getTrack() {
        return (VariantTrack) getContainerObject();
    }

    public Integer getVariantCount() {
        return checkOutData().getFeatureCount();
    }

    /**
     * The new container is sized from this tracklet's length.
     */
    protected FeatureContainer createDataObject() {
        return FactoryManager.getInstance().getFeatureContainerFactory().createFeatureContainer(getLength());
    }

    /**
     * Each call wraps the current container in a new ContainerFeatureSource; features are decoded
     * with fromSerializedFeature, which throws IllegalArgumentException for a feature that is not
     * a variant.
     */
    public TrackCursorMoveToPosition<Variant> getCursor() {
        return new FeatureTrackCursorMoveToPosition<Variant>(new ContainerFeatureSource(checkOutData(),getLength()),
                this,
                new FromFeatureConverter<Variant>() {
                    public Variant fromSerializedFeature(Feature feature) {
                        return VariantFeatureContainerTracklet.fromSerializedFeature(feature);
                    }
                },
                new FeatureTrackCursorMoveToPosition.TrackItemConstructor<Variant>() {
                    public TrackItem<Variant> constructTrackItem(final Variant variant) {
                        return new TrackItem<Variant>() {
                            // The variant is frozen once, when the item is built, so get, getStart
                            // and getEnd all read the same unmodifiable instance.
                            private final Variant unmodifiablevariant = unmodifiableVariant(variant);
                            public Variant get() {
                                return unmodifiablevariant;
                            }

                            public int getStart() {
                                return unmodifiablevariant.getSequenceAlteration().getStart();
                            }

                            public int getEnd() {
                                return unmodifiablevariant.getSequenceAlteration().getEnd();
                            }

                            public Tracklet<Variant> getTracklet() {
                                // Points back to the enclosing tracklet, not to the anonymous
                                // constructor object.
                                return VariantFeatureContainerTracklet.this;
                            }
                        };
                    }
                },
                "Variant");
    }

    /**
     * Granularity.ONE yields a session that returns the variants themselves; any other granularity
     * yields a session that counts "Variant" features over the same source.
     */
    public TrackSession<?> createTrackSession(Executor exec, Granularity granularity) {
        FeatureContainer container = checkOutData();
        if (granularity == Granularity.ONE)
            return new VariantFeatureSourceTrackSession(exec,new ContainerFeatureSource(container,getLength()),this);
        return new FeatureSourceCountTrackSession(exec,new ContainerFeatureSource(container,getLength()),"Variant",this,granularity);
    }

    protected boolean sameContentsAsInner(AbstractClcObject o) {
        if (!super.sameContentsAsInner(o))
            return false;
        // The container comparison runs only after the base comparison succeeds, and the cast
        // requires o to be a VariantFeatureContainerTracklet at this point.
        return FeatureContainerTools.haveSameFeatures(checkOutData(),((VariantFeatureContainerTracklet) o).checkOutData());
    }

    protected boolean handleLazily(FeatureContainer object) {
        // Lazy handling needs a count strictly above the threshold; a container holding exactly
        // TRACKLET_VARIANTS features returns false.
        return LazyTrackThresholds.TRACKLET_VARIANTS < object.getFeatureCount();
    }

    /**
     * Pairs a blank tracklet with the value class, so stored state can be read back through
     * restoreState.
     */
    public static final Resolvable RESOLVABLE = new Resolvable() {

            public Replaceable getReplaceable() {
                return new VariantFeatureContainerTracklet();
            }

            public Class<?> getValueObjectClass() {
                return VariantFeatureContainerTrackletValue.class;
            }
    };


    /**
     * Only the state held by AbstractLazyTracklet is written; this class adds no fields of its own
     * to the value.
     */
    public Object writeReplace() throws ObjectStreamException {
        VariantFeatureContainerTrackletValue value = new VariantFeatureContainerTrackletValue();
        super.writeReplaceAbstractLazyTracklet(value);
        return value;
    }

    public void restoreState(Object o) throws ObjectStreamException {
        VariantFeatureContainerTrackletValue value = (VariantFeatureContainerTrackletValue) o;
        super.restoreStateAbstractLazyTracklet(value);
    }

    private final static String CLASS_KEY = "com.zalvevio.datatypes.bioinformatics.gis.track.VariantFeatureContainerTracklet";

    private static final long serialVersionUID = 1L;

    /**
     * The tracklet is created up front; the returned builder fills it through add calls and hands
     * it back from finish.
     */
    public static VariantTrackletBuilder createBuilder(Chromosome chromosome) {
        VariantFeatureContainerTracklet t = new VariantFeatureContainerTracklet(chromosome);
        return new VariantFeatureContainerTrackletBuilder(t);
    }


    /**
     * Delegates every call to a FeatureContainerTrackletBuilder configured with this class's
     * Variant-to-Feature encoding.
     */
    private static class VariantFeatureContainerTrackletBuilder
    implements VariantTrackletBuilder {

        VariantFeatureContainerTrackletBuilder(VariantFeatureContainerTracklet tracklet) {
            featureBuilder = new FeatureContainerTrackletBuilder<Variant, VariantFeatureContainerTracklet>(tracklet,new ToFeatureConverter<Variant>() {
                    public Feature asSerializedFeature(Variant value) {
                        return VariantFeatureContainerTracklet.asSerializedFeature(value);
                    }

            });
        }

        public void cleanup() {
            featureBuilder.cleanup();
        }

        public void add(Variant value) {
            featureBuilder.add(value);
        }

        public VariantTracklet finish() {
           return featureBuilder.finish();
        }

        private FeatureContainerTrackletBuilder<Variant, VariantFeatureContainerTracklet> featureBuilder;
    }

    private static Feature asSerializedFeature(Variant variant) {
        Feature feature = FeatureVariantFactory.createFeatureVariant(variant);
        return feature;
    }

    /**
     * A feature that FeatureVariantFactory cannot read as a variant makes it return null, and that
     * is turned into an exception here rather than passing null on.
     */
    private static Variant fromSerializedFeature(Feature feature) {
        Variant v = FeatureVariantFactory.getVariantFromFeature(feature);
        if (v==null)
            throw new IllegalArgumentException("Feature does not represent a valid Variant");
        return v;
    }

    /**
     * Each feature is decoded and then frozen by SerializedFeatureToVariantMapper;
     * VariantFeatureSourceTrackSession and createObjectInner both read variants this way.
     */
    static Iterator<Variant> featureToVariantMappedIterator(Iterator<Feature> iterator) {
        return IteratorTools.getMappedIterator(iterator, new SerializedFeatureToVariantMapper());
    }

    private static final class SerializedFeatureToVariantMapper
        implements Mapper<Feature,Variant> {

        public Variant getMappingOf(Feature feature) {
            return unmodifiableVariant(fromSerializedFeature(feature));
        }

    }

    /**
     * Only AbstractVariant instances are frozen, in place, so the caller's object itself becomes
     * unmodifiable; any other Variant is returned unchanged.
     */
    private static Variant unmodifiableVariant(Variant variant) {
        if (variant instanceof AbstractVariant) {
            ((AbstractVariant) variant).makeUnmodifiable();
            return variant;
        }
        else return variant;
    }

}
