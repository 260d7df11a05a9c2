/*
 * Static helpers that store a column in an annotation array, wrapping string arrays or collections
 * with Columns.wrap first and passing a ready column through unchanged; the class cannot be
 * instantiated.
 */
package com.zalvevio.api.main.base.data.experiment;

import java.util.Collection;

public final class AnnotationArrays {

	private AnnotationArrays() {
	}

	public static void putColumn(AnnotationArray arrays, AnnotationColumnEnum key, String[] values) {
		arrays.putColumn(key, Columns.wrap(values));
	}

	public static <T> void putColumn(AnnotationArray arrays, AnnotationColumnEnum key, Collection<String> values) {
		arrays.putColumn(key, Columns.wrap(values));
	}

	public static <T> void putColumn(AnnotationArray arrays, AnnotationColumnEnum key, Column<String> values) {
		arrays.putColumn(key, values);
	}
}
