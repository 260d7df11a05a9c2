/*
 * Collects annotation data cell by cell, addressed by separator, column and row, and then yields
 * annotation arrays built from it.
 */
package com.zalvevio.api.main.base.data.experiment;

import java.util.List;

public interface AnnotationArrayBuilder {
	public void addAnnotationArray(String separator, List<AnnotationColumnEnum> columnNames);


	public void addData(String columnSeparator, int column, int row, String data);

	public List<AnnotationArray> createAnnotationArrays(String columnSeparator);

	public List<AnnotationArray> createVirtualTagsAnnotationArrays(String mappingName);

}
