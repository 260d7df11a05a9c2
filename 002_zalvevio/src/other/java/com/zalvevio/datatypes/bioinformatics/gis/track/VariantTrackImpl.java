/*
 * Represents a genome-wide track of variants whose per-chromosome tracklets are returned as
 * variant tracklets. Serialization goes through VariantTrackValue: writeReplace fills it with the
 * base track fields and the version, and restoreState reads them back into an instance. RESOLVABLE
 * supplies that instance from the private no-argument constructor. Copies are made the same way:
 * an empty instance is created and the base class copies its fields into it.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.Versionable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.VariantTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

import javax.swing.Icon;

public class VariantTrackImpl extends AbstractTrack<Variant> implements VariantTrack, Versionable, Replaceable {

	private static final long serialVersionUID = 1L;
	/**
	 * Carried through serialization and set again from the stored value on restore.
	 */
	private double version = 1;

	VariantTrackImpl(Genome g) {
		super(g);
	}

	private VariantTrackImpl() {
	}

	@Override
	public String getClassKey() {
		// Returned as a fixed literal, so the key stays the same even if the class is moved or
		// renamed.
		return "com.zalvevio.datatypes.bioinformatics.gis.track.VariantTrackImpl";
	}

	public VariantTracklet getTracklet(Chromosome chr) {
		// Throws ClassCastException if the stored tracklet for this chromosome is not a
		// VariantTracklet.
		return (VariantTracklet) getTrackletFor(chr);
	}

	@Override
	protected VariantTrack createObjectInner(Activity activity)
			throws InterruptedException {
		VariantTrackImpl res = new VariantTrackImpl();
		// The empty copy gets its state only from the base class's field copy.
		copyFields(res);
		return res;
	}


	/* Replaceable impl */
	
	public static final Resolvable RESOLVABLE = new Resolvable() {

		public Class<?> getValueObjectClass() {
			// Names the value class that this resolvable pairs with VariantTrackImpl.
			return VariantTrackValue.class;
		}

		public Replaceable getReplaceable() {
			// Returns an empty instance, to be filled in through restoreState.
			return new VariantTrackImpl();
		}

	};

	public Object writeReplace() throws ObjectStreamException {
		VariantTrackValue val = new VariantTrackValue();
		// Base track fields go into the same value object that then carries the version.
		super.writeReplaceAbstractTrack(val);
		val.version = version;
		return val;
	}

	public void restoreState(Object val) throws ObjectStreamException {
		// Any value other than a VariantTrackValue fails here with ClassCastException.
		VariantTrackValue val2 = (VariantTrackValue) val;
		this.version = val2.version;
		super.restoreStateAbstractTrack(val2);
	}

	@Override
	public VariantTableModel getTableModel() {
		return VariantTrackTableModel.create(this);
	}

	@Override
	public Icon getIcon() {
		return IconLoader.loadIcon("clcobjects/variant_track_16_n_p.png");
	}
	
	public double getVersion() {
		return version;
	}

}
