package com.zalvevio.api.clc.util.tabular.sequencelist;

/**
 * Used to notify a container when a rep. table model is changed as a result of editing annotations:
 * <ul>
 * <li>When annotations are removed or added.</li>
 * <li>When values of the selected rows are edited.</li>
 * </ul>
 */
public interface SequenceListAnnotationsUpdatedCallback {

	/**
	 * Only values in existing columns changed, so the column set stays as it is.
	 */
	void onSelectedRowsEdited();
	void onAnnotationsAddedOrRemoved();
}
