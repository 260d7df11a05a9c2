/*
 * Stores one chromosome's variants as features in a FeatureContainer, converting each variant to a
 * feature on the way in and back to a variant on the way out. Variants are written either through
 * the builder from createBuilder or through initVariants, and both use asSerializedFeature. Reads
 * through getCursor and featureToVariantMappedIterator go through fromSerializedFeature and mark
 * AbstractVariant results unmodifiable. createTrackSession picks a per-variant session at
 * granularity ONE and a bucketed count session otherwise. Serialization swaps the tracklet for a
 * VariantFeatureContainerTrackletValue in writeReplace, and RESOLVABLE supplies the empty instance
 * that restoreState fills back in.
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

final public class VariantFeatureContainerTracklet extends
        AbstractLazyTracklet<FeatureContainer, Variant> implements
        VariantTracklet, Replaceable {

    private static final long serialVersionUID = 1L;

    VariantFeatureContainerTracklet(Chromosome chr) {
        super(chr);
    }

    /**
     * Empty instance used by createObjectInner and by RESOLVABLE before state is copied or
     * restored into it.
     */
    private VariantFeatureContainerTracklet() {
        super();
    }

    @Override
    public String getClassKey() {
        return
                "com.zalvevio.datatypes.bioinformatics.gis.track.VariantFeatureContainerTracklet";
    }

    @Override
    protected VariantFeatureContainerTracklet createObjectInner(Activity activity) throws InterruptedException {
        	// Builds the copy by first copying the inherited fields, then converting every stored
        	// feature back to a variant and loading those variants into the new tracklet through
        	// initVariants.
        	VariantFeatureContainerTracklet tracklet = new VariantFeatureContainerTracklet();
            super.copyFields(tracklet);
            FeatureContainer features = checkOutData();
            Iterator<Variant> variantIterator = featureToVariantMappedIterator(features.getIterator());
            tracklet.initVariants(variantIterator, features.getFeatureCount(), getLength(), activity);
            return tracklet;
    }

    /**
     * Gives the loader two callbacks: one turns a variant into the feature that is stored, and the
     * other supplies the variant's alteration end as its int key.
     */
    void initVariants(Iterator<Variant> features, Integer featureCount, Integer activitySpan, Activity activity) throws InterruptedException {
    	TrackletItemLoader<FeatureContainer, Variant> loader = new TrackletItemLoader<FeatureContainer, Variant>();
        loader.addAllItems(features, featureCount, activitySpan, activity, this,
        		new FeatureProvider<Variant>() {
				@Override
				public Feature toFeature(Variant item) {
					return asSerializedFeature(item);
				}
			},
			new TrackletItemLoader.IntMapper<Variant>() {
				@Override
				public int applyAsInt(Variant item) {
					return item.getSequenceAlteration().getEnd();
				}
			});
    }

    @Override
    public VariantTrack getTrack() {
        return (VariantTrack) this.getContainerObject();
    }

    @Override
    public Integer getVariantCount() {
        // The count is read from the container each time rather than kept in a separate field.
        return checkOutData().getFeatureCount();
    }

    @Override
    protected FeatureContainer createDataObject() {
        // New containers are created with the tracklet length.
        return FactoryManager.getInstance().getFeatureContainerFactory()
                .createFeatureContainer(getLength());
    }

    @Override
    public TrackCursorMoveToPosition<Variant> getCursor() {
        // Each call builds a new source and cursor over the current container.
        final ContainerFeatureSource source = new ContainerFeatureSource(checkOutData(), getLength());
        return new FeatureWindowCursor<>(source, this, new FeatureConverter<Variant>() {
            @Override
            public Variant fromFeature(Feature feature) {
                return fromSerializedFeature(feature);
            }
        }, new FeatureWindowCursor.ItemMapper<Variant>() {
            @Override
            public TrackItem<Variant> toItem(final Variant value) {
                return new TrackItem<Variant>() {
                	// The variant is made unmodifiable once, when the item is built, so get,
                	// getStart and getEnd all read this same instance.
                	private final Variant counted = unmodifiableVariant(value);

                    @Override
                    public Variant get() {
                        return counted;
                    }

                    @Override
                    public int getStart() {
                        return counted.getSequenceAlteration().getStart();
                    }

                    @Override
                    public int getEnd() {
                        return counted.getSequenceAlteration().getEnd();
                    }

                    @Override
                    public Tracklet<Variant> getTracklet() {
                        return VariantFeatureContainerTracklet.this;
                    }
                };
            }
        }, "Variant");
    }

    @Override
    public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
        FeatureContainer features = checkOutData();
        // At granularity ONE, each variant is served by VariantFeatureTrackSession; at any other
        // granularity, FeatureCountTrackSession counts features of type "Variant" per bucket.
        return granularity == Granularity.ONE ? 
                new VariantFeatureTrackSession(executor, new ContainerFeatureSource(features, getLength()), this) :
                    new FeatureCountTrackSession(executor, new ContainerFeatureSource(features, getLength()), "Variant", this, granularity);
    }

    @Override
	protected boolean sameContentsAsInner(AbstractClcObject other) {
		// The two containers are compared only after the inherited comparison passes.
		if (!super.sameContentsAsInner(other))
			return false;
		FeatureContainer myCont = this.checkOutData();
		FeatureContainer otherCont = ((VariantFeatureContainerTracklet)other).checkOutData();
		return FeatureContainerEquality.featureContainersEqual(myCont, otherCont);
	}

	@Override
	protected boolean handleLazily(FeatureContainer data) {
		// The count must be strictly greater than the threshold, so exactly 200 features are not
		// handled lazily.
		return TrackLimits.LAZY_THRESHOLD < data.getFeatureCount();
	}
	
    /**
     * Gives the persistence layer an empty tracklet and the value class to restore it from.
     */
    public static final Resolvable RESOLVABLE = new Resolvable() {
        @Override
        public Replaceable getReplaceable() {
            return new VariantFeatureContainerTracklet();
        }
        @Override
        public Class<?> getValueObjectClass() {
            return VariantFeatureContainerTrackletValue.class;
        }
    };

    @Override
    public Object writeReplace() throws ObjectStreamException {
    	// The inherited lazy-tracklet state is copied into the value object, which is written in
    	// place of this tracklet.
    	VariantFeatureContainerTrackletValue replacer = new VariantFeatureContainerTrackletValue();
        super.writeReplaceAbstractLazyTracklet(replacer);
        return replacer;
    }

    @Override
    public void restoreState(Object replacer) throws ObjectStreamException {
        super.restoreStateAbstractLazyTracklet((VariantFeatureContainerTrackletValue) replacer);
    }
    
    /**
     * The builder starts from a new tracklet for the given chromosome and returns it from finish.
     */
    public static VariantTrackletBuilder createBuilder(Chromosome chr) {
    	VariantFeatureContainerTracklet tracklet = new VariantFeatureContainerTracklet(chr);
    	return new VariantTrackletBuilderImpl(tracklet);
    }
    
    private static Feature asSerializedFeature(Variant variant) {
		return FeatureVariantFactory.createFeatureVariant(variant);
	}

	private static Variant fromSerializedFeature(Feature feature) {
		Variant v = FeatureVariantFactory.getVariantFromFeature(feature);
		// A feature that does not decode to a variant fails here, so cursors and iterators never
		// receive null.
		if (v == null)
			throw new IllegalArgumentException("Feature does not represent a valid Variant");
		return v;
	}
        
	/**
	 * Adapts TrackletFeatureBuilder to VariantTrackletBuilder, storing each added variant through
	 * asSerializedFeature; cleanup discards the builder's work.
	 */
	private static class VariantTrackletBuilderImpl implements VariantTrackletBuilder {

		private TrackletFeatureBuilder<Variant, VariantFeatureContainerTracklet> builder;
		
		VariantTrackletBuilderImpl(VariantFeatureContainerTracklet tracklet) {
	            builder = new TrackletFeatureBuilder<>(tracklet, new FeatureProvider<Variant>() {
				@Override
				public Feature toFeature(Variant item) {
					return asSerializedFeature(item);
				}
			});
		}
		@Override
		public void cleanup() {
			builder.discard();
		}

		@Override
		public void add(Variant item) {
			builder.add(item);
		}

		@Override
		public VariantTracklet finish() {
			return builder.finish();
		}
	}

	private static final class FeatureToVariantMapper implements Mapper<Feature, Variant> {
		@Override
		public Variant getMappingOf(Feature feature) {
			// Each mapped variant is made unmodifiable before callers see it.
			return unmodifiableVariant(fromSerializedFeature(feature));
		}
	}

	static Iterator<Variant> featureToVariantMappedIterator(Iterator<Feature> featureIterator) {
		return IteratorTools.getMappedIterator(featureIterator, new FeatureToVariantMapper());
	}

	private static Variant unmodifiableVariant(Variant variant) {
		// Only AbstractVariant instances can be locked; any other Variant is returned unchanged.
		if (variant instanceof AbstractVariant) {
			AbstractVariant av = (AbstractVariant)variant;
			av.makeUnmodifiable();
		}
		return variant;
	}

}
