/*
 * Marks a ClcObject that can hand out a TagProvider through asTagProvider.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.experiment;

import com.zalvevio.api.free.datatypes.ClcObject;

public interface TagProviderObject extends ClcObject {
	TagProvider asTagProvider();
}
