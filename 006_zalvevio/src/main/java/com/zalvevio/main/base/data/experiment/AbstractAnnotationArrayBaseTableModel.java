/*
 * Exposes an annotation array as a table whose columns follow the array's column order list and
 * whose rows are the array's rows. Each cell is read by taking a new movable iterator over the
 * chosen column, moving it to the row and returning the next value.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.main.base.data.experiment.AnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.Column;

public class AbstractAnnotationArrayBaseTableModel implements ClcTableModel {

	private AbstractAnnotationArray array;

	AbstractAnnotationArrayBaseTableModel(AbstractAnnotationArray abstractAnnotationArray) {
		this.array = abstractAnnotationArray;
	}

	@Override
	public int getColumnCount() {
		return array.getColumnEnums().size();
	}

	@Override
	public String getColumnName(int column) {
		return array.getColumnEnums().get(column).getName();
	}

	@Override
	public String getHeaderText() {
		return "Annotation Array";
	}

	@Override
	public int getRowCount() {
		return array.getRowCount();
	}

	@Override
	public Object getValueAt(int row, int col) {
		AnnotationColumnEnum colEnum = array.getColumnEnums().get(col);
		Column<String> column = array.getColumn(colEnum);
		// A fresh iterator per cell; after moveTo(row), next() yields that row's value.
		MovableObjectIterator<String> iterator = column.getMovableObjectIterator();
		iterator.moveTo(row);
		return iterator.next();
	}
}
