/*
 * Holds the variants of one chromosome by wrapping each Variant in a Feature, whose region is the
 * variant's alteration span and whose annotation is the Variant itself, and keeping those features
 * in a FeatureContainer that is created on demand. Reading converts features back into variants
 * through fromSerializedFeature, for cursors, copies and track sessions. Every path that adds data
 * first calls checkOutData, then adds features, then calls checkInData. Serialization swaps the
 * tracklet for a VariantFeatureContainerTrackletValue, and the static Resolvable rebuilds it from
 * that value.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.VariantFeatureContainerTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Iterator;
import java.util.concurrent.Executor;

public final class VariantFeatureContainerTracklet extends AbstractLazyTracklet<FeatureContainer, Variant> implements VariantTracklet, Replaceable {

	
	private final static long serialVersionUID = 1L;
	/**
	 * Pairs with writeReplace and restoreState by supplying a blank instance and the value class
	 * used to restore it.
	 */
	public final static Resolvable resolvable;

	static {

		resolvable = new Resolvable() {

			public Replaceable getReplaceable() {
				return new VariantFeatureContainerTracklet();
			}

			public Class<?> getValueObjectClass() {
				return VariantFeatureContainerTrackletValue.class;
			}
		};
	}

	/**
	 * Index 0 is both the feature type and the annotation key that holds the Variant, index 1 is
	 * the class key, and index 2 is the exception message in fromSerializedFeature.
	 */
	private static final String[] lookupStrings;
	static {
		String[] encoded = new String[3];
		encoded[ 0] = "";
		encoded[ 1] = "";
		encoded[ 2] = "";
		// each string is XOR-encoded with a repeating five-character key
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				chars[pos] = (char) (chars[pos] ^ getKeyChar(pos % 5));
			}
			encoded[i] = new String(chars).intern();
		}
		lookupStrings = encoded;
	}

	/**
	 * Passed to getSortedIterator when a cursor is built.
	 */
	private static final String sortedIteratorKey;
	static {
		char[] chars = "".toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			chars[pos] = (char) (chars[pos] ^ getCursorKeyChar(pos % 5));
		}
		sortedIteratorKey = new String(chars).intern();
	}

	/**
	 * Callers pass pos % 5, so the index is 0 to 4; index 4 takes the default branch.
	 */
	private static int getKeyChar(int index) {
		int key;
		switch (index) {
		default: key = 'O'; break;
		case 0: key = 'D'; break;
		case 1: key = '('; break;
		case 2: key = 'A'; break;
		case 3: key = 'd'; break;
		}
		return key;
	}

	private static int getCursorKeyChar(int index) {
		int key;
		switch (index) {
		default: key = 113; break;
		case 0: key = 84; break;
		case 1: key = 75; break;
		case 2: key = 5; break;
		case 3: key = 37; break;
		}
		return key;
	}

	VariantFeatureContainerTracklet(Chromosome chromosome) {
		super(chromosome);
	}
	
	/**
	 * Used by the Resolvable and by createObjectInner to get an empty instance that is filled in
	 * afterwards.
	 */
	private VariantFeatureContainerTracklet() {}

	public String getClassKey() {
		return lookupStrings[1];
	}

	@Override
	protected VariantFeatureContainerTracklet createObjectInner(Activity activity) throws InterruptedException {
		VariantFeatureContainerTracklet ret = new VariantFeatureContainerTracklet();
		super.copyFields(ret);
		FeatureContainer data = checkOutData();
		ret.initVariants(featureToVariantMappedIterator(data.getIterator()), data.getFeatureCount(), getLength(), activity);
		return ret;
	}
	/**
	 * Progress is count / total when a positive count is given; 50 of 200 variants gives 0.25. A
	 * null or zero count falls back to maxEnd / length, so a length of 1000 and a variant ending
	 * at 250 gives 0.25. With neither value, progress is NaN until the final 1.0.
	 */
	void initVariants(Iterator<Variant> iterator, Integer totalVariantCount, Integer length, Activity activity) throws InterruptedException {
        FeatureContainer data = checkOutData();
        int total;
        if (totalVariantCount != null) {
            total = totalVariantCount;
        } else {
            if (length == null) {
                activity.setProgress(Double.NaN);
            }
            total = 0;
        }
        int count = 0;
        int maxEnd = 0;
        while (iterator.hasNext()) {
            Variant variant = iterator.next();
            data.add(asSerializedFeature(variant));
            count++;
            // Runs once per variant, so a stop request is seen between additions.
            activity.checkStop();
            if (0 < total) {
                activity.setProgress((double) count / total);
            } else if (length != null) {
                // without a variant count, report progress by position along the chromosome
                maxEnd = Math.max(maxEnd, variant != null ? variant.getSequenceAlteration().getEnd() : 0);
                activity.setProgress((double) maxEnd / length.intValue());
            }
        }
        // Stores the filled container before progress is set to complete.
        checkInData(data);
        activity.setProgress(1.0);
	}
	
	@Override
	public VariantTrack getTrack() {
		// The cast assumes the container object is a VariantTrack.
		return (VariantTrack) getContainerObject();
	}

	public Integer getVariantCount() {
		// One feature is stored per variant, so the feature count equals the variant count.
		return checkOutData().getFeatureCount();
	}

	@Override
	protected FeatureContainer createDataObject() {
		return FactoryManager.getInstance().getFeatureContainerFactory().createFeatureContainer(getLength());
	}

	@Override
	public TrackCursor<Variant> getCursor() {
		// Walks the features in sorted order and unwraps each one into a TrackItem; start and end
		// come from the variant's sequence alteration; close has nothing to release.
		return new TrackCursor<Variant>() {

			// The data is checked out once, when the cursor is created.
			final Iterator<Feature> features = new ContainerFeatureSource(checkOutData(), getLength()).getSortedIterator(sortedIteratorKey);

			@Override
			public boolean hasNext() {
				return features.hasNext();
			}

			@Override
			public TrackItem<Variant> next() {
				final Variant variant = fromSerializedFeature(features.next());
				return new TrackItem<Variant>() {

					@Override
					public Variant get() {
						return variant;
					}

					@Override
					public int getStart() {
						return variant.getSequenceAlteration().getStart();
					}

					@Override
					public int getEnd() {
						return variant.getSequenceAlteration().getEnd();
					}

					public Tracklet<Variant> getTracklet() {
						return VariantFeatureContainerTracklet.this;
					}
				};
			}

			@Override
			public void close() {
			}
		};
	}

	public TrackSession<?> createTrackSession(Executor executor, final Granularity granularity) {
		FeatureContainer data = checkOutData();
		// Granularity ONE gets a session that works on single variants; any other granularity gets
		// a GranularTrackSession, which is also given the feature type key.
		if (granularity == Granularity.ONE) {
			return new FeatureVariantTrackSession(executor, new ContainerFeatureSource(data, getLength()), this);
		} else {
			return new GranularTrackSession(executor, new ContainerFeatureSource(data, getLength()), lookupStrings[0], this, granularity);
		}
	}

    public Object writeReplace() throws ObjectStreamException {
        VariantFeatureContainerTrackletValue ret = new VariantFeatureContainerTrackletValue();
        super.writeReplaceAbstractLazyTracklet(ret);
        return ret;
    }

    public void restoreState(Object stateObject) throws ObjectStreamException {
        VariantFeatureContainerTrackletValue s = (VariantFeatureContainerTrackletValue) stateObject;
        super.restoreStateAbstractLazyTracklet(s);

    }

	/**
	 * The builder keeps the checked-out container from creation on. finish checks it in and sets
	 * data to null, so a cleanup after finish does nothing. A cleanup before finish discards the
	 * container and calls increaseUsage followed by decreaseUsage on the unfinished tracklet.
	 */
	public static VariantTrackletBuilder createBuilder(Chromosome chromosome) {
		final VariantFeatureContainerTracklet tracklet = new VariantFeatureContainerTracklet(chromosome);
		return new VariantTrackletBuilder() {

			FeatureContainer data = tracklet.checkOutData();

			@Override
			public void add(Variant variant) {
				data.add(asSerializedFeature(variant));
			}

			@Override
			public VariantTracklet finish() {
				tracklet.checkInData(data);
				data = null;
				return tracklet;
			}

			public void cleanup() {
				if (data != null) {
					data.cleanup();
					tracklet.increaseUsage();
					tracklet.decreaseUsage();
				}
			}
		};
	}

	private static Feature asSerializedFeature(Variant variant) {
		SequenceAlteration sa = variant.getSequenceAlteration();
		// The strand is UNDEFINED; only the alteration's start and end are kept in the region.
		final Feature feature = new Feature("", new Region(sa.getStart(), sa.getEnd(), Region.Strand.UNDEFINED), lookupStrings[0]);
		feature.addAnnotation(lookupStrings[0], variant);
		return feature;
	}

	private static Variant fromSerializedFeature(Feature feature) {
		Object ret = feature.getFirstAnnotation(lookupStrings[0]);
		// Throws when the first annotation under the key is missing or is not a Variant, as with a
		// feature not built by asSerializedFeature.
		if (ret == null || !(ret instanceof Variant)) throw new IllegalArgumentException(lookupStrings[ 2]);
		return (Variant) ret;
	}

	/**
	 * Each Feature the iterator yields is converted through fromSerializedFeature by way of
	 * FeatureToVariantMapper.
	 */
	static Iterator<Variant> featureToVariantMappedIterator(Iterator<Feature> iterator) {
		return IteratorTools.getMappedIterator(iterator, new FeatureToVariantMapper());
	}

	private static final class FeatureToVariantMapper implements Mapper<Feature, Variant> {

		@Override
		public Variant getMappingOf(final Feature feature) {
			return fromSerializedFeature(feature);
		}
	}

}
