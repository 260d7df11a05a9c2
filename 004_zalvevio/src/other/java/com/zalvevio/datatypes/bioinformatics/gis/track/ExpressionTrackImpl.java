/*
 * Represents an expression track over a genome that records only the name of one expression view
 * and round-trips through persistence value objects. Writing always produces the version-2 value,
 * which carries the view. Restoring accepts either the older value, which has no view and gets
 * "Default", or the version-2 value. RESOLVABLE and REPLACER both start from the private
 * no-argument constructor; the replacer restores state at once and wraps stream errors in an
 * unchecked persistence exception. Per-chromosome data comes from the superclass as tracklets.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.ExpressionTrackValue;
import com.zalvevio.data.bioinformatics.gis.track.ExpressionTrackValue2;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Set;

public class ExpressionTrackImpl extends AbstractTrack<Feature> implements ExpressionTrack, Replaceable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the view's name is kept, not the view object, and getPossibleViews offers just this one
	 * name.
	 */
	private String view;

	/**
	 * The view must be non-null, because its name is read straight away.
	 */
	ExpressionTrackImpl(Genome genome, ExpressionView.View view) {
		super(genome);
		this.view = view.getName();
	}

	@Override
	public String getTypeName() {
		return "Expression Track";
	}

	@Override
	public ExpressionTracklet getTracklet(Chromosome chromosome) {
		// The cast requires the superclass to hold an ExpressionTracklet for this chromosome; any
		// other tracklet type throws ClassCastException.
		return (ExpressionTracklet) getTrackletFor(chromosome);
	}

	@Override
	protected Track<Feature> createObjectInner(Activity activity) throws InterruptedException {
		// The copy starts from the private constructor. Superclass fields are copied first, then
		// the view name, which is the only field this class adds.
		ExpressionTrackImpl result=new ExpressionTrackImpl();
		super.copyFields(result);
		result.view=this.view;
		return result;
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.ExpressionTrackImpl";
	}

	private ExpressionTrackImpl() {}

	/**
	 * Serves the older value type: it returns an empty instance whose state must still be
	 * restored, and it names ExpressionTrackValue as the value class.
	 */
	public static final Resolvable RESOLVABLE = new Resolvable() {
		@Override
		public Replaceable getReplaceable() {
			return new ExpressionTrackImpl();
		}

		@Override
		public Class<?> getValueObjectClass() {
			return ExpressionTrackValue.class;
		}
	};

	/**
	 * Rebuilds instances from version-2 values, reporting type version 2, and restores their state
	 * immediately.
	 */
	public static final Replacer<ExpressionTrackValue2>
	REPLACER = new AbstractReplacer<ExpressionTrackValue2>(ExpressionTrackImpl.class, ExpressionTrackValue2.class) {
		@Override
		public Replaceable getReplacementFor(ExpressionTrackValue2 valueObject) {
			ExpressionTrackImpl result=new ExpressionTrackImpl();
			try {
				result.restoreState(valueObject);
			} catch (ObjectStreamException e) {
				throw new PersistenceExceptionUnchecked(e);
			}
			return result;
		}
		@Override
		public int getTypeVersion() {
			return 2;
		}
	};

	// Replaceable methods

	@Override
	public void restoreState(Object valueObject) throws ObjectStreamException {
		// Any value that is not an ExpressionTrackValue is cast to ExpressionTrackValue2, so a
		// value of a third type fails with ClassCastException.
		if (valueObject instanceof ExpressionTrackValue) {
			ExpressionTrackValue value = (ExpressionTrackValue) valueObject;
			super.restoreStateAbstractTrack(value);
			// old values carry no view
			view = "Default";
		} else {
			ExpressionTrackValue2 value = (ExpressionTrackValue2) valueObject;
			super.restoreStateAbstractTrack(value);
			view = value.view;
		}
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Always writes the newer value type, so an instance read from an old value is saved again
		// with the "Default" view.
		ExpressionTrackValue2 value = new ExpressionTrackValue2();
		super.writeReplaceAbstractTrack(value);
		value.view = view;
		return value;
	}

    @Override
    public ExpressionTrackTableModel getTableModel() {
        return TableModelFactory.createTableModel(this);
    }

	@Override
	public String getView() {
		return view;
	}

	/**
	 * Returns a one-element immutable set holding the current view name.
	 */
	public Set<String> getPossibleViews() {
		return Collections.singleton(view);
	}

}
