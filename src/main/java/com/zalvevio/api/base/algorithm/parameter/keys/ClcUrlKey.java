package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;

/**
 * Key that holds {@link ClcUrlBean}s: references to objects by their clc url.
 */
public interface ClcUrlKey extends Key<ClcUrlBean> {

	/**
	 * @return the definition of the url values this key accepts.
	 */
	String getUrlValueDefinition();
}
