/*
 * Presents an annotation array as a table. Columns come from the array's column enum list in that
 * order, and the row count comes from the array. Each cell is read by taking a fresh iterator over
 * the chosen column, moving it to the row and reading one value. The array is held by reference,
 * so the table shows its current contents.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.main.base.data.experiment.AnnotationColumnEnum;

public class AnnotationArrayTableModel implements ClcTableModel {

    private AbstractAnnotationArray annotationArray;


    /* package private */
    AnnotationArrayTableModel(AbstractAnnotationArray annotationArray) {
        this.annotationArray = annotationArray;
    }

    public int getColumnCount() {
        return annotationArray.getColumnEnums().size();
    }

    public String getColumnName(int columnIndex) {
        return annotationArray.getColumnEnums().get(columnIndex).getName();
    }

    public String getHeaderText() {
        return "Annotation Array";
    }

    public int getRowCount() {
        return annotationArray.getRowCount();
    }

    /**
     * For getValueAt(2, 1), this takes the second column enum, moves that column's iterator to row
     * 2 and returns the object that next() yields there. Because a new iterator is made per call,
     * every cell read pays for its own moveTo.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        AnnotationColumnEnum columnEnum = annotationArray.getColumnEnums().get(columnIndex);
        @SuppressWarnings({"unchecked"}) MovableObjectIterator moi = annotationArray.getColumn(columnEnum).getMovableObjectIterator();
        moi.moveTo(rowIndex);
        return moi.next();
    }
}
