/*
 * Represents a graph track of DoubleSource values per chromosome and converts it to and from the
 * GraphTrackValue form used for storage. writeReplace fills a value object with the base track
 * state. REPLACER and restoreState turn such a value back into a track through the private
 * no-argument constructor, and RESOLVABLE supplies an empty instance for that purpose. Unlike the
 * feature track, it carries no state of its own beyond the base fields.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.GraphTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class GraphTrackImpl extends AbstractTrack<DoubleSource> implements GraphTrack, Replaceable {

	private static final long serialVersionUID = 1;

	GraphTrackImpl(Genome genome) {
		super(genome);
	}

	@Override
	public String getTypeName() {
		return "Graph Track";
	}

	@Override
	public String getClassKey() {
		return  "com.zalvevio.datatypes.bioinformatics.gis.track.GraphTrackImpl";
	}

	@Override
	public GraphTracklet getTracklet(Chromosome chromosome) {
		// Narrows the base lookup result to GraphTracklet; a tracklet of any other type would
		// raise ClassCastException here.
		return (GraphTracklet)getTrackletFor(chromosome);
	}

	@Override
	protected Track<DoubleSource> createObjectInner(
			Activity activity) throws InterruptedException {
		// Only base fields are copied, since this class declares no fields of its own.
		GraphTrackImpl clone = new GraphTrackImpl();
		super.copyFields(clone);
		return clone;
	}

	private GraphTrackImpl() {

	}

	public static final Resolvable RESOLVABLE = new Resolvable() {

		@Override
		public Replaceable getReplaceable() {
			return new GraphTrackImpl();
		}

		@Override
		public Class<?> getValueObjectClass() {
			return GraphTrackValue.class;
		}
	};

	public static final Replacer<GraphTrackValue> REPLACER = new AbstractReplacer<GraphTrackValue>(GraphTrackImpl.class, GraphTrackValue.class) {

		@Override
		public Replaceable getReplacementFor(GraphTrackValue v) {
			GraphTrackImpl res = new GraphTrackImpl();
			try {
				res.restoreState(v);
			} catch (ObjectStreamException e) {
				// Restore failures are wrapped in the unchecked PersistenceExceptionUnchecked,
				// because this method declares no checked exceptions.
				throw new PersistenceExceptionUnchecked(e);
			}
			return res;
		}

		@Override
		public int getTypeVersion() {
			return 1;
		}
	};

	@Override
	public void restoreState(Object o) throws ObjectStreamException {
		GraphTrackValue value = (GraphTrackValue)o;
		super.restoreStateAbstractTrack(value);
	}


	@Override
	public Object writeReplace() throws ObjectStreamException {
		// The value object holds only base track state, and restoreState reads back exactly that.
		GraphTrackValue value = new GraphTrackValue();
		super.writeReplaceAbstractTrack(value);
		return value;
	}

}
