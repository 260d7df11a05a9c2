package com.zalvevio.api.base.algorithm.parameter;

/**
 * A name and the clc url of the object it stands for.
 *
 * @see ClcUrlBeanImpl
 */
public interface ClcUrlBean {

	String getName();

	String getUrl();

}
