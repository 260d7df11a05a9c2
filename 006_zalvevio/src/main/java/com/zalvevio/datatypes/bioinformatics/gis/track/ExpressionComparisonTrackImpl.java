/*
 * Genome track of expression comparison features that also records which expression type it
 * compares. It adds this type to the state AbstractTrack already handles: cloning copies it,
 * serialization stores it as a value in ExpressionComparisonTrackValue and converts it back, and
 * content comparison requires the same type. Deserialization goes through REPLACER, which creates
 * a blank instance and calls restoreState. The track reports a single feature type, that of
 * ExpressionComparisonFeature, and a lazily initialized feature table.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrack;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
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
import java.util.HashSet;
import java.util.Set;

public class ExpressionComparisonTrackImpl extends AbstractTrack<Feature> implements ExpressionComparisonTrack, Replaceable {
    private static final long serialVersionUID = 1L;

    private ExpressionType expressionType;

    ExpressionComparisonTrackImpl(Genome genome, final ExpressionType type) {
		super(genome);
		this.expressionType = type;
	}

	@Override
	public String getTypeName() {
		return "Expression Comparison Track";
	}

	@Override
	public FeatureTracklet getTracklet(Chromosome chromosome) {
		// Tracklets are cast to FeatureTracklet, so a tracklet of any other type fails here with
		// ClassCastException.
		return (FeatureTracklet) getTrackletFor(chromosome);
	}

	@Override
	protected Track<Feature> createObjectInner(Activity activity) throws InterruptedException {
		
		// The clone starts from the private no-argument constructor, so all of its state,
		// inherited or not, comes from copyFields and the assignment below.
		ExpressionComparisonTrackImpl clone = new ExpressionComparisonTrackImpl();
		
		super.copyFields(clone);
		clone.expressionType = this.expressionType;
		
		return clone;
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.ExpressionComparisonTrackImpl";
	}
	
	/** Default constructor for serialization and cloning */
	private ExpressionComparisonTrackImpl() {
	}

	@Override
	public void restoreState(Object o) throws ObjectStreamException {
        ExpressionComparisonTrackValue value = (ExpressionComparisonTrackValue) o;
		
		super.restoreStateAbstractTrack(value);
		// Inherited state is restored first; the stored value, written by getValue in
		// writeReplace, is turned back into a type by ExpressionType.convert.
		expressionType = ExpressionType.convert(value.expressionTypeValue);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
        ExpressionComparisonTrackValue value = new ExpressionComparisonTrackValue();
		
		super.writeReplaceAbstractTrack(value);
		value.expressionTypeValue = this.expressionType.getValue();
		
		return value;
	}

	@Override
	public Set<String> getFeatureTypes() {
		// A new set is built on each call, holding only the expression comparison feature type.
		Set<String> featureSet = new HashSet<String>(1);
		featureSet.add(ExpressionComparisonFeature.FEATURE_TYPE);
		return featureSet;
	}

	@Override
	public FeatureTrackTableModel getTableModel() {
		return FeatureTrackBaseTableModel.newLazyInitializableInstance(ExpressionComparisonTrackImpl.this);
	}

    /**
     * Rebuilds a track from its value object by restoring state into a blank instance; an
     * ObjectStreamException from restoreState is rethrown unchecked as
     * PersistenceExceptionUnchecked.
     */
    public static final Replacer<ExpressionComparisonTrackValue> REPLACER = new AbstractReplacer<ExpressionComparisonTrackValue>(ExpressionComparisonTrackImpl.class, ExpressionComparisonTrackValue.class) {

        @Override
        public Replaceable getReplacementFor(ExpressionComparisonTrackValue value) {
            ExpressionComparisonTrackImpl res = new ExpressionComparisonTrackImpl();
            try {
                res.restoreState(value);
            } catch (ObjectStreamException e) {
                throw new PersistenceExceptionUnchecked(e);
            }
            return res;
        }

        @Override
        public int getTypeVersion() {
            return 2;
        }
    };


    @Override
    public ExpressionType getExpressionType() {
        return expressionType;
    }
    @Override
    protected boolean sameContentsAsInner(AbstractClcObject o) {
        if (!super.sameContentsAsInner(o)) {
            return false;
        }

        final ExpressionComparisonTrack other = (ExpressionComparisonTrack) o;
        // Beyond the inherited comparison, the two tracks must report the same ExpressionType
        // instance.
        if (this.expressionType != other.getExpressionType()) {
            return false;
        }

        return true;
    }
}
