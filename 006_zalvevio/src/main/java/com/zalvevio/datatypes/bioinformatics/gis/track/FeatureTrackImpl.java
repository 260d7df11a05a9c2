/*
 * Holds annotation features for a genome together with the set of feature types the track
 * declares, and supplies the hooks used to store and rebuild it. writeReplace copies the base
 * track state plus featureTypes into a FeatureTrackValue. REPLACER turns such a value back into a
 * track through the private no-argument constructor and restoreState. createObjectInner produces a
 * copy the same way, carrying over the feature types and the subtype.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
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
import java.util.Collections;
import java.util.Set;

import javax.swing.Icon;

public class FeatureTrackImpl extends AbstractTrack<Feature> implements FeatureTrack, Replaceable {

	private static final long serialVersionUID = 1;

	FeatureTrackImpl(Genome genome) {
		super(genome);
	}

	@Override
	public String getTypeName() {
		return "Annotation Track";
	}

	/**
	 * Package-private; the builder calls it when finishing. The set is stored by reference, so
	 * later changes to the caller's set show through.
	 */
	void setFeatureTypes(Set<String> featureTypes) {
		this.featureTypes = featureTypes;
	}

	@Override
	public FeatureTrackTableModel getTableModel() {
		// Returns a newly created, lazily initialised table model on each call.
		return  FeatureTrackBaseTableModel.newLazyInitializableInstance(this);
	}


	@Override
	public Set<String> getFeatureTypes() {
		// Read-only view over the stored set rather than a copy.
		return Collections.unmodifiableSet(featureTypes);
	}

	@Override
	public FeatureTracklet getTracklet(Chromosome chromosome) {
		return (FeatureTracklet)getTrackletFor(chromosome);
	}

	@Override
	protected Track<Feature> createObjectInner(Activity activity) throws InterruptedException {
		// The clone shares the same featureTypes set instance as this track.
		FeatureTrackImpl clone = new FeatureTrackImpl();
		super.copyFields(clone);
		clone.setFeatureTypes(featureTypes);

		clone.getObjectHolder().setSubType(getObjectHolder().getSubType());
		return clone;
	}

	@Override
	public String getClassKey() {
		// Returns the fully qualified class name as a literal string instead of deriving it from
		// the class.
		return "com.zalvevio.datatypes.bioinformatics.gis.track.FeatureTrackImpl";
	}

	private FeatureTrackImpl() {

	}

	/**
	 * Gives the persistence layer an empty instance to restore into, and names FeatureTrackValue
	 * as the value class it expects.
	 */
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
		public Replaceable getReplacementFor(FeatureTrackValue v) {
			FeatureTrackImpl res = new FeatureTrackImpl();
			try {
				// A restore failure is rethrown as the unchecked PersistenceExceptionUnchecked,
				// because this method declares no checked exceptions.
				res.restoreState(v);
			} catch (ObjectStreamException e) {
				throw new PersistenceExceptionUnchecked(e);
			}
			return res;
		}

		@Override
		public int getTypeVersion() {
			// Version number reported for the FeatureTrackValue form of this type.
			return 1;
		}
	};

	@Override
	public void restoreState(Object o) throws ObjectStreamException {
		FeatureTrackValue value = (FeatureTrackValue)o;
		super.restoreStateAbstractTrack(value);
		// Base state is restored first, then the feature types, in the same order writeReplace
		// writes them.
		featureTypes = value.featureTypes;
	}


	@Override
	public Object writeReplace() throws ObjectStreamException {
		FeatureTrackValue value = new FeatureTrackValue();
		super.writeReplaceAbstractTrack(value);
		value.featureTypes = featureTypes;
		return value;
	}


	private Set<String> featureTypes;

	@Override
	public Icon getIcon() {
		// Variation tracks get their own icon. Any other subtype falls back to the base track's
		// icon.
		if (FeatureTypes.VARIATION.equals(getObjectHolder().getSubType()))
			return IconLoader.loadIcon("clcobjects/variation_track_16_n_p.png");
		return super.getIcon();
	}

}
