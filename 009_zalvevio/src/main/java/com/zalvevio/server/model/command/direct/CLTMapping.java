/*
 * Attaches to a method an array of argument mappings, each a CLTMappingArgument, kept at runtime
 * for reflection.
 */
package com.zalvevio.server.model.command.direct;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CLTMapping
{
	CLTMappingArgument[] value();

}
