/*
 * Table model that sorts its columns into feature information, statistical comparison, annotation
 * and expression-track categories. Each category has a column count, column names and an index
 * test.
 */
package com.zalvevio.api.main.base.data.expressionbrowser;

import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.util.List;

public interface ExpressionBrowserBaseTableModel extends ClcTableModel {

    int numberOfFeatureInformationColumns();

    List<String> getFeatureInformationColumnNames();

    int numberOfStatisticalComparisonColumns();

    List<String> getStatisticalComparisonColumnNames();

    List<String> getStatisticalComparisonNames();

    int numberOfAnnotationColumns();

    List<String> getAnnotationColumnNames();

    /**
     * Along with getExpressionTrackColumnIndex, this lets callers convert between track indices
     * and table column indices.
     */
    int numberOfColumnsBeforeExpressionTrackColumns();

    String getColumnNameWithoutPrefix( int columnIndex );

    boolean isFeatureInformationColumnIndex( int columnIndex );

    boolean isIdentifierColumn( int columnIndex );

    boolean isAnnotationColumnIndex( int columnIndex );

    boolean isStatisticalComparisonColumnIndex( int columnIndex );

    boolean isExpressionTrackColumnIndex( int columnIndex );

    Class<?> getAnnotationColumnClass( int columnIndex );

    /**
     * Turns a track index into the table column index that shows that track.
     */
    int getExpressionTrackColumnIndex( int trackIndex );

}
