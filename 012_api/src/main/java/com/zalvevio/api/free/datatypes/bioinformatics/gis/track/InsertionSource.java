/*
 * Marks a type with an inclusion level that can be read by reflection at runtime; leaving the
 * value out gives OPTIONAL.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InsertionSource {
	  
	enum Inclusion {
		ALWAYS_INCLUDED,
		OPTIONAL,
		NEVER
	}
	
	Inclusion value() default Inclusion.OPTIONAL;

}
