/*
 * A general feature tracklet backed by a FeatureContainer, with builders that fill it in batches.
 * A builder checks out the container when created and buffers features, adding them in groups of
 * MAX_FEATURE_BUFFER_SIZE. It checks the container back in on finish, or discards it on cleanup.
 * createTrackSession shows individual features at granularity ONE and counts above it. Persistence
 * uses only the inherited lazy-tracklet state.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackletTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.ContainerFeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureIterable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.FeatureContainerTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

final class FeatureContainerTracklet extends AbstractFeatureContainerTracklet implements Replaceable, FeatureTracklet {
    private static final long serialVersionUID = 1L;

    FeatureContainerTracklet(Chromosome chromosome) {
        super(chromosome);
    }
    
    @Override
    public String getSizeDescription() {
    	return TrackletTools.getDefaultSizeDescription(this);
    }

    @Override
    public FeatureTrack getTrack() {
        return (FeatureTrack) getContainerObject();
    }

    /**
     * Without a type list the builder accepts features of any type.
     */
    public static FeatureTrackletBuilder createBuilder(Chromosome chromosome) {
        return createBuilderInner(chromosome, null);
    }
    
    public static FeatureTrackletBuilder createBuilder(Chromosome chromosome, String featureType) {
        return createBuilderInner(chromosome, Collections.singletonList(featureType));
    }
    
    public static FeatureTrackletBuilder createBuilder(Chromosome chromosome, Set<String> featureTypes) {
        return createBuilderInner(chromosome, new ArrayList<String>(featureTypes));
    }

    /**
     * The builder owns a new tracklet and its checked-out container until finish or cleanup. After
     * either one, every call throws IllegalStateException. For example, adding 2500 features
     * flushes at 1000 and 2000, and finish adds the last 500.
     */
    private static FeatureTrackletBuilder createBuilderInner(final Chromosome chromosome, final List<String> allowedTypes) {
        return new FeatureTrackletBuilder() {
            FeatureContainerTracklet tracklet = new FeatureContainerTracklet(chromosome);
            FeatureContainer featureContainer = tracklet.checkOutData();
            List<Feature> featureBuffer = new ArrayList<>(MAX_FEATURE_BUFFER_SIZE);
            boolean isFinished = false;

            private void checkState() {
                if (isFinished) {
                    throw new IllegalStateException("builder is finished/cleaned up");
                }
            }

            private void flush(boolean force) {
                if (force || MAX_FEATURE_BUFFER_SIZE <= featureBuffer.size()) {
                    featureContainer.addAll(featureBuffer);
                    featureBuffer.clear();
                }
            }

            // Types are checked before bounding, so a feature of a type outside the allowed list
            // is rejected without being changed. Each accepted feature is bounded to the
            // chromosome length before buffering.
            private void checkFeature(Feature feature) {
                if (allowedTypes != null) {
                    if (!allowedTypes.contains(feature.getType())) {
                        throw new IllegalArgumentException("Expected types " + allowedTypes + ", was " + feature.getType());
                    }
                }
                FeatureTools.boundForSequence(feature, tracklet.getChromosome().getLength());
            }

            @Override
            public void add(Feature feature) {
                checkState();
                checkFeature(feature);
                featureBuffer.add(feature);
                flush(false);
            }

            // The forced flush adds any partial batch before the container is checked in. Buffer
            // and container are then dropped so the builder cannot touch the tracklet again.
            @Override
            public FeatureContainerTracklet finish() {
                checkState();
                flush(true);
                featureBuffer = null;
                tracklet.checkInData(featureContainer);
                featureContainer = null;
                isFinished = true;
                return tracklet;
            }

            // Discards buffered features and cleans up the container instead of checking it in.
            @Override
            public void cleanup() {
                checkState();
                featureBuffer.clear();
                featureBuffer = null;
                featureContainer.cleanup();
                tracklet.increaseUsage();
                tracklet.decreaseUsage();
                isFinished = true;
            }
        };
    }

    @Override
    protected FeatureContainerTracklet createObjectInner(Activity activity) throws InterruptedException {
        FeatureContainerTracklet clone = new FeatureContainerTracklet();
        super.copyFields(clone, activity);
        return clone;
    }
    
    /**
     * Both sessions read the same checked-out container through a ContainerFeatureSource sized to
     * the track length.
     */
    @Override
	public TrackSession<?> createTrackSession(
			Executor executor,
			Granularity granularity) {
    
		FeatureContainer container = checkOutData();

		if (granularity == Granularity.ONE) {
			return new FeatureSourceTrackSession(
					executor,
		    		new ContainerFeatureSource(container, getLength()),
		    		getFeatureTypes(),
		    		this);
			
		}
		
		return new FeatureSourceCountTrackSession(
				executor,
	    		new ContainerFeatureSource(container, getLength()),
	    		getFeatureTypes(),
	    		this, 
	    		granularity);
	}

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.free.datatypes.bioinformatics.gis.trackimpl.FeatureContainerTracklet";
    }
    
	private FeatureContainerTracklet() {
		// for serialization
	}
    public static final Resolvable RESOLVABLE = new Resolvable() {
        @Override
        public Replaceable getReplaceable() {
            return new FeatureContainerTracklet();
        }

        @Override
        public Class<?> getValueObjectClass() {
            return FeatureContainerTrackletValue.class;
        }
    };
    private static final int MAX_FEATURE_BUFFER_SIZE = 1000;

	@Override
	public void restoreState(Object o) throws ObjectStreamException {
		FeatureContainerTrackletValue value = (FeatureContainerTrackletValue)o;
		super.restoreStateAbstractLazyTracklet(value);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		FeatureContainerTrackletValue value = new FeatureContainerTrackletValue();
		super.writeReplaceAbstractLazyTracklet(value);
		return value;
	}

	/**
	 * Types come from the owning track when there is one, and otherwise from the features actually
	 * stored.
	 */
	@Override
	public Set<String> getFeatureTypes() {
        FeatureTrack track = getTrack();
        if (track == null) {
            return checkOutData().getFeatureTypes();
        }
        return track.getFeatureTypes();
	}
    
    @Override
    public FeatureIterable asFeatureIterable() {
    	return new ContainerFeatureSource(checkOutData(), getLength());
    }
}
