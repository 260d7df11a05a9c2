/*
 * Represents a genome-wide annotation track whose per-chromosome tracklets are FeatureTracklets.
 * Besides the state held by AbstractTrack, it keeps a set of feature types and a list of
 * track-list selection listeners. Only the type set goes into a FeatureTrackValue; REPLACER and
 * RESOLVABLE build an empty track and restore it from that value. createObjectInner makes copies
 * that share the type set reference but start with no listeners.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.FeatureTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.Icon;

public class FeatureTrackImpl extends AbstractTrack<Feature> implements FeatureTrack, Replaceable {

    private static final long serialVersionUID = 1;
    /**
     * Stays null until setFeatureTypes or restoreState sets it; until then getFeatureTypes throws
     * NullPointerException from Collections.unmodifiableSet.
     */
    private Set<String> featureTypes;
    /**
     * Not written by writeReplace, so copies and restored tracks start with an empty listener
     * list.
     */
    private final List<Consumer<TrackListSelectionEvent>> trackListSelectionListeners = new ArrayList<Consumer<TrackListSelectionEvent>>();

    FeatureTrackImpl(Genome genome) {
        super(genome);
    }

    @Override
    public String getTypeName() {
        return "Annotation Track";
    }

    void setFeatureTypes(Set<String> featureTypes) {
        // Stores the caller's set itself, not a copy, so later changes to that set show through
        // getFeatureTypes.
        this.featureTypes = featureTypes;
    }

    @Override
    public FeatureTrackTableModel getTableModel_2() {
        final FeatureTrackTableModel model = FeatureTrackTableModelFactory.create(this);
        return model;
    }

    @Override
    public Set<String> getFeatureTypes() {
        // Returns a read-only view of the stored set: callers cannot change it through the view,
        // but they see changes made to the underlying set.
        return Collections.unmodifiableSet(featureTypes);
    }

    @Override
    public FeatureTracklet getTracklet(Chromosome chrom) {
        // Throws ClassCastException if the tracklet stored for this chromosome is not a
        // FeatureTracklet.
        return (FeatureTracklet) super.getTrackletFor(chrom);
    }

    /// Track List Selection Listener methods

    public void addTrackListSelectionListener(final Consumer<TrackListSelectionEvent> listener) {
        // Ignores a listener that is already registered (compared with equals), so one event
        // reaches each listener at most once.
        if (!trackListSelectionListeners.contains(listener)) {
            trackListSelectionListeners.add(listener);
        }
    }

    public void removeTrackListSelectionListener(final Consumer<TrackListSelectionEvent> listener) {
        trackListSelectionListeners.remove(listener);
    }

    @Override
    public void trackListSelectionChanged(final TrackListSelectionEvent event) {
        // Listeners run in registration order. Adding or removing a listener from inside a
        // callback makes the ArrayList iterator throw ConcurrentModificationException.
        for (final Consumer<TrackListSelectionEvent> listener : trackListSelectionListeners) {
            listener.accept(event);
        }
    }

    @Override
    protected Track<Feature> createObjectInner(Activity act) throws InterruptedException {
        // Listeners are not copied; the new track starts without any.
        FeatureTrackImpl track = new FeatureTrackImpl();
        super.copyFields(track);
        // The copy shares this track's type set by reference, as setFeatureTypes does not copy it.
        track.setFeatureTypes(this.featureTypes);
        // The subtype is copied so that getIcon picks the same icon for the copy.
        track.getObjectHolder().setSubType(this.getObjectHolder().getSubType());
        return track;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.FeatureTrackImpl";
    }

    private FeatureTrackImpl() {
        super();
    }

    // Replaceable
    @Override
    public void restoreState(Object object) throws ObjectStreamException {
        FeatureTrackValue value = (FeatureTrackValue) object;
        super.restoreStateAbstractTrack(value);
        // Set after the base-class state has been restored; a value holding null types leaves the
        // track in the null state described at the field.
        this.featureTypes = value.featureTypes;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        FeatureTrackValue value = new FeatureTrackValue();
        super.writeReplaceAbstractTrack(value);
        // Only the type set is added to what AbstractTrack writes; the listeners are left out.
        value.featureTypes = this.featureTypes;
        return value;
    }

    public static final Resolvable RESOLVABLE = new Resolvable() {
        @Override
        public Replaceable getReplaceable() {
            return new FeatureTrackImpl();
        }

        @Override
        public Class<?> getValueObjectClass() {
            return FeatureTrackValue.class;
        }
    };

    public static final Replacer<?> REPLACER = new AbstractReplacer<FeatureTrackValue>(FeatureTrackImpl.class, FeatureTrackValue.class) {
        @Override
        public Replaceable getReplacementFor(FeatureTrackValue f) {
            // Builds the track from the private constructor and turns the checked
            // ObjectStreamException from restoreState into an unchecked persistence exception.
            FeatureTrackImpl fti = new FeatureTrackImpl();
            try {
                fti.restoreState(f);
                return fti;
            } catch (ObjectStreamException ex) {
                throw new PersistenceExceptionUnchecked(ex);
            }

        }

        @Override
        public int getTypeVersion() {
            // Type version 1 of the stored FeatureTrackValue layout.
            return 1;
        }
    };

    @Override
    public Icon getIcon() {
        // Calling equals on the constant means a null subtype falls through to the default icon
        // instead of throwing.
        if (FeatureTypes.VARIATION.equals(getObjectHolder().getSubType())) {
            return IconLoader.loadIcon("clcobjects/variation_track_16_n_p.png");
        } else {
            return super.getIcon();
        }
    }

    @Override
    public ClcTableModel getTableModel() {
        // Relies on the factory-built FeatureTrackTableModel also being a ClcTableModel; otherwise
        // this cast throws ClassCastException.
        return (ClcTableModel) getTableModel_2();
    }


}
