package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.Tabular;

import java.util.List;
import java.util.Map;

/**
 * String annotation columns keyed by AnnotationColumnEnum. Every column returned by getColumn has
 * getRowCount() entries.
 */
public interface AnnotationArray extends ClcObject, Tabular {

	/**
	 * {@inheritDoc}
	 *
	 * <p>This is the size of each column returned by calls to {@link #getColumn(AnnotationColumnEnum)}.
	 */
	int getRowCount();


	/**
	 * Reflects earlier putColumn and removeColumn calls only from this call onward.
	 */
	public Column<String> getColumn(AnnotationColumnEnum annotation);

	/**
	 * Holds the same column-per-annotation pairs that getColumn returns.
	 */
	Map<AnnotationColumnEnum, Column<String>> getColumns();

	/**
	 * Associates <tt>annotation</tt> with {@code column}.
	 *
	 * Overwrites existing column.
	 *
	 * <p>This method is not synchronized, changes visible only after
	 * the next {@linkplain #getColumn(AnnotationColumnEnum)} call.
	 *
	 * @throws NullPointerException if the specified column is null
	 * @throws IllegalArgumentException if length of specified column is different from
	 *         the column already associated with this annotation
	 */
	void putColumn(AnnotationColumnEnum annotation, Column<String> column);

	/**
	 * Removes the column associated with <tt>annotation</tt>.
	 *
	 * This method is not synchronized, changes visible only after
	 * the next {@linkplain #getColumn(AnnotationColumnEnum)} call.
	 *
	 * @param annotation the annotation whose column should be removed
	 */
	void removeColumn(AnnotationColumnEnum annotation);


	List<AnnotationColumnEnum> getColumnEnums();

}
