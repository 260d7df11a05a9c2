/*
 * Attaches help text to a method, and runtime retention keeps it visible to reflection while the
 * program runs.
 */
package com.zalvevio.server.model.command.direct;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CLTHelpText
{
	String value() default "";

}
