/*
 * Implements a variant track over a genome, giving typed access to its per-chromosome tracklets, a
 * variant table model and an icon. It keeps a version number and a list of track-list selection
 * listeners, and trackListSelectionChanged forwards each event to every registered listener in the
 * order they were added. For persistence, writeReplace copies the state into a VariantTrackValue
 * and restoreState reads it back. RESOLVABLE provides an empty instance to restore into, while
 * REPLACER builds a restored instance from a value in one step.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.Versionable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.VariantTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Icon;

public class VariantTrackImpl extends AbstractTrack<Variant> implements
	VariantTrack, Versionable, Replaceable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at 1 and changes only in restoreState; writeReplace writes it out and getVersion
     * returns it.
     */
    private double version = 1;
    /**
     * Holds each callback at most once, because adding one that equals an existing entry is
     * ignored.
     */
    private final List<Consumer<TrackListSelectionEvent>> trackListSelectionListeners = new ArrayList<Consumer<TrackListSelectionEvent>>();

    VariantTrackImpl(Genome genome) {
    	super(genome);
    }

    private VariantTrackImpl() {
        super();
    }

    @Override
    public String getTypeName() {
        return "Variant Track";
    }

    @Override
    public String getClassKey() {
        return
                "com.zalvevio.datatypes.bioinformatics.gis.track.VariantTrackImpl";
    }

    @Override
	public VariantTracklet getTracklet(Chromosome chr) {
		// The result of the inherited lookup is cast, so a tracklet that is not a VariantTracklet
		// fails with ClassCastException.
		return (VariantTracklet)getTrackletFor(chr);
	}

	public void addTrackListSelectionListener(Consumer<TrackListSelectionEvent> callback) {
		if (!trackListSelectionListeners.contains(callback))
			trackListSelectionListeners.add(callback);
	}

	public void removeTrackListSelectionListener(Consumer<TrackListSelectionEvent> callback) {
		trackListSelectionListeners.remove(callback);
	}

	@Override
	public void trackListSelectionChanged(TrackListSelectionEvent trackListSelectionEvent) {
		// The list is iterated directly, so listeners must not add or remove listeners while they
		// are being notified.
		for (final Consumer<TrackListSelectionEvent> listener : trackListSelectionListeners)
			listener.accept(trackListSelectionEvent);
	}

	@Override
	protected VariantTrack createObjectInner(Activity activity) throws InterruptedException {
        // The copy receives only the inherited fields; its version stays 1 and its listener list
        // starts empty.
        VariantTrackImpl track = new VariantTrackImpl();
        super.copyFields(track);
        return track;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        VariantTrackValue tvo = new VariantTrackValue();
        super.writeReplaceAbstractTrack(tvo);
        tvo.version = this.version;
        return tvo;
    }

    @Override
    public void restoreState(Object replacer) throws ObjectStreamException {
        // Any replacer that is not a VariantTrackValue fails this cast with ClassCastException.
        VariantTrackValue tvo = (VariantTrackValue) replacer;
        version = tvo.version;
        super.restoreStateAbstractTrack(tvo);
    }
    @Override
	public VariantTableModel getTableModel_2() {
		return VariantTrackTableModel.create(this);
    }
        
    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon("clcobjects/variant_track_16_n_p.png");
    }

    @Override
    public double getVersion() {
        return this.version;
    }

    @Override
    public ClcTableModel getTableModel() {
        return this.getTableModel_2();
    }
    
    public static final Resolvable RESOLVABLE = new Resolvable() {

        @Override
        public Replaceable getReplaceable() {
            return new VariantTrackImpl();
        }

        @Override
        public Class<?> getValueObjectClass() {
            return VariantTrackValue.class;
        }
    };
    
    /**
     * Builds a fresh track and restores it from the value, rethrowing any ObjectStreamException
     * wrapped in PersistenceExceptionUnchecked.
     */
    public static final Replacer<?> REPLACER = new AbstractReplacer<VariantTrackValue>(VariantTrackImpl.class, VariantTrackValue.class) {
		@Override
		public Replaceable getReplacementFor(VariantTrackValue value) {
			VariantTrackImpl obj = new VariantTrackImpl();
			try {
				obj.restoreState(value);
			} catch (ObjectStreamException e) {
				throw new PersistenceExceptionUnchecked(e);
			}
			return obj;
		}

		@Override
		public int getTypeVersion() {
			// This type version is separate from the track's own version field.
			return 1;
		}
    };

}
