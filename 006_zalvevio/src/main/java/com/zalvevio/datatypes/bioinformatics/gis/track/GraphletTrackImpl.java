/*
 * Graph track over a genome whose per-chromosome tracklets are handed out as GraphletTracklet,
 * with a fixed type name and class key. Copies are made by filling a blank instance through the
 * base class's copyFields. Serialization swaps the track for a GraphletTrackValue holding only the
 * base track state, and REPLACER or RESOLVABLE rebuilds an instance from such a value. Table views
 * come from GraphletBaseTableModel.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.GraphletTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class GraphletTrackImpl extends AbstractTrack<Graphlet> implements
		GraphletTrack, Replaceable {
	private static final long serialVersionUID = 1L;

	GraphletTrackImpl(Genome genome) {
		super(genome);
	}

	@Override
	public String getTypeName() {
		return "Graph Track";
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.GraphletTrackImpl";
	}

	/**
	 * Blank instance with no genome, used by the clone, REPLACER and RESOLVABLE paths before their
	 * state is filled in.
	 */
	private GraphletTrackImpl() {
	}

	@Override
	public GraphletTracklet getTracklet(Chromosome chromosome) {
		return (GraphletTracklet) getTrackletFor(chromosome);
	}

	@Override
	protected GraphletTrack createObjectInner(Activity activity)
			throws InterruptedException {
		GraphletTrackImpl clone = new GraphletTrackImpl();
		// The clone's state is exactly what the base class's copyFields copies; this class adds no
		// fields of its own.
		super.copyFields(clone);

		return clone;
	}

	public static final Resolvable RESOLVABLE = new Resolvable() {
		public Replaceable getReplaceable() {
			return new GraphletTrackImpl();
		}

		public Class<?> getValueObjectClass() {
			return GraphletTrackValue.class;
		}
	};

	public static final Replacer<GraphletTrackValue> REPLACER = new AbstractReplacer<GraphletTrackValue>(
			GraphletTrackImpl.class, GraphletTrackValue.class) {
		public Replaceable getReplacementFor(GraphletTrackValue value) {
			GraphletTrackImpl res = new GraphletTrackImpl();

			try {
				// A failed restore is rethrown as an unchecked persistence exception, because
				// getReplacementFor declares no checked exceptions.
				res.restoreState(value);
			} catch (ObjectStreamException e) {
				throw new PersistenceExceptionUnchecked(e);
			}

			return res;
		}

		public int getTypeVersion() {
			return 1;
		}
	};

	/**
	 * The value object carries only what writeReplaceAbstractTrack writes into it.
	 */
	public Object writeReplace() throws ObjectStreamException {
		GraphletTrackValue value = new GraphletTrackValue();

		super.writeReplaceAbstractTrack(value);

		return value;
	}

	public void restoreState(Object o) throws ObjectStreamException {
		// Any object that is not a GraphletTrackValue fails here with ClassCastException.
		GraphletTrackValue value = (GraphletTrackValue) o;

		super.restoreStateAbstractTrack(value);
	}

	@Override
	public GraphletTableModel getTableModel() {
		// Builds a new table model on every call.
		return new GraphletBaseTableModel(this);
	}
}
