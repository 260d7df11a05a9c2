/*
 * Marker annotation without members, for types only; it is kept at runtime for reflection and
 * carried over to subclasses of a marked class.
 */
package com.zalvevio.api.base.algorithm.resource;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Exclusive { }
