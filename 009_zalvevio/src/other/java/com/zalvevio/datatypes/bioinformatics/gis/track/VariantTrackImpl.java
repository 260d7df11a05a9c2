/*
 * Represents a variant track over a whole genome, with per-chromosome data held in VariantTracklet
 * instances that the superclass looks up by chromosome. Copying, serialization through
 * VariantTrackValue and restoration through the static Resolvable each hand their work to
 * AbstractTrack helpers. The track also provides a table model and an icon loaded under a fixed
 * key.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.process.Activity;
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

public class VariantTrackImpl extends AbstractTrack<Variant> implements
		VariantTrack, Replaceable {

	private final static long serialVersionUID = 1L;
	public final static Resolvable resolvable;

	static {

		// Gives the deserializer a blank instance to restore and names VariantTrackValue as the
		// class of the state object.
		resolvable = new Resolvable() {

			public Replaceable getReplaceable() {
				return new VariantTrackImpl();
			}

			public Class<?> getValueObjectClass() {
				return VariantTrackValue.class;
			}
		};
	}

	private static final String[] lookupStrings;
	static {
		String[] encoded = new String[2];
		encoded[ 0] = "";
		encoded[ 1] = "";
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
	 * Called with pos % 5, so index 4 takes the default branch.
	 */
	private static int getKeyChar(int index) {
		int key;
		switch (index) {
		default: key = '0'; break;
		case 0: key = 's'; break;
		case 1: key = 'k'; break;
		case 2: key = 'e'; break;
		case 3: key = 'Q'; break;
		}
		return key;
	}

	VariantTrackImpl(Genome genome) {
		super(genome);
	}
	
	/**
	 * An empty instance for the Resolvable and for createObjectInner, filled in by restoreState or
	 * copyFields.
	 */
	private VariantTrackImpl() {}

	public String getClassKey() {
		return lookupStrings[1];
	}

	@Override
	public VariantTracklet getTracklet(Chromosome chromosome) {
		// The cast assumes every tracklet the superclass returns for a chromosome is a
		// VariantTracklet.
		return (VariantTracklet) getTrackletFor(chromosome);
	}

	@Override
	protected VariantTrack createObjectInner(Activity activity)  throws InterruptedException {
		// Only the superclass fields are copied; this class adds no state of its own.
		VariantTrackImpl ret = new VariantTrackImpl();
		super.copyFields(ret);
		return ret;
	}


    public Object writeReplace() throws ObjectStreamException {
		VariantTrackValue ret = new VariantTrackValue();
		super.writeReplaceAbstractTrack(ret);
		return ret;
	}

	/**
	 * Expects the VariantTrackValue produced by writeReplace; any other type fails the cast with a
	 * ClassCastException.
	 */
	public void restoreState(Object stateObject) throws ObjectStreamException {
		VariantTrackValue s = (VariantTrackValue) stateObject;
		super.restoreStateAbstractTrack(s);
	}

	@Override
	public VariantTableModel getTableModel() {
		// A new table model is built on every call, tied to this track.
		return new VariantTrackTableModel(this);
	}

	@Override
	public Icon getIcon() {
		return IconLoader.loadIcon(lookupStrings[0]);
	}
}
