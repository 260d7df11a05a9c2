/*
 * Column key whose values are strings, fixing String.class as the value type.
 */
package com.zalvevio.api.main.base.data.experiment;

public abstract class AnnotationColumnEnum extends CustomColumnEnum<String> {
	protected AnnotationColumnEnum(String identificationKey, String displayKey, String toolTipKey) {
		super(identificationKey, displayKey, toolTipKey, String.class);
	}
}
