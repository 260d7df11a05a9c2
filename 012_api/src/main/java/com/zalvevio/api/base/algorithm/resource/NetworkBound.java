/*
 * Empty type-level marker read through reflection at runtime; @Inherited passes it to subclasses
 * but not to classes that implement a marked interface.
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
public @interface NetworkBound { }
