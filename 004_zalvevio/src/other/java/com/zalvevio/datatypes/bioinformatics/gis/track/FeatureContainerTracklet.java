/*
 * Holds one chromosome's features in a FeatureContainer that is filled through a single-use
 * builder and read back through track sessions or feature iterables. The builder checks out the
 * tracklet's container when it is created, checks each feature's type against an optional allowed
 * list, and buffers features in batches of 1000 before adding them to the container. build()
 * writes the last batch and checks the container back in. Readers wrap the checked-out container
 * in a ContainerFeatureSource limited to the tracklet length. Serialization swaps the object for a
 * FeatureContainerTrackletValue and back.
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

    private static final long serialVersionUID = 1;

    FeatureContainerTracklet(final Chromosome chromosome) {
        super(chromosome);
    }

    @Override
    public String getSizeDescription() {
        return TrackletTools.getDefaultSizeDescription(this);
    }

    @Override
    public FeatureTrack getTrack() {
        return (FeatureTrack) super.getContainerObject();
    }

    /**
     * Passes a null type list, which turns off the type check in checkFeature, so features of any
     * type are accepted.
     */
    public static FeatureTrackletBuilder createBuilder(final Chromosome chromosome) {
        return createBuilderInner(chromosome, null);
    }

    /**
     * Only features whose getType() is exactly this string pass checkFeature; any other type is
     * rejected with IllegalArgumentException.
     */
    public static FeatureTrackletBuilder createBuilder(final Chromosome chromosome, final String singleTypeAllowed) {
        return createBuilderInner(chromosome, Collections.singletonList(singleTypeAllowed));
    }

    public static FeatureTrackletBuilder createBuilder(final Chromosome chromosome, final Set<String> featureTypesAllowed) {
        // The set is copied into a list, so later changes to the caller's set do not affect a
        // builder that has already been created.
        return createBuilderInner(chromosome, new ArrayList<String>(featureTypesAllowed));
    }

    private static FeatureTrackletBuilder createBuilderInner(final Chromosome chromosome, final List<String> allowedTypes) {
        final FeatureTrackletBuilder builder = new FeatureTrackletBuilder() {

            // Each builder creates its own tracklet and checks out its container straight away;
            // the container stays checked out until build() or cleanup().
            FeatureContainerTracklet tracklet = new FeatureContainerTracklet(chromosome);
            FeatureContainer container = tracklet.checkOutData();
            // The initial capacity matches the flush threshold in flush(), so the buffer never has
            // to grow.
            List<Feature> features = new ArrayList<Feature>(1000);
            boolean finished = false;

            private void checkNotFinished() {
                if (finished) {
                    throw new IllegalStateException("builder is finished/cleaned up");
                }
            }

            private void flush(final boolean force) {
                // Without force, a write happens only at 1000 buffered features. With 999
                // buffered, adding one more makes 1000, and all of them move to the container in
                // one addAll call.
                if (force || 1000 <= features.size()) {
                    container.addAll(features);
                    features.clear();
                }
            }

            private void checkFeature(final Feature feature) {
                if (null != allowedTypes) {
                    final String type = feature.getType();
                    if (!allowedTypes.contains(type)) {
                        throw new IllegalArgumentException("Expected types " + allowedTypes + ", was " + type);
                    }
                }
                // Runs only after the type check has passed, so features of a rejected type never
                // reach FeatureTools.boundForSequence; the limit it receives is the chromosome
                // length.
                FeatureTools.boundForSequence(feature, tracklet.getChromosome().getLength());
            }

            @Override
            public void add(final Feature f) {
                checkNotFinished();
                checkFeature(f);
                features.add(f);
                // The feature is buffered first, so the flush that reaches the threshold includes
                // it.
                flush(false);
            }

            public FeatureContainerTracklet build() {
                checkNotFinished();
                // Forces the remainder out. After 2500 adds, two batches of 1000 are already in
                // the container and the last 500 are written here, before the container is checked
                // back in.
                flush(true);
                features = null;
                tracklet.checkInData(container);
                container = null;
                // After this, any call to add, build, finish or cleanup throws
                // IllegalStateException, so each builder yields at most one tracklet.
                finished = true;
                return tracklet;
            }

            @Override
            public void cleanup() {
                checkNotFinished();
                // Buffered features are dropped instead of flushed, and the container is cleaned
                // up instead of being checked back in.
                features.clear();
                features = null;
                container.cleanup();
                tracklet.increaseUsage();
                tracklet.decreaseUsage();
                finished = true;
            }

            @Override
            public FeatureTracklet finish() {
                return build();
            }
        };
        return builder;
    }

    @Override
    protected FeatureContainerTracklet createObjectInner(Activity act) throws InterruptedException {
        // Uses the private no-argument constructor; copyFields then fills in the state from this
        // tracklet under the given activity.
        FeatureContainerTracklet tracket = new FeatureContainerTracklet();
        super.copyFields(tracket, act);
        return tracket;
    }

    @Override
    public TrackSession<?> createTrackSession(final Executor xmo, final Granularity granularity) {
        final FeatureContainer container = super.checkOutData();
        // Granularity.ONE gives a per-feature FeatureTrackSession2; any other granularity gives a
        // FeatureCountTrackSession. Both read from the same checked-out container, limited to the
        // tracklet length.
        if (granularity == Granularity.ONE) {
            return new FeatureTrackSession2(xmo,
                    new ContainerFeatureSource(container, super.getLength()),
                    getFeatureTypes(), this);
        } else {
            return new FeatureCountTrackSession(xmo,
                    new ContainerFeatureSource(container, super.getLength()),
                    getFeatureTypes(), this, granularity);
        }
    }

    @Override
    public String getClassKey() {
        // A fixed string that does not follow this class's own package, so moving or renaming the
        // class leaves the key unchanged.
        return "com.zalvevio.api.free.datatypes.bioinformatics.gis.trackimpl.FeatureContainerTracklet";
    }

    /**
     * Creates an empty instance; used by createObjectInner and by RESOLVABLE, whose result is then
     * filled by restoreState.
     */
    private FeatureContainerTracklet() {
        super();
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

    // Replaceable
    @Override
    public void restoreState(Object object) throws ObjectStreamException {
        FeatureContainerTrackletValue value = (FeatureContainerTrackletValue) object;
        // The value object carries only the state the abstract lazy tracklet writes; this class
        // adds no fields of its own.
        super.restoreStateAbstractLazyTracklet(value);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        FeatureContainerTrackletValue value = new FeatureContainerTrackletValue();
        super.writeReplaceAbstractLazyTracklet(value);
        return value;
    }

    @Override
    public Set<String> getFeatureTypes() {
        // If the tracklet is attached to a track, the track's type set is used; otherwise the
        // types come from the container's own contents.
        final FeatureTrack track = getTrack();
        if (null == track) {
            final FeatureContainer container = checkOutData();
            return container.getFeatureTypes();
        } else {
            return track.getFeatureTypes();
        }
    }

    @Override
    public FeatureIterable asFeatureIterable() {
        final FeatureContainer container = checkOutData();
        return new ContainerFeatureSource(container, super.getLength());
    }

}
