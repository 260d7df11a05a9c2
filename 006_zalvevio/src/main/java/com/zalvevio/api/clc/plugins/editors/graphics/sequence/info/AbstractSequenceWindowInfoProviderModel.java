package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients.InfoProviderGradientType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;

/**
 * The Class AbstractSequenceWindowInfoProviderModel.
 */
public abstract class AbstractSequenceWindowInfoProviderModel extends AbstractSequencePlotInfoProviderModel {

	private final static String KEY_WINDOW_LENGTH = "windowLength";
	private final static String KEY_WINDOW_LENGTH_NEW = "windowLengthNew";

	/** Array of all possible window lengths. */
	private final int[] windowLengths;

	/** The selected window length. */
	private int windowLength;

	/**
	 * Instantiates a new abstract sequence window info provider model.
	 *
	 * @param windowLengths the window lengths
	 * @param gradientType the gradient type
	 */
	public AbstractSequenceWindowInfoProviderModel(final int[] windowLengths, final InfoProviderGradientType gradientType) {
		super(gradientType);
		// The array is compared by reference when loading, so legacy index offsets apply only when
		// the shared constant tables are passed in.
		this.windowLengths = windowLengths;
	}

	/**
	 * Gets the window lengths.
	 *
	 * @return the window lengths
	 */
	public int[] getWindowLengths() {
		return windowLengths;
	}

	/**
	 * Gets the window length.
	 *
	 * @return the window length
	 */
	public int getWindowLength() {
		return windowLength;
	}

	/**
	 * Sets the window length.
	 *
	 * @param windowLength the new window length
	 */
	public void setWindowLength(final int windowLength) {
		this.windowLength = windowLength;
		// The window length affects both the colors and the graph, so both listener groups are
		// told.
		fireColorChange();
		fireGraphChange();
	}

	/**
	 * Subclasses must implement this method to return the minimum value this
	 * calculator model can return, not including NaN.
	 * 
	 * @return the minimum limit
	 */
	protected abstract float getMinimumLimit();

	/**
	 * Simple method for subclasses to return the maximum value this calculator model can return, not including NaN.
	 * 
	 * @return the maximum limit
	 */
	protected abstract float getMaximumLimit();

	/**
	 * Gets the minimum limit.
	 *
	 * @param object the object
	 * @return the minimum limit
	 */
	@Override
	public final float getMinimumLimit(final BasicIndexer object) {
		return getMinimumLimit();
	}

	/**
	 * Gets the maximum limit.
	 *
	 * @param object the object
	 * @return the maximum limit
	 */
	@Override
	public final float getMaximumLimit(final BasicIndexer object) {
		return getMaximumLimit();
	}

	@Override
	protected final void loadModelInternal(final State model) {
		super.loadModelInternal(model);
		Integer i = (Integer) model.get(KEY_WINDOW_LENGTH, Integer.class);
		if (i != null) {
			int iv = i.intValue();
			// Older states store an index whose offset depends on the window length table
			if (windowLengths == InfoProviderConstants.NUCLEOTIDE_WINDOW_LENGTHS) {
				// The legacy index is shifted per table, e.g. a stored 0 becomes index 2 for the
				// nucleotide table.
				iv += 2;
			} else if (windowLengths == InfoProviderConstants.PROTEIN_WINDOW_LENGTHS) {
				iv += 1;
			}
			// An index past the end is clamped to the last entry.
			if (iv >= windowLengths.length) {
				iv = windowLengths.length - 1;
			}
			windowLength = windowLengths[iv];
		}
		// Newer states store the window length itself
		i = (Integer) model.get(KEY_WINDOW_LENGTH_NEW, Integer.class);
		// A stored length below the largest table entry replaces whatever the legacy key produced.
		if (i != null && i.intValue() < windowLengths[windowLengths.length - 1]) {
			windowLength = i;
		}
	}

	@Override
	protected final State saveModelInternal() {
		final State model = super.saveModelInternal();
		// Only the new key is written; the legacy key is read just for older states.
		model.put(KEY_WINDOW_LENGTH_NEW, windowLength);
		return model;
	}

	@Override
	protected final void setToFactoryInternal() {
		super.setToFactoryInternal();
		// The factory length is the third table entry, so every table needs at least three
		// entries.
		windowLength = windowLengths[2];
	}
}
