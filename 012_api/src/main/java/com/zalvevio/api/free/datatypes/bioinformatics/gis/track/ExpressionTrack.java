package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface of objects that represent expression tracks, i.e. tracks of
 * features annotated with expression levels. Technically, the object is a
 * collection of tracks, one for each chromosome, represented by interface
 * {@link ExpressionTracklet}. Expression values of entries that are not placed
 * on the track are available through {@link #getNonTrackExpressionEntries()}.
 * The track can be viewed as a {@link #getTableModel() table}.
 */
public interface ExpressionTrack
		extends TrackOfFeatures, Tabular, ExpressionView, ExpressionData, TagProviderObject {

	/**
	 * {@link Double} value denoting that the expression signal has not been
	 * stored for this feature.
	 */
	public static final double NOT_SET = 0.0 / 0.0;

	/**
	 * Allows checking if a given {@link Double} should be interpreted as not
	 * set. Both null and NaN values are interpreted as not set.
	 */
	public static boolean isNotSet(Double value) {
		// NaN never equals itself, not even NOT_SET, so it must be tested with Double.isNaN. The
		// null check has to come first, or unboxing a null would throw.
		return value == null || Double.isNaN(value.doubleValue());
	}

	/**
	 * Return the track for a specified chromosome.
	 */
	@Override
	ExpressionTracklet getTracklet(Chromosome chromosome);

	/**
	 * Return the track for each chromosome.
	 */
	@Override
	default List<ExpressionTracklet> getTracklets() {
		// Builds a new list on each call, with one tracklet per chromosome of getGenome() in its
		// iteration order.
		List<ExpressionTracklet> result = new ArrayList<>();
		for (Chromosome c : getGenome()) {
			result.add(getTracklet(c));
		}
		return result;
	}

	@Override
	ExpressionTrackTableModel getTableModel();

	List<? extends NonTrackExpressionEntry> getNonTrackExpressionEntries();
}
