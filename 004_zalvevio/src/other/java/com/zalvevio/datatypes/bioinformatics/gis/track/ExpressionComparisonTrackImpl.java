/*
 * Genome track of expression-comparison features. Its own state is an ExpressionType plus a list
 * of listeners for track-list selection changes. Tracklet lookups are cast to FeatureTracklet, and
 * table models come from FeatureTrackTableModelFactory. Serialization goes through
 * ExpressionComparisonTrackValue, which holds the expression type as its value; REPLACER rebuilds
 * a track from such a value through restoreState. Copies and content comparisons include the
 * expression type, but the listener list is neither copied nor written to the value object.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrack;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.ExpressionComparisonTrackValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class ExpressionComparisonTrackImpl extends AbstractTrack<Feature> implements ExpressionComparisonTrack, Replaceable {
	private static final long serialVersionUID = 1;
	private ExpressionType expressionType;
	/**
	 * Listeners are kept in registration order, and adding one that is already present by equals
	 * does nothing.
	 */
	private final List<Consumer<TrackListSelectionEvent>> trackListSelectionListeners = new ArrayList<Consumer<TrackListSelectionEvent>>();
			
	ExpressionComparisonTrackImpl(Genome genome, ExpressionType expressionType) {
		super(genome);
		this.expressionType = expressionType;
	}

	@Override
	public String getTypeName() {
		return "Expression Comparison Track";
	}

	@Override
	public FeatureTracklet getTracklet(Chromosome chromosome) {
		// The cast assumes every tracklet of this track is a FeatureTracklet; any other kind
		// throws ClassCastException.
		return (FeatureTracklet) getTrackletFor(chromosome);
	}

	public void addTrackListSelectionListener(Consumer<TrackListSelectionEvent> listener) {
		if(!trackListSelectionListeners.contains(listener)) trackListSelectionListeners.add(listener);
	}
	
	public void removeTrackListSelectionListener(Consumer<TrackListSelectionEvent> listener) {
		trackListSelectionListeners.remove(listener);
	}
	
	@Override
	public void trackListSelectionChanged(TrackListSelectionEvent trackListSelectionEvent) {
		// Listeners run in registration order on the caller's thread. A listener that adds or
		// removes listeners during this loop makes the ArrayList iterator throw
		// ConcurrentModificationException.
		for(Consumer<TrackListSelectionEvent> l : trackListSelectionListeners) l.accept(trackListSelectionEvent);
	}

	@Override
	protected Track<Feature> createObjectInner(Activity process) throws InterruptedException {
		ExpressionComparisonTrackImpl returnTrack = new ExpressionComparisonTrackImpl();
		// The superclass fields are copied first, then the expression type; the copy starts with
		// an empty listener list.
		super.copyFields(returnTrack);
		returnTrack.expressionType= this.expressionType;
		return returnTrack;
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.ExpressionComparisonTrackImpl";
	}
	
	private ExpressionComparisonTrackImpl(){
	}
	
	@Override
	public void restoreState(Object valueObject) throws ObjectStreamException {
		ExpressionComparisonTrackValue valObj = (ExpressionComparisonTrackValue)valueObject;		
		super.restoreStateAbstractTrack(valObj);
		// The superclass state is restored first, then the stored value is converted back to an
		// ExpressionType, reversing getValue in writeReplace.
		this.expressionType = ExpressionType.convert(valObj.expressionTypeValue);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		ExpressionComparisonTrackValue valObj = new ExpressionComparisonTrackValue();
		super.writeReplaceAbstractTrack(valObj);
		valObj.expressionTypeValue = expressionType.getValue();
		return valObj;
	}

	public static final Replacer<ExpressionComparisonTrackValue> REPLACER = new AbstractReplacer<ExpressionComparisonTrackValue>(ExpressionComparisonTrackImpl.class, ExpressionComparisonTrackValue.class){

		@Override
		public Replaceable getReplacementFor(ExpressionComparisonTrackValue from) {
			// A blank instance is built with the private constructor and filled from the value
			// object; a restore failure is rethrown unchecked as PersistenceExceptionUnchecked.
			ExpressionComparisonTrackImpl gt = new ExpressionComparisonTrackImpl();
			try {
				gt.restoreState(from);
				return gt;
			} catch (ObjectStreamException e) {
				throw new PersistenceExceptionUnchecked(e);
			}
		}

		@Override
		public int getTypeVersion() {
			return 2;
		}
	};

	@Override
	public Set<String> getFeatureTypes() {
		// A new set is built on each call, holding the single name that
		// ExpressionComparisonTrackType passes to its superclass.
		Set<String> featureTypes = new HashSet<String>(1);
		featureTypes.add("Expression Comparison");
		return featureTypes;
	}

	@Override
	public FeatureTrackTableModel getTableModel_2() {
		return FeatureTrackTableModelFactory.createTableModel(this);
	}

	@Override
	public ExpressionType getExpressionType() {
		return expressionType;
	}

	@Override
	protected boolean sameContentsAsInner(AbstractClcObject obj) {
		if(!super.sameContentsAsInner(obj)) return false;
		ExpressionComparisonTrack t = (ExpressionComparisonTrack) obj;
		// Checked only after the superclass comparison passes; the expression types are compared
		// by reference with ==.
		if(!(this.expressionType == t.getExpressionType())) return false;
		return true;
	}

	@Override
	public ClcTableModel getTableModel() {
		// Both table-model getters return whatever the factory builds for this track.
		return getTableModel_2();
	}
	
}
